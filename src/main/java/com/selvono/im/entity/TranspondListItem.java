/*
 * Mutable pair of a drawable resource id and a label for one forward-target row; both start as 0
 * and null.
 */
package com.selvono.im.entity;

/**
 * 转发目标列表的一行：图标与文字
 */
public class TranspondListItem {

	private int iconResource;
	private String textValue;

	public int getIconResource() {
		return iconResource;
	}

	public void setIconResource(int iconResource) {
		this.iconResource = iconResource;
	}

	public String getTextValue() {
		return textValue;
	}

	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}
}
