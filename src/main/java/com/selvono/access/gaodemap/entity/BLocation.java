/*
 * Plain mutable holder for one location fix: coordinates, the full address and its parts, and area
 * codes.
 */
package com.selvono.access.gaodemap.entity;

/**
 * 一次定位的结果（坐标与地址）
 */
public class BLocation {

	public double lantitude;
	public double longitude;
	public String addStrAll;
	public String province;
	public String city;
	public String district;
	public String street;
	/** 行政区编码（adcode） */
	public String streetNumber;
	public String citycode;

	public BLocation() {
	}
}
