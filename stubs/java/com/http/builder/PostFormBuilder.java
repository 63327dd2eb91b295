// Stand-in for the POST builder of the maker's OkHttp wrapper (okhttputils-shaped fork): the
// parameters travel as a form body, or as a multipart body when files are added.
package com.http.builder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostFormBuilder extends RequestBuilder<PostFormBuilder> {

	private final List<Object[]> files = new ArrayList<Object[]>();
	private MediaType mediaType = MediaType.parse("application/octet-stream");

	public PostFormBuilder addFile(String name, String filename, File file) {
		files.add(new Object[]{name, filename, file});
		return this;
	}

	/** The content type of the added files. */
	public PostFormBuilder mediaType(MediaType mediaType) {
		this.mediaType = mediaType;
		return this;
	}

	@Override
	protected Request buildRequest(Request.Builder rb, Map<String, String> sent) {
		RequestBody body;
		if (files.isEmpty()) {
			FormBody.Builder fb = new FormBody.Builder();
			for (Map.Entry<String, String> e : sent.entrySet()) {
				fb.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
			}
			body = fb.build();
		} else {
			MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
			for (Map.Entry<String, String> e : sent.entrySet()) {
				mb.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
			}
			for (Object[] f : files) {
				mb.addFormDataPart((String) f[0], (String) f[1], RequestBody.create(mediaType, (File) f[2]));
			}
			body = mb.build();
		}
		return rb.url(url).post(body).build();
	}
}
