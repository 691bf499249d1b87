/*
 * Stand-in for the Gaode (AMap) services SDK class of the same name: one place found by PoiSearch
 * in the places file (stubs/amap/places.tsv). Parcelable, so a screen can return it in an Intent;
 * its text form is its title.
 */
package com.amap.api.services.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place (point of interest).
 */
public class PoiItem implements Parcelable {

	private final String title;
	private final String snippet;
	private final LatLonPoint latLonPoint;
	private final String provinceName;
	private final String cityName;
	private final String cityCode;
	private final String adName;
	private final String adCode;
	private final String businessArea;

	/** Made by the stand-in's PoiSearch from a row of the places file. */
	public PoiItem(String title, String snippet, LatLonPoint latLonPoint, String provinceName,
			String cityName, String cityCode, String adName, String adCode, String businessArea) {
		this.title = title;
		this.snippet = snippet;
		this.latLonPoint = latLonPoint;
		this.provinceName = provinceName;
		this.cityName = cityName;
		this.cityCode = cityCode;
		this.adName = adName;
		this.adCode = adCode;
		this.businessArea = businessArea;
	}

	public String getTitle() {
		return title;
	}

	/** The street address. */
	public String getSnippet() {
		return snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public String getCityName() {
		return cityName;
	}

	public String getCityCode() {
		return cityCode;
	}

	/** The district's name. */
	public String getAdName() {
		return adName;
	}

	/** The district's code. */
	public String getAdCode() {
		return adCode;
	}

	public String getBusinessArea() {
		return businessArea;
	}

	@Override
	public String toString() {
		return title;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(snippet);
		dest.writeDouble(latLonPoint.getLatitude());
		dest.writeDouble(latLonPoint.getLongitude());
		dest.writeString(provinceName);
		dest.writeString(cityName);
		dest.writeString(cityCode);
		dest.writeString(adName);
		dest.writeString(adCode);
		dest.writeString(businessArea);
	}

	public static final Creator<PoiItem> CREATOR = new Creator<PoiItem>() {
		@Override
		public PoiItem createFromParcel(Parcel in) {
			String title = in.readString();
			String snippet = in.readString();
			LatLonPoint point = new LatLonPoint(in.readDouble(), in.readDouble());
			return new PoiItem(title, snippet, point, in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public PoiItem[] newArray(int size) {
			return new PoiItem[size];
		}
	};
}
