/*
 * Holds a contact entry whose type decides how it is indexed: type 0 is filed under the first
 * character of its name's pinyin, and any other type under "#". The name is private so that
 * setName can recompute pinyin and catelog together with it. Sorting goes by pinyin, with entries
 * that have empty pinyin last.
 */
package com.selvono.im.entity;

import com.selvono.im.util.FirstNameParser;
import com.selvono.im.util.StringUtil;

public class User implements Comparable<User> {
	public String id;
	public int type;// 1 是部门 0 为一般用户
	public String catelog;
	public String imgUrl; 
	public String phone;
	public String telPhone;
	public String mail;
	public String pinyin = "";
	private String name;

	public String title;
	public String superName;
	public String orgName;
	public String userId;

	public String getOrgName() {
		return orgName;
	}

	/**
	 * This constructor stores imgUrl as given, and phone, telPhone and mail stay null, unlike the
	 * longer constructor.
	 */
	public User(String id, String name, int type, String imgUrl) {
		this.id = StringUtil.doEmpty(id);
		this.name = StringUtil.doEmpty(name);
		this.type = type;
		// Pinyin is built from the raw argument, not from the doEmpty result held in name.
		pinyin = FirstNameParser.converFullName(name);

		// A type 0 entry whose pinyin comes back null or empty keeps a null catelog.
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
	public User(String id, String name, int type, String imgUrl, String phone,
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

		this.imgUrl = StringUtil.doEmpty(imgUrl);
		this.phone = StringUtil.doEmpty(phone);
		this.telPhone = StringUtil.doEmpty(telPhone);
		this.mail = StringUtil.doEmpty(mail);
	}
	
	
	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return mail;
	}

	public String getTitle() {
		return title;
	}

	public String getSuperName() {
		return superName;
	}

	public void setName(String name) {
		if (!this.name.equals(name)) {
			//没什么用
		}
		// The new name is stored without doEmpty, then pinyin and catelog are rebuilt by the same
		// rule the constructors use.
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
		// Non-empty pinyin sorts before empty pinyin; otherwise plain String order applies, e.g.
		// "li" before "wang", and two empty values compare 0.
		if ("".equals(pinyin) && !"".equals(another.pinyin)) {
			return 1;
		} else if (!"".equals(pinyin) && "".equals(another.pinyin)) {
			return -1;
		} else {
			return pinyin.compareTo(another.pinyin);
		}
	}

	@Override
	public String toString() {
		String str = "用户ID : " + this.id + " 用户名:" + this.name + " 拼音 :"
				+ this.pinyin + " 类型，:" + this.type + " 图片地址 :" + this.imgUrl
				+ " 手机 :" + this.phone + " 座机 :" + this.telPhone + " 邮箱 :"
				+ this.mail + " 分栏标识 :" + this.catelog + " 职位:" + this.title
				+ " 直属上级:" + this.superName + " 部门:" + this.orgName + " userId :"
				+ this.userId;
		return str;
	}
	
}
