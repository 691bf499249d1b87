/*
 * Turns the device flashlight on and off with each call to doShouDianTong. Below API 21 it
 * switches the flash mode of a legacy Camera between TORCH and OFF. From 21 on, Camera2T opens a
 * back camera that has a flash. Its open callback then runs createSession, which builds a texture
 * surface. The session callback sends a repeating request with the torch flash mode. Turning off
 * closes the device. Device, session and surface live in fields filled by the callbacks, which run
 * on the handler given to the constructor.
 */
package com.selvono.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * 开启或关闭手电筒
 */
@SuppressLint({"NewApi", "HandlerLeak"})
@SuppressWarnings("deprecation")
public class ShouDianTongUtil {
	private final String TAG = "ShouDianTongUtil";
	private Camera camera;
	private Context context;
	// The state asked for by the last toggle, not a confirmed device state; it flips before the
	// asynchronous camera open finishes.
	private boolean isOpenCamera = false;
	// Passed to openCamera and createCaptureSession; a null handler makes them deliver callbacks
	// on the calling thread's looper.
	private Handler myHandler;

	public ShouDianTongUtil(Context context, Handler handler) {
		// The legacy camera is opened here only below API 21, where that path uses it.
		if (Build.VERSION.SDK_INT < 21) {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none.
			camera = Camera.open();
		}
		this.context = context;
		myHandler = handler;
	}

	/**
	 * 开启或关闭手电筒，如果打开的话关闭手电筒，如果关闭的话打开手电筒
	 * 
	 * @return 手电筒的状态，true表示打开，false表示关闭
	 */
	public boolean doShouDianTong() {
		// Without flash support it returns false and leaves isOpenCamera unchanged.
		boolean isOpen = false;
		if (isSupportFlash()) {

			if (Build.VERSION.SDK_INT < 21) {
				if (isOpenCamera) {
					isOpenCamera = false;
					turnLightOff(camera);
				} else {
					isOpenCamera = true;
					turnLightOn(camera);
				}
			} else if (Build.VERSION.SDK_INT >= 21) {
				if (isOpenCamera) {
					isOpenCamera = false;
					// Turning off needs onOpened to have set cameraDevice; closing the device
					// ends the torch.
					if (cameraDevice != null) {
						cameraDevice.close();
					}
				} else {
					isOpenCamera = true;
					Camera2T();
				}

			}
			// On API 21 and later, true only means the open was requested; the torch lights after
			// the callbacks complete.
			isOpen = isOpenCamera;
		}
		return isOpen;
	}

	// The first camera that is not front facing, has a stream map and reports a flash gets
	// opened; onOpened stores it in cameraDevice. A LENS_FACING of
	// null counts as not front facing.
	public void Camera2T() {
		final CameraManager cameraManager = (CameraManager) context
				.getSystemService(Context.CAMERA_SERVICE);
		// Stored so chooseOutputSize, called later from createSession, can query characteristics.
		this.cameraManager = cameraManager;
		try {
			for (String cameraId : cameraManager.getCameraIdList()) {

				CameraCharacteristics cameraCharacteristics = cameraManager
						.getCameraCharacteristics(cameraId);
				System.out.println(cameraId);
				System.out.println(cameraCharacteristics);

				Integer facing = cameraCharacteristics
						.get(CameraCharacteristics.LENS_FACING);
				if (facing != null
						&& facing == CameraCharacteristics.LENS_FACING_FRONT) {
					continue;
				}
				StreamConfigurationMap map = cameraCharacteristics
						.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				if (map == null) {
					continue;
				}

				Boolean flashAvailable = cameraCharacteristics
						.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				// The empty branch lets a camera with a flash fall through to the open call.
				if (flashAvailable) {

				} else {
					continue;
				}
				// The open is asynchronous and its result arrives in cameraDeviceStateCallback.
				// The break stops more cameras from opening. If no camera qualifies, nothing
				// opens, though isOpenCamera is already true.
				cameraManager.openCamera(cameraId, cameraDeviceStateCallback,
						myHandler);
				break;
			}

		} catch (CameraAccessException e) {
			e.printStackTrace();
		}

	}

	// On API 21 and later the flag is true once any camera passing the facing and map
	// checks reports a flash; an exception keeps
	// the value reached so far. Below 21 only the system feature list is checked.
	private boolean isSupportFlash() {
		boolean isOpenFlash = false;
		if (isLOLLIPOP())// 是否5.0以上
		{
			CameraManager cameraManager = (CameraManager) context
					.getSystemService(Context.CAMERA_SERVICE);
			this.cameraManager = cameraManager;
			try {
				for (String id : cameraManager.getCameraIdList()) {
					CameraCharacteristics cameraCharacteristics = cameraManager
							.getCameraCharacteristics(id);
					System.out.println(id);
					System.out.println(cameraCharacteristics);

					Integer facing = cameraCharacteristics
							.get(CameraCharacteristics.LENS_FACING);
					if (facing != null
							&& facing == CameraCharacteristics.LENS_FACING_FRONT) {
						continue;
					}
					StreamConfigurationMap map = cameraCharacteristics
							.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
					if (map == null) {
						continue;
					}
					Boolean flashAvailable = cameraCharacteristics
							.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
					if (flashAvailable) {
						isOpenFlash = true;
						break;
					} else {
						isOpenFlash = false;

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		else {
			// Below 21 it only checks whether the system lists the camera flash feature.
			PackageManager pm = context.getPackageManager();
			FeatureInfo[] features = pm.getSystemAvailableFeatures();
			for (FeatureInfo f : features) {
				if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) // 判断设备是否支持闪光灯
				{
					isOpenFlash = true;
					break;
				} else {

					isOpenFlash = false;
				}

			}

		}
		return isOpenFlash;
	}

	private boolean isLOLLIPOP() {
		return Build.VERSION.SDK_INT >= 21;
	}

	// Also set on disconnect and error, so a non-null value does not prove the device is usable.
	private CameraDevice cameraDevice;// 已打开的相机设备
	private CameraDevice.StateCallback cameraDeviceStateCallback = new CameraDevice.StateCallback() {

		@Override
		public void onOpened(CameraDevice camera) {
			cameraDevice = camera;// 返回一个相机装置，通常存储在一个变量供以后使用
			createSession();
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			// Keeps the reference without closing it.
			cameraDevice = camera;
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			cameraDevice = camera;
		}
	};
	private SurfaceTexture surfaceTexture;// 相机输出的目标纹理
	private Surface surface;

	private void createSession() {
		// Releases the surface and texture from an earlier toggle before new ones replace them.
		if (surface != null) {
			surface.release();
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
		}
		surfaceTexture = new SurfaceTexture(0, false);// 使用纹理必须指定尺寸，否则无法预览

		// Needs cameraManager, which Camera2T sets before opening.
		Size outputSize = chooseOutputSize(cameraDevice.getId());
		surfaceTexture.setDefaultBufferSize(outputSize.getWidth(),
				outputSize.getHeight());
		surface = new Surface(surfaceTexture);
		List<Surface> surfaces = new ArrayList<Surface>(1);
		surfaces.add(surface);
		try {
			cameraDevice.createCaptureSession(surfaces, stateCallback,
					myHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	// chosen is never reassigned, so every path returns outputSizes[0]; the loop only decides how
	// early to return. If reading the characteristics fails, outputSizes stays null and
	// IllegalStateException is thrown to createSession.
	private Size chooseOutputSize(String cameraId) {
		Size[] outputSizes = null;
		try {
			outputSizes = cameraManager.getCameraCharacteristics(cameraId)
					.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
					.getOutputSizes(SurfaceTexture.class);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		if (outputSizes == null || outputSizes.length == 0) {
			throw new IllegalStateException("Camera " + cameraId
					+ "doesn't support any outputSize.");
		}
		Size chosen = outputSizes[0];
		for (Size s : outputSizes) {
			if (chosen.getWidth() >= s.getWidth()
					|| chosen.getHeight() >= s.getHeight()) {
				continue;
			} else {
				return chosen;
			}
		}
		return chosen;
	}

	// Set in both configure callbacks; a failed configuration still stores the session.
	private CameraCaptureSession captureSession = null;
	private CaptureRequest captureRequest;
	private final CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(CameraCaptureSession session) {
			captureSession = session;

			try {
				// Torch mode is sent as a repeating request, targeting
				// the texture surface.
				CaptureRequest.Builder builder = cameraDevice
						.createCaptureRequest(cameraDevice.TEMPLATE_PREVIEW);
				builder.set(CaptureRequest.FLASH_MODE,
						CaptureRequest.FLASH_MODE_TORCH);
				builder.addTarget(surface);
				CaptureRequest request = builder.build();
				// A repeating request keeps the torch lit until the session ends, and closing the
				// device in doShouDianTong ends it.
				captureSession.setRepeatingRequest(request, null, null);
				captureRequest = request;
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onConfigureFailed(CameraCaptureSession session) {
			// No request is sent here, so the torch stays off while isOpenCamera is true.
			captureSession = session;
		}
	};

	private CameraManager cameraManager;

	/**
	 * 打开手电筒
	 * 
	 * @param mCamera
	 *            照相机装置
	 */
	public void turnLightOn(Camera mCamera) {
		// Returns early with no parameters or no flash modes. It switches only when the mode is
		// not already TORCH and TORCH is listed, and setParameters applies the change.
		Parameters parameters = mCamera.getParameters();
		if (parameters == null) {
			return;
		}
		List<String> flashModes = parameters.getSupportedFlashModes();
		// 检查FLASH_MODE_TORCH是否支持闪光灯模式
		if (flashModes == null) {
			return;
		}
		String flashMode = parameters.getFlashMode();
		Log.i(TAG, "Flash mode: " + flashMode);
		Log.i(TAG, "Flash modes: " + flashModes);
		if (!Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
			// 支持打开闪光灯
			if (flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
				parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameters);
			}
		}
	}

	/**
	 * 关闭手电筒
	 * 
	 * @param mCamera
	 *            照相机装置
	 */
	public void turnLightOff(Camera mCamera) {
		// A null camera returns silently here.
		if (mCamera == null) {
			return;
		}
		Parameters parameters = mCamera.getParameters();
		if (parameters == null) {
			return;
		}
		List<String> flashModes = parameters.getSupportedFlashModes();
		// 检查FLASH_MODE_OFF是否支持闪光灯模式
		String flashMode = parameters.getFlashMode();
		// Check if camera flash exists
		if (flashModes == null) {
			return;
		}
		Log.i(TAG, "Flash mode: " + flashMode);
		Log.i(TAG, "Flash modes: " + flashModes);
		// It changes nothing when the mode is already OFF. If OFF is not listed, it logs an error
		// and the flash stays as it was.
		if (!Parameters.FLASH_MODE_OFF.equals(flashMode)) {
			if (flashModes.contains(Parameters.FLASH_MODE_OFF)) {
				parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);
			} else {
				Log.e(TAG, "FLASH_MODE_OFF not supported");
				return;
			}
		}

	}
}
