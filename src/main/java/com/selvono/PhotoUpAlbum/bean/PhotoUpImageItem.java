/*
 * Serializable pair holding a MediaStore image id and that image's file path, both stored as
 * strings by the album loader.
 */
package com.selvono.PhotoUpAlbum.bean;

import java.io.Serializable;

/**
 * 相册中的一张图片
 */
public class PhotoUpImageItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String imageId;
	private String imagePath;

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
