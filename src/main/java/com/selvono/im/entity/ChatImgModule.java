/*
 * Groups chat file items under one formatted date. Groups sort newest first by reading each date
 * as a number once its dashes are removed.
 */
package com.selvono.im.entity;

import java.util.List;

public class ChatImgModule implements Comparable<ChatImgModule> {
	private String time;// 格式化时间
	private List<ChatFileItem> items;// 格式化时间的文件

	public ChatImgModule() {
	}

	public ChatImgModule(String time, List<ChatFileItem> items) {
		this.time = time;
		this.items = items;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public List<ChatFileItem> getItems() {
		return items;
	}

	public void setItems(List<ChatFileItem> items) {
		this.items = items;
	}

	@Override
	public String toString() {
		return "ChatImgModule [time=" + time + ", items=" + items + "]";
	}

	@Override
	public int compareTo(ChatImgModule another) {
		// An absent or undated other group returns 1, so in an ascending sort it is placed before
		// this one.
		if (another == null || another.time == null || another.time.equals("")) {
			return 1;
		}
		
		long preTime = Long.parseLong(this.time.replaceAll("-", ""));
		long lastTime = Long.parseLong(another.time.replaceAll("-", ""));
		
		// The subtraction is reversed to get newest first; e.g. this 20150308 and other 20150301
		// give -7, so this group comes first.
		return (int) (lastTime - preTime);
	}
}
