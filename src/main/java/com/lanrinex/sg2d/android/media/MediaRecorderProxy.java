/*
 * Connects the Android Camera and MediaRecorder APIs to native code, which it identifies by the
 * handle qtObj. Static methods list the cameras, the microphone and the preview sizes through
 * native callbacks. An instance opens the chosen camera onto a SurfaceTexture built from a GL
 * texture name and sends NV21 preview frames to native code through reused buffers. It records
 * MPEG-4/H.264, with optional AAC audio, by handing the unlocked camera to a MediaRecorder that
 * draws into a MediaRecorderPreview overlay. The expected order is setActiveCamera,
 * setPreviewTexture and setResolution, then startPreview, startRecord and stopRecord. stopRecord
 * takes the camera back and restarts the preview.
 */
package com.lanrinex.sg2d.android.media;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.lanrinex.sg2d.android.SG2DNative;

import java.io.IOException;
import java.util.List;

public class MediaRecorderProxy {

	// Never true at runtime; keeps createInstance referenced.
	static {
		if (System.currentTimeMillis() == 12345678) {
			createInstance(0);
		}
	}

	public static MediaRecorderProxy createInstance(long qtObj) {
		return new MediaRecorderProxy(qtObj);
	}

	/**
	 * Each supported preview size goes to native code through onGetDeviceResolution. Errors are
	 * printed and swallowed, so native code gets only the sizes reported before a failure. The
	 * finally block always releases the camera.
	 */
	public static void enumDeviceSupportedResolutions(int index, long qtObj) {
		Camera camera = null;
		try {
			camera = Camera.open(index);

			Parameters params = camera.getParameters();
			List<Size> sizes = params.getSupportedPreviewSizes();

			for (int i = 0; i < sizes.size(); i++) {
				Size size = sizes.get(i);
				onGetDeviceResolution(qtObj, size.width, size.height);

				Log.i("getSupportedPreviewSizes :", size.width + "," + size.height);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
	}

	public static void enumInputDevices(long qtObj) {
		try {
			int numberOfCameras = Camera.getNumberOfCameras();
			CameraInfo cameraInfo = new CameraInfo();

			// Device type 1 is video input, 2 is audio input.
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				String deviceName = "Camera #" + (i + 1);
				// The position is facing + 1, so CameraInfo facing 0 is sent as 1 and facing 1 as
				// 2.
				onDeviceDettected(qtObj, 1, i, deviceName, cameraInfo.facing + 1);
			}

			// One microphone is always reported after the cameras, as type 2, index 0 and position
			// 0.
			onDeviceDettected(qtObj, 2, 0, "Built in microphone #1", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static native void onDeviceDettected(long qtObj, int type, int index, String deviceName, int position);

	private static native void onGetDeviceResolution(long qtObj, int width, int height);

	private MediaRecorder m_Recorder;
	/**
	 * The handle passed back as qtObj to every native callback this instance makes.
	 */
	private long m_NativeProxyPtr;
	private int m_CameraIndex;

	private Camera m_Camera;
	private int m_PreviewWidth;
	private int m_PreviewHeight;
	/**
	 * The GL texture name that initializeCamera wraps in a SurfaceTexture. Set it before
	 * startPreview.
	 */
	private int m_PreviewTexName;

	private boolean m_UsingAudioDevice;

	private MediaRecorderPreview mRecordPreview;

	public class MediaRecordOutputParam {
		public int videoWidth;
		public int videoHeight;
		public int videoRotation;
		public int videoBitRate;
		public int videoFPS;

		public int audioChannels;
		public int audioSampleRate;
		public int audioSampleBits;
	}

	public MediaRecorderProxy(long qtObj) {
		m_NativeProxyPtr = qtObj;
	}

	private PreviewCallback m_PreviewCallback = new PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The row width passed is the preview width. The buffer goes back to the camera after
			// the native call returns. setupCamera queues only two buffers, and frames are dropped
			// while none is queued.
			MediaRecorderProxy.onPreviewFrame(m_NativeProxyPtr, DATA_NV21, data, m_PreviewWidth, m_PreviewHeight, m_PreviewWidth);
			camera.addCallbackBuffer(data);
		}
	};

	/**
	 * Values are fps × 1000. The method keeps ranges whose minimum is at least 1000 and whose
	 * maximum is at most 60000, and picks the one with the highest maximum. Because the test is
	 * >=, a tie goes to the later range. Example: {15000,30000}, {30000,30000}, {7500,60000} gives
	 * {7500,60000}. If no range passes, it returns {30000,30000}.
	 */
	private final int[] detectBestPreviewFPS(List<int[]> fpsRanges) {
		int bestMin = 30 * 1000;
		int bestMax = 30 * 1000;

		int superMax = 0;
		int superMin = 1000 * 1000;

		for (int i = 0; i < fpsRanges.size(); i++) {
			int[] fps = fpsRanges.get(i);

			if (fps[0] < 1 * 1000) {
				continue;
			} else if (fps[1] > 60 * 1000) {
				continue;
			}

			if (fps[1] >= superMax) {
				superMin = fps[0];
				superMax = fps[1];
			}

		}

		if (superMax == 0) {
			return new int[] { bestMin, bestMax };
		} else {
			return new int[] { superMin, superMax };
		}
	}

	/**
	 * On any failure the camera is released and m_Camera is left null, so a later startPreview
	 * tries to open it again.
	 */
	private boolean initializeCamera() {
		try {
			m_Camera = Camera.open(m_CameraIndex);
			if (m_Camera == null) {
				return false;
			}

			SurfaceTexture surfaceTex = new SurfaceTexture(m_PreviewTexName);
			try {
				m_Camera.setPreviewTexture(surfaceTex);
			} catch (IOException e) {
				e.printStackTrace();
				uninitializeCamera();
				return false;
			}

			return setupCamera();
		} catch (Exception e) {
			e.printStackTrace();
			if (m_Camera != null) {
				uninitializeCamera();
			}
			return false;
		}
	}

	private boolean setupCamera() {
		// Clears any plain preview callback before installing the buffered one.
		m_Camera.setPreviewCallback(null);
		m_Camera.setPreviewCallbackWithBuffer(m_PreviewCallback);

		WindowManager wm = SG2DNative.context.getWindowManager();

		int rotation = wm.getDefaultDisplay().getRotation();
		Parameters param = m_Camera.getParameters();
		if (param.getSupportedPreviewFormats().contains(ImageFormat.NV21)) {
			param.setPreviewFormat(ImageFormat.NV21);
		}

		List<Size> supportedSize = param.getSupportedPreviewSizes();
		// Camera.Size equality compares width and height. If the requested size is not supported,
		// the first supported size is used, and m_PreviewWidth/m_PreviewHeight are overwritten so
		// the frame callback reports the size actually in use.
		Size desireSize = m_Camera.new Size(m_PreviewWidth, m_PreviewHeight);

		if (supportedSize.contains(desireSize)) {
			param.setPreviewSize(m_PreviewWidth, m_PreviewHeight);
		} else {
			desireSize = supportedSize.get(0);
			param.setPreviewSize(desireSize.width, desireSize.height);
			m_PreviewWidth = desireSize.width;
			m_PreviewHeight = desireSize.height;
		}
		// Each buffer holds w × h × 2 bytes, more than the w × h × 3 / 2 that NV21 needs. Example:
		// 640×480 gives 614400 bytes against 460800.
		m_Camera.addCallbackBuffer(new byte[m_PreviewWidth * m_PreviewHeight * 2]);
		m_Camera.addCallbackBuffer(new byte[m_PreviewWidth * m_PreviewHeight * 2]);

		if (param.getSupportedFocusModes().contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			param.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}

		int[] bestFps;

		bestFps = detectBestPreviewFPS(param.getSupportedPreviewFpsRange());
		param.setPreviewFpsRange(bestFps[0], bestFps[1]);

		m_Camera.setParameters(param);

		return true;
	}

	private void uninitializeCamera() {
		m_Camera.release();
		m_Camera = null;
	}

	/**
	 * The preview display is cleared before release.
	 */
	private void uninitializeRecorder() {
		m_Recorder.setPreviewDisplay(null);
		m_Recorder.release();
		m_Recorder = null;
	}

	public void setActiveCamera(int index) {
		m_CameraIndex = index;
	}

	public void setPreviewTexture(int texName) {
		this.m_PreviewTexName = texName;
	}

	/**
	 * Works only while mRecordPreview exists, which is from startRecord until stopRecord.
	 */
	public void setRecordPreviewFrame(int x, int y, int width, int height) {
		mRecordPreview.setFrame(x, y, width, height);
	}

	/**
	 * If the camera is open, its parameters are applied again. That can replace the requested size
	 * with the first supported size, yet the method still returns true.
	 */
	public boolean setResolution(int width, int height) {
		m_PreviewWidth = width;
		m_PreviewHeight = height;
		if (m_Camera != null) {
			setupCamera();
		}

		return true;
	}

	public void setUsingAudioDevice(boolean using) {
		m_UsingAudioDevice = using;
	}

	/**
	 * The camera opens lazily. Its sensor orientation is reported to native code before the
	 * preview starts.
	 */
	public boolean startPreview() {
		if (m_Camera == null && !initializeCamera()) {
			return false;
		}

		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(m_CameraIndex, info);

		onPreviewRotation(m_NativeProxyPtr, info.orientation);

		m_Camera.startPreview();

		return true;
	}

	/**
	 * Needs an open camera and no active recording, and returns false otherwise. The preview stops
	 * and the camera is unlocked so MediaRecorder can use it. On the first call the overlay is
	 * created, and this thread blocks until its surface exists.
	 */
	public boolean startRecord(String filePath, MediaRecordOutputParam param, int previewX, int previewY, int previewWidth, int previewHeight) {
		if (m_Camera == null || m_Recorder != null) {
			return false;
		}

		m_Camera.stopPreview();

		// The returned value is the sensor orientation, not the display rotation, and it becomes
		// the recorder's orientation hint.
		int rotation = setCameraDisplayOrientation(SG2DNative.context, m_CameraIndex, m_Camera);
		m_Camera.unlock();

		if (mRecordPreview == null) {
			mRecordPreview = new MediaRecorderPreview(previewX, previewY, previewWidth, previewHeight);
			mRecordPreview.waitForSurfaceCreate();
		}

		m_Recorder = new MediaRecorder();
		m_Recorder.setCamera(m_Camera);

		m_Recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		if (m_UsingAudioDevice) {
			m_Recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		}

		m_Recorder.setOrientationHint(rotation);

		m_Recorder.setPreviewDisplay(mRecordPreview.getHolder().getSurface());

		try {
			m_Recorder.setOutputFile(filePath);
			m_Recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			m_Recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			m_Recorder.setVideoSize(param.videoWidth, param.videoHeight);
			m_Recorder.setVideoEncodingBitRate(param.videoBitRate);
			m_Recorder.setVideoFrameRate(param.videoFPS);

			if (m_UsingAudioDevice) {
				m_Recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				m_Recorder.setAudioSamplingRate(param.audioSampleRate);
				m_Recorder.setAudioChannels(param.audioChannels);
				// Fixed audio bit rate: 128 × 1024 = 131072 bps.
				m_Recorder.setAudioEncodingBitRate(128 * 1024);
			}

			m_Recorder.prepare();
			m_Recorder.start();
		} catch (Exception e) {
			// On failure the recorder is released, reconnect takes the camera lock back, and the
			// preview restarts. mRecordPreview stays set, so a later startRecord reuses the
			// overlay.
			e.printStackTrace();
			uninitializeRecorder();
			try {
				m_Camera.reconnect();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			startPreview();

			return false;
		}

		return true;
	}

	/**
	 * Releases the camera, so the next startPreview reopens it through initializeCamera.
	 */
	public void stopPreview() {
		if (m_Camera != null) {
			m_Camera.stopPreview();
			try {
				m_Camera.setPreviewDisplay(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			uninitializeCamera();
		}
	}

	/**
	 * Returns true at once when nothing is recording. Otherwise reconnect takes the camera back
	 * from MediaRecorder, and setupCamera registers the buffered callback and queues buffers again
	 * before the preview restarts.
	 */
	public boolean stopRecord() {
		if (m_Recorder != null) {
			m_Recorder.stop();
			uninitializeRecorder();
			if (mRecordPreview != null) {
				mRecordPreview.remove();
				mRecordPreview = null;
			}

			try {
				m_Camera.reconnect();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			setupCamera();

			return startPreview();
		} else {
			return true;
		}
	}

	public boolean switchFlashLight(boolean enabled) {
		if (m_Camera == null) {
			return false;
		}

		Parameters params = m_Camera.getParameters();
		// Torch when enabled, auto flash otherwise.
		params.setFlashMode(enabled ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_AUTO);
		m_Camera.setParameters(params);

		return true;
	}

	/**
	 * Sets a display orientation that combines the sensor orientation with the screen rotation,
	 * and mirrors it for front cameras. Example: back camera at 90 with ROTATION_90 gives (90 − 90
	 * + 360) % 360 = 0. Front camera at 270 with ROTATION_0 gives 270, then (360 − 270) % 360 =
	 * 90.
	 */
	public static int setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
		CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);

		int degrees = 0;

		WindowManager wm = activity.getWindowManager();

		int rotation = wm.getDefaultDisplay().getRotation();

		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int rot;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rot = (info.orientation + degrees) % 360;
			rot = (360 - rot) % 360;
		} else {
			rot = (info.orientation - degrees + 360) % 360;
		}

		camera.setDisplayOrientation(rot);

		return info.orientation;
	}

	/**
	 * Format codes passed to onPreviewFrame. The code shown sends only DATA_NV21.
	 */
	public static int DATA_NV21 = 1;
	public static int DATA_RGBA = 2;

	private static native void onPreviewFrame(long qtObj, int format, byte[] data, int width, int height, int rowWidth);

	private static native void onPreviewRotation(long qtObj, int degrees);
}
