/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: the map's controls and gestures.
 * The stand-in draws no controls; of the gestures it has only dragging, which the scroll setting
 * turns off. Taps always work.
 */
package com.amap.api.maps;

/**
 * Switches for the map's controls and gestures.
 */
public class UiSettings {

	boolean myLocationButtonEnabled;
	boolean tiltGesturesEnabled = true;
	boolean scaleControlsEnabled;
	boolean zoomControlsEnabled = true;
	boolean rotateGesturesEnabled = true;
	boolean zoomGesturesEnabled = true;
	boolean scrollGesturesEnabled = true;

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setScaleControlsEnabled(boolean enabled) {
		scaleControlsEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}
}
