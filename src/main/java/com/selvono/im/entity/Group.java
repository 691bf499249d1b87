/*
 * Serializable holder for a group or discussion group; the constructors set id, name, type and
 * optionally remark, leaving creater and object null until assigned.
 */
package com.selvono.im.entity;

import java.io.Serializable;

/**
 * 群组：type 1 群组（固定群），2 讨论组
 */
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public int type;
	public String creater;
	public String remark;
	/** 列表中的附加标记（Boolean：可申请加入） */
	public Object object;

	public Group(String id, String name, int type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public Group(String id, String name, int type, String remark) {
		this(id, name, type);
		this.remark = remark;
	}
}
