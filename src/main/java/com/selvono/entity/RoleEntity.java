/*
 * Plain holder for one role option: an int image resource, a title and a description, set and read
 * with no checks.
 */
package com.selvono.entity;

/**
 * 角色选择项：图标、标题、说明
 */
public class RoleEntity {
	private int imgRes;
	private String title;
	private String content;

	public int getImgRes() {
		return imgRes;
	}

	public void setImgRes(int imgRes) {
		this.imgRes = imgRes;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
