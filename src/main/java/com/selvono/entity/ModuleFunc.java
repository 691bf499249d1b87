/*
 * LitePal entity for one function under a module: extending DataSupport lets instances be saved
 * and queried through LitePal, and Serializable lets them travel in an Intent or Bundle. Every
 * field is held as a String with plain accessors and no checks.
 */
package com.selvono.entity;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

/**
 * 模块下的功能（LitePal 表）
 */
public class ModuleFunc extends DataSupport implements Serializable {

	/**
	 * A fixed UID keeps saved or passed objects readable after member changes that would alter a
	 * computed one.
	 */
	private static final long serialVersionUID = 1L;

	/** 功能id */
	private String fid;

	/** 功能名称 */
	private String title;

	/** 图标地址（应用服务器上的路径） */
	private String icon;

	/** 接口地址 */
	private String url;

	/** H5 资源包路径（应用服务器上） */
	private String zip;

	/** 功能标识 */
	private String key;

	/** "true" 时需要重新下载资源包 */
	private String isUpdate;

	/** 状态 */
	private String status;

	/** 排序 */
	private String fsid;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getIsUpdate() {
		return isUpdate;
	}

	public void setIsUpdate(String isUpdate) {
		this.isUpdate = isUpdate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFsid() {
		return fsid;
	}

	public void setFsid(String fsid) {
		this.fsid = fsid;
	}
}
