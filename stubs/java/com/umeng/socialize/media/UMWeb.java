// Stand-in for the Umeng share SDK (com.umeng.socialize), an outside social service: the web page
// a share would carry.
package com.umeng.socialize.media;

public class UMWeb {

	private final String url;
	private String title;
	private String thumb;
	private String description;

	public UMWeb(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
