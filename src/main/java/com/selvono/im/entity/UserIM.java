/*
 * Holds a chat contact with an extra userId and no title or organization fields. Index letter and
 * pinyin follow the same type rule as User. compareTo orders it against a User by pinyin.
 */
package com.selvono.im.entity;

import com.selvono.im.util.FirstNameParser;
import com.selvono.im.util.StringUtil;

public class UserIM implements Comparable<User> {
	public String id;
	public int type;// 1 是部门 0 为一般用户
	public String catelog;
	public String imgUrl; 
	public String phone;
	public String telPhone;
	public String mail;
	public String pinyin = "";
	private String name;

	public String userId;

	/**
	 * The short constructor stores imgUrl unchanged and leaves phone, telPhone and mail null.
	 */
	public UserIM(String id, String name, int type, String imgUrl) {
		this.id = StringUtil.doEmpty(id);
		this.name = StringUtil.doEmpty(name);
		this.type = type;
		pinyin = FirstNameParser.converFullName(name);

		// Only type 0 gets a pinyin letter as catelog, and only when pinyin is non-empty; every
		// other type is filed under "#".
		if (type == 0) {
			if (pinyin != null && !"".equals(pinyin)) {
				this.catelog = pinyin.substring(0, 1);
			}
		} else {
			this.catelog = "#";
		}

		this.imgUrl = imgUrl;
	}

	/**
	 * @param id
	 * @param name
	 * @param type
	 * @param imgUrl
	 * @param mail
	 */
	public UserIM(String id, String name, int type, String imgUrl, String phone,
			String telPhone, String mail) {
		this.id = StringUtil.doEmpty(id);
		this.name = StringUtil.doEmpty(name);
		this.type = type;
		pinyin = FirstNameParser.converFullName(name);

		if (type == 0) {
			if (pinyin != null && !"".equals(pinyin)) {
				this.catelog = pinyin.substring(0, 1);
			}
		} else {
			this.catelog = "#";
		}

		// Here every text field goes through doEmpty.
		this.imgUrl = StringUtil.doEmpty(imgUrl);
		this.phone = StringUtil.doEmpty(phone);
		this.telPhone = StringUtil.doEmpty(telPhone);
		this.mail = StringUtil.doEmpty(mail);
	}
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (!this.name.equals(name)) {
			//没什么用
		}
		// The name is stored as given, then pinyin and catelog are rebuilt so they match it.
		this.name = name;
		pinyin = FirstNameParser.converFullName(name);

		if (type == 0) {
			if (pinyin != null && !"".equals(pinyin)) {
				this.catelog = pinyin.substring(0, 1);
			}
		} else {
			this.catelog = "#";
		}
	}

	@Override
	public int compareTo(User another) {
		// Entries with empty pinyin sort after those with pinyin; equal emptiness falls back to
		// String order of pinyin.
		if ("".equals(pinyin) && !"".equals(another.pinyin)) {
			return 1;
		} else if (!"".equals(pinyin) && "".equals(another.pinyin)) {
			return -1;
		} else {
			return pinyin.compareTo(another.pinyin);
		}
	}
}
