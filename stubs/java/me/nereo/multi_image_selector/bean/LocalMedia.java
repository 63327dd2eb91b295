// Stand-in for MultiImageSelector's LocalMedia bean (me.nereo.multi_image_selector), which no
// registry serves: one picture on the device, by file path and MIME type.
package me.nereo.multi_image_selector.bean;

import java.io.Serializable;

public class LocalMedia implements Serializable {
	private final String path;
	private final String pictureType;

	public LocalMedia(String path, String pictureType) {
		this.path = path;
		this.pictureType = pictureType;
	}

	public String getPath() {
		return path;
	}

	public String getPictureType() {
		return pictureType;
	}
}
