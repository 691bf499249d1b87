/*
 * Stand-in for the Gaode (AMap) map SDK class of the same name: the map controller of a MapView.
 * It keeps the markers, lines and circles, the camera (centre and zoom, Web Mercator projection
 * onto the view) and the my-location layer, and draws only the markers and the own position on
 * the view's plain background. It calls activate() on its LocationSource when the layer is on
 * (and again after MapView.onResume), takes the fixes the source hands back, sends taps on a
 * marker to OnMarkerClickListener and other taps to OnMapClickListener, lets a drag move the
 * camera, and after each camera move (moveCamera, animateCamera, a drag, the first own fix)
 * calls OnCameraChangeListener on the main thread. Info windows are never shown.
 */
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map: overlays, camera, my-location layer and listeners.
 */
public class AMap {

	/** Locate once and centre the map on the fix. */
	public static final int LOCATION_TYPE_LOCATE = 1;

	private final View mapView;
	private final float density;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Object> overlays = new ArrayList<Object>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private LatLng target = new LatLng(39.90923, 116.397428);
	private float zoom = 10;

	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnCameraChangeListener cameraChangeListener;

	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private int myLocationType = LOCATION_TYPE_LOCATE;
	private boolean sourceActive;
	private Location myLocation;

	private float downX, downY, lastX, lastY;
	private boolean dragging;

	AMap(View mapView) {
		this.mapView = mapView;
		this.density = mapView.getResources().getDisplayMetrics().density;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setLocationSource(LocationSource source) {
		if (sourceActive && locationSource != null) {
			locationSource.deactivate();
		}
		sourceActive = false;
		locationSource = source;
		activateSoon();
	}

	/** On: the location source is activated; off: it is deactivated. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			activateSoon();
		} else if (sourceActive) {
			sourceActive = false;
			locationSource.deactivate();
		}
	}

	public void setMyLocationType(int type) {
		myLocationType = type;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/** Kept: the stand-in shows no info windows, so this listener is never called. */
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = Math.max(3, Math.min(20, update.zoom));
		}
		mapView.invalidate();
		cameraMoved(true);
	}

	/** Moves at once, like moveCamera; the listener hears of it afterwards all the same. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** Removes every marker, line and circle. */
	public void clear() {
		overlays.clear();
		mapView.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, overlays, mapView);
		overlays.add(marker);
		mapView.invalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, overlays);
		overlays.add(polyline);
		return polyline;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		overlays.add(circle);
		return circle;
	}

	// ---- lifecycle, from MapView ----

	void onResume() {
		activateSoon();
	}

	void onPause() {
		sourceActive = false;
	}

	/** Activates the location source on the main thread, once the caller has finished setting up. */
	private void activateSoon() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (myLocationEnabled && locationSource != null && !sourceActive) {
					sourceActive = true;
					locationSource.activate(new LocationSource.OnLocationChangedListener() {
						@Override
						public void onLocationChanged(Location location) {
							boolean first = myLocation == null;
							myLocation = location;
							mapView.invalidate();
							if (first && myLocationType == LOCATION_TYPE_LOCATE && location != null) {
								moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(
										location.getLatitude(), location.getLongitude())));
							}
						}
					});
				}
			}
		});
	}

	/** Tells the camera listener of the new position, on the main thread. */
	private void cameraMoved(final boolean finished) {
		final CameraPosition position = new CameraPosition(target);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(position);
					if (finished) {
						cameraChangeListener.onCameraChangeFinish(position);
					}
				}
			}
		});
	}

	// ---- projection (Web Mercator, the camera target at the view's centre) ----

	private double worldSize() {
		return 256 * density * Math.pow(2, zoom);
	}

	private double worldX(double longitude) {
		return (longitude + 180) / 360 * worldSize();
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	private LatLng fromWorld(double x, double y) {
		double longitude = x / worldSize() * 360 - 180;
		double n = Math.PI - 2 * Math.PI * y / worldSize();
		double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new LatLng(latitude, longitude);
	}

	private float screenX(LatLng point) {
		return (float) (worldX(point.longitude) - worldX(target.longitude)) + mapView.getWidth() / 2f;
	}

	private float screenY(LatLng point) {
		return (float) (worldY(point.latitude) - worldY(target.latitude)) + mapView.getHeight() / 2f;
	}

	private LatLng fromScreen(float x, float y) {
		return fromWorld(worldX(target.longitude) + x - mapView.getWidth() / 2f,
				worldY(target.latitude) + y - mapView.getHeight() / 2f);
	}

	// ---- drawing and touches, from MapView ----

	void draw(Canvas canvas) {
		if (myLocation != null) {
			LatLng own = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xFF1E88E5);
			canvas.drawCircle(screenX(own), screenY(own), 6 * density, paint);
		}
		for (Object overlay : overlays) {
			if (!(overlay instanceof Marker)) {
				continue;
			}
			MarkerOptions options = ((Marker) overlay).getOptions();
			if (options.getPosition() == null) {
				continue;
			}
			float x = screenX(options.getPosition());
			float y = screenY(options.getPosition());
			Bitmap icon = options.getIcon() == null ? null : options.getIcon().getBitmap();
			float w = icon != null ? icon.getWidth() : 16 * density;
			float h = icon != null ? icon.getHeight() : 20 * density;
			if (x + w / 2 < 0 || x - w / 2 > mapView.getWidth() || y < 0 || y - h > mapView.getHeight()) {
				continue;
			}
			if (icon != null) {
				canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), paint);
			} else {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xFFE53935);
				canvas.drawCircle(x, y - 10 * density, 8 * density, paint);
			}
		}
	}

	boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop();
			if (!dragging && uiSettings.scrollGesturesEnabled
					&& Math.hypot(x - downX, y - downY) > slop) {
				dragging = true;
			}
			if (dragging) {
				target = fromWorld(worldX(target.longitude) - (x - lastX),
						worldY(target.latitude) - (y - lastY));
				mapView.invalidate();
				cameraMoved(false);
			}
			lastX = x;
			lastY = y;
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				cameraMoved(true);
			} else {
				tap(x, y);
			}
			return true;
		default:
			return true;
		}
	}

	/** A tap: the topmost marker under it, else the map. */
	private void tap(float x, float y) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (!(overlays.get(i) instanceof Marker)) {
				continue;
			}
			Marker marker = (Marker) overlays.get(i);
			MarkerOptions options = marker.getOptions();
			if (options.getPosition() == null) {
				continue;
			}
			Bitmap icon = options.getIcon() == null ? null : options.getIcon().getBitmap();
			float w = icon != null ? icon.getWidth() : 16 * density;
			float h = icon != null ? icon.getHeight() : 20 * density;
			float mx = screenX(options.getPosition());
			float my = screenY(options.getPosition());
			float slop = 4 * density;
			if (x >= mx - w / 2 - slop && x <= mx + w / 2 + slop && y >= my - h - slop && y <= my + slop) {
				if (markerClickListener != null) {
					markerClickListener.onMarkerClick(marker);
				}
				return;
			}
		}
		if (mapClickListener != null) {
			mapClickListener.onMapClick(fromScreen(x, y));
		}
	}

	/**
	 * Taps on a marker.
	 */
	public interface OnMarkerClickListener {
		/** @return true when the tap is handled (the stand-in has no default to skip) */
		boolean onMarkerClick(Marker marker);
	}

	/**
	 * Taps on the map beside the markers.
	 */
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	/**
	 * Taps on a marker's info window.
	 */
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	/**
	 * Camera moves.
	 */
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	/**
	 * Makes the views of info windows.
	 */
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}
}
