/*
 * Keeps one process-wide location cache and hands it to callers, fetching a fresh fix through the
 * AMap location proxy only while the cached address text is empty. getLocationInfo either answers
 * at once from mBLocation or registers a listener. The listener fills mBLocation, reports through
 * the stored callback, and then stopLocation tears the proxy down. Listener and proxy are created
 * together and dropped together, so the next request after a successful fix builds both again.
 */
package com.selvono.access.gaodemap;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.selvono.app.other.GaodeMapActivity;
import com.selvono.access.gaodemap.entity.BLocation;

public class GaodeMapInstance {
	private static GaodeMapInstance instance;
	private MyAMapLocationListener aMapLocationListener;
	public LocationCallBack mLocationCallBack;
	public BLocation mBLocation = new BLocation();
	private LocationManagerProxy mLocationManagerProxy;

	private GaodeMapInstance() {
	}

	/**
	 * 使用单例
	 */
	public static GaodeMapInstance getInstance() {
		// Double-checked locking: the outer test skips the lock once the instance exists, and the
		// inner one stops two threads that both saw null from each building an instance.
		if (instance == null) {
			synchronized (GaodeMapInstance.class) {
				if (instance == null) {
					instance = new GaodeMapInstance();
				}
			}
		}
		return instance;
	}

	/**
	 * Copies field by field into the existing mBLocation instead of replacing it, so a caller
	 * still holding the object from an earlier callback sees the new values. A non-empty addStrAll
	 * here makes later getLocationInfo calls answer from this cache.
	 */
	public void setLocationInfo(BLocation location) {
		this.mBLocation.lantitude = location.lantitude;
		this.mBLocation.longitude = location.longitude;
		this.mBLocation.addStrAll = location.addStrAll;
		this.mBLocation.province = location.province;
		this.mBLocation.city = location.city;
		this.mBLocation.district = location.district;
		this.mBLocation.street = location.street;
		this.mBLocation.streetNumber = location.streetNumber;
		this.mBLocation.citycode = location.citycode;
	}

	/***
	 * 开启定位
	 * @param context 上下文
	 * @param title   地图名称
	 */
	public void startLocation(Context context, String title) {
		Intent intent = new Intent(context, GaodeMapActivity.class);
		intent.putExtra("titleTxt", title);
		context.startActivity(intent);
	}

	/**
	 * 获取定位结果
	 * @param context 上下文
	 * @param locationCallBack 回调
	 */
	public void getLocationInfo(Context context, LocationCallBack locationCallBack) {
		// Only the latest callback is kept, so a fix still pending from an earlier call is
		// reported to this newer callback.
		mLocationCallBack = locationCallBack;
		if (checkBLocation()) {
			if (aMapLocationListener == null) {
				aMapLocationListener = new MyAMapLocationListener();
				mLocationManagerProxy = LocationManagerProxy.getInstance(context);
			}
			// Asks for updates at least 2000 ms and 10 m apart. They keep coming until a non-null
			// fix arrives and stopLocation runs.
			mLocationManagerProxy.requestLocationUpdates("lbs", 2000L, 10.0F, aMapLocationListener);
		} else {
			mLocationCallBack.result(true, mBLocation);
		}
	}

	private class MyAMapLocationListener implements AMapLocationListener{
		@Override
		public void onLocationChanged(Location location) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			if (aLocation != null) {
				mBLocation.lantitude = aLocation.getLatitude();
				mBLocation.longitude = aLocation.getLongitude();
				mBLocation.addStrAll = aLocation.getAddress();
				mBLocation.province = aLocation.getProvince();
				mBLocation.city = aLocation.getCity();
				mBLocation.district = aLocation.getDistrict();
				mBLocation.street = aLocation.getStreet();
				mBLocation.streetNumber = aLocation.getAdCode();
				mBLocation.citycode = aLocation.getCityCode();
				mLocationCallBack.result(true, mBLocation);
				stopLocation();
			} else {
				// A null fix reports failure with the unchanged cached object and leaves updates
				// running, so a later fix can still succeed.
				mLocationCallBack.result(false, mBLocation);
			}
		}
	}

	private boolean checkBLocation() {
		return TextUtils.isEmpty(mBLocation.addStrAll);
	}

	private void stopLocation() {
		// The proxy is only set once getLocationInfo has started a request. Nulling the listener
		// makes the next request create a new listener and fetch the proxy again.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(aMapLocationListener);
			mLocationManagerProxy.destory();
			aMapLocationListener = null;
		}
	}

	public interface LocationCallBack {
		public void result(boolean success, BLocation info);
	}

}
