/*
 * Stores a module as a LitePal record with a unique, non-null mid and a list of its functions.
 * compareTo sorts modules numerically by msid. Modules without an msid sort after those that have
 * one.
 */
package com.selvono.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

/**
 * 模块对象
 * 
 */
public class Module extends DataSupport implements Serializable, Comparable<Module> {

	private static final long serialVersionUID = 1L;

	 /** 模块id */
    @Column(unique = true, nullable = false)
    private String mid;
    
    /** 模块下的子模块实体列表*/
    private List<ModuleFunc> funcs;
    
    /** 模块名称*/
    private String mtitle;
    
    /** 模块排序*/
    private String msid;

    private String mk;

	public String getMid() {
		return mid;
	}
	
	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getMtitle() {
		return mtitle;
	}
	
	public void setMtitle(String mtitle) {
		this.mtitle = mtitle;
	}

	public String getMsid() {
		return msid;
	}
	
	public void setMsid(String msid) {
		this.msid = msid;
	}

	public String getMk() {
		return mk;
	}
	
	public void setMk(String mk) {
		this.mk = mk;
	}
	
	public List<ModuleFunc> getFuncs() {
		return funcs;
	}
	
	public void setFuncs(List<ModuleFunc> funcs) {
		this.funcs = funcs;
	}

	@Override
	public int compareTo(Module another) {
		int result = 0;
		if (!TextUtils.isEmpty(getMsid()) && !TextUtils.isEmpty(another.getMsid())) {
			Long mSort = Long.parseLong(getMsid());
			Long oSort = Long.parseLong(another.getMsid());
			result = mSort.compareTo(oSort);
		} else if (TextUtils.isEmpty(getMsid()) != TextUtils.isEmpty(another.getMsid())) {
			result = TextUtils.isEmpty(getMsid()) ? 1 : -1;
		}
		return result;
	}
}
