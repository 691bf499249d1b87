/*
 * Serializable holder for one image bucket: its display name, a count that the loader keeps equal
 * to the list size, and the images in newest-first order.
 */
package com.selvono.PhotoUpAlbum.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个相册（MediaStore 的 bucket）：名称、图片数和图片列表（第一张作封面）
 */
public class PhotoUpImageBucket implements Serializable {

	private static final long serialVersionUID = 1L;

	private String bucketName;
	private int count;
	/**
	 * Starts as an empty list so the loader can append without a null check. setImageList does not
	 * update count.
	 */
	private List<PhotoUpImageItem> imageList = new ArrayList<PhotoUpImageItem>();

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<PhotoUpImageItem> getImageList() {
		return imageList;
	}

	public void setImageList(List<PhotoUpImageItem> imageList) {
		this.imageList = imageList;
	}
}
