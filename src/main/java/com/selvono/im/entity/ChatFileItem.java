/*
 * Wraps a file for a selectable list, holding a checked flag and a suffix taken from the name.
 * Items sort by the date text that FileUtil.getFileTime gives for the file, oldest first, with
 * null, missing or undated files ahead of all dated ones.
 */
package com.selvono.im.entity;

import com.selvono.im.util.FileUtil;

import java.io.File;

public class ChatFileItem implements Comparable<ChatFileItem> {

	private File file;
	private boolean isChecked;
	private String fileSuffix = "";

	public ChatFileItem() {
	}

	public ChatFileItem(File file) {
		this.file = file;
		// A null or absent file gets "unknown" as its suffix instead of one read from its name.
		if (file != null && file.exists()) {
			fileSuffix = FileUtil.getFileSuffix(file.getName());
		} else {
			fileSuffix = "unknown";
		}
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setFileSuffix(String fileSuffix) {
		this.fileSuffix = fileSuffix;
	}

	public String getFileSuffix() {
		return fileSuffix;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	@Override
	public String toString() {
		return "ChatFileItem [file=" + file + ", fileSuffix=" + fileSuffix
				+ ", isChecked=" + isChecked + "]";
	}

	@Override
	public int compareTo(ChatFileItem another) {
		// Two undatable files compare equal, and an undatable one sorts before a dated one.
		if (getFile() == null || !getFile().exists()
				|| FileUtil.getFileTime(getFile()).equals("")) {
			return (another.getFile() == null || !another.getFile().exists()
					|| FileUtil.getFileTime(another.getFile()).equals("")) ? 0 : -1;
		}

		if (another.getFile() == null || !another.getFile().exists()
				|| FileUtil.getFileTime(another.getFile()).equals("")) {
			return 1;
		}

		// Dashes are stripped and the rest is read as an int; a date text such as 2015-03-08
		// becomes 20150308, and the difference orders items ascending.
		int preFileTime = Integer.parseInt(FileUtil.getFileTime(getFile()).replace("-", ""));
		int lastFileTime = Integer.parseInt(FileUtil.getFileTime(another.getFile()).replace("-", ""));
		
		return preFileTime - lastFileTime;
	}

}
