/*
 * Robolectric tests of MediaRecorderProxy against shadow cameras and recorders. They cover the
 * engine-facing calls that list devices and resolutions, preview at a chosen size with frames
 * reported to the engine log, and recording started from a non-UI thread that waits for a preview
 * surface. The static rules for display orientation and preview fps are checked as well. Private
 * fields and methods are reached by reflection.
 */
package com.lanrinex.sgzclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.lanrinex.sg2d.android.media.MediaRecorderProxy;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

public class CameraRecordTest extends GameTest {

	/**
	 * Registers a shadow camera; cameras must be added before the proxy enumerates or opens them.
	 */
	private static void addCamera(int id, int facing, int orientation) {
		CameraInfo info = new CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	/**
	 * getDeclaredField only sees fields declared on the object's own class, not inherited ones.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void engineEnumeratesPreviewsRecordsAndStops() throws Exception {
		final MainActivity main = startGame();
		addCamera(0, CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, CameraInfo.CAMERA_FACING_FRONT, 270);
		MediaRecorderProxy.enumInputDevices(7);
		MediaRecorderProxy.enumDeviceSupportedResolutions(0, 7);
		// The last five engine log lines: two cameras and the microphone, then the two resolutions
		// listed for device 0.
		assertEquals(Arrays.asList("onDeviceDettected 7 1 0 Camera #1 1", "onDeviceDettected 7 1 1 Camera #2 2",
				"onDeviceDettected 7 2 0 Built in microphone #1 0", "onGetDeviceResolution 7 320 240",
				"onGetDeviceResolution 7 640 480"), engineLog().subList(engineLog().size() - 5, engineLog().size()));

		final MediaRecorderProxy proxy = MediaRecorderProxy.createInstance(7);
		assertTrue(proxy.setResolution(320, 240));
		proxy.setPreviewTexture(5);
		assertTrue(proxy.startPreview());
		Camera camera = (Camera) field(proxy, "m_Camera");
		assertTrue(engineLog().contains("onPreviewRotation 7 90"));
		assertTrue(shadowOf(camera).isPreviewing());
		// A frame of 320*240*3/2 = 115200 bytes; that length appears in the logged frame line.
		shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		assertTrue(engineLog().contains("onPreviewFrame 7 1 115200 320 240 320"));
		// 打开后换分辨率: 缓冲和帧按新尺寸, 不支持的尺寸退回支持的第一个
		assertTrue(proxy.setResolution(640, 480));
		List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
		// After the switch the newest callback buffer is 640*480*2 = 614400 bytes, while a frame
		// is 640*480*3/2 = 460800.
		assertEquals(640 * 480 * 2, buffers.get(buffers.size() - 1).length);
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertTrue(engineLog().contains("onPreviewFrame 7 1 460800 640 480 640"));
		// 100x100 is not supported: the call still returns true and frames fall back to 320x240.
		assertTrue(proxy.setResolution(100, 100));
		shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		assertEquals("onPreviewFrame 7 1 115200 320 240 320", engineLog().get(engineLog().size() - 1));
		assertTrue(proxy.switchFlashLight(true));
		assertEquals("torch", camera.getParameters().getFlashMode());

		int[] fps = new int[2];
		camera.getParameters().getPreviewFpsRange(fps);
		// Fps ranges are in thousandths, so this is 10 to 30 frames per second.
		assertArrayEquals(new int[] { 10000, 30000 }, fps);

		// 引擎在自己的线程里开始录像, 录像等预览 Surface 在 UI 线程上建好
		final MediaRecorderProxy.MediaRecordOutputParam out = proxy.new MediaRecordOutputParam();
		out.videoWidth = 320;
		out.videoHeight = 240;
		final String path = new File(main.getCacheDir(), "rec.mp4").getPath();
		proxy.setUsingAudioDevice(false);
		// startRecord runs on its own thread, as the engine calls it, and must block until the
		// preview surface exists.
		FutureTask<Boolean> record = new FutureTask<Boolean>(() -> proxy.startRecord(path, out, 0, 0, 100, 80));
		Thread engine = new Thread(record);
		engine.setDaemon(true);
		engine.start();
		final ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		waitFor(() -> content.getChildCount() > 1);
		SurfaceView view = (SurfaceView) content.getChildAt(content.getChildCount() - 1);
		// Still blocked, because no surfaceCreated has been delivered yet.
		assertFalse(record.isDone());
		// Fires the holder callbacks by hand, which is what lets the blocked startRecord go on.
		for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(view.getHolder());
		}
		waitFor(record::isDone);
		assertTrue(record.get());
		MediaRecorder rec = (MediaRecorder) field(proxy, "m_Recorder");
		ShadowMediaRecorder srec = shadowOf(rec);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, srec.getState());
		assertEquals(path, srec.getOutputPath());
		assertEquals(camera, srec.getCamera());
		// Audio source stays 0 because setUsingAudioDevice(false) was called.
		assertEquals(0, srec.getAudioSource()); // 引擎没用麦克风
		// The camera is unlocked for the recorder while recording and locked again once recording
		// stops, with preview still running.
		assertFalse(shadowOf(camera).isLocked());
		assertTrue(proxy.stopRecord());
		idle();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, srec.getState());
		assertEquals(1, content.getChildCount());
		assertTrue(shadowOf(camera).isLocked());
		assertTrue(shadowOf(camera).isPreviewing());
		proxy.stopPreview();
		// stopPreview also releases the camera.
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void displayOrientationAndPreviewFpsRules() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Rows: display rotation, then the expected display orientation for the back (90) and
		// front (270) camera. For the back camera at ROTATION_270 the expected value is (90 - 270
		// + 360) % 360 = 180.
		int[][] expected = { { Surface.ROTATION_0, 90, 90 }, { Surface.ROTATION_270, 180, 180 } };
		for (int[] e : expected) {
			// ShadowCamera.setDisplayOrientation overwrites the info's orientation
			addCamera(0, CameraInfo.CAMERA_FACING_BACK, 90);
			addCamera(1, CameraInfo.CAMERA_FACING_FRONT, 270);
			shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(e[0]);
			for (int id = 0; id < 2; id++) {
				Camera camera = Camera.open(id);
				// The returned value equals the orientation each camera was registered with, 90 or
				// 270.
				assertEquals(90 + 180 * id, MediaRecorderProxy.setCameraDisplayOrientation(activity, id, camera));
				assertEquals(e[1 + id], shadowOf(camera).getDisplayOrientation());
				camera.release();
			}
		}
		// Private method, so it is invoked by reflection.
		Method best = MediaRecorderProxy.class.getDeclaredMethod("detectBestPreviewFPS", List.class);
		best.setAccessible(true);
		MediaRecorderProxy proxy = MediaRecorderProxy.createInstance(7);
		int[] tooSlow = { 500, 800 };
		List<int[]> ranges = Arrays.asList(tooSlow, new int[] { 15000, 24000 }, new int[] { 20000, 70000 });
		// The too-slow range is skipped and 15000-24000 wins over 20000-70000; with only the
		// too-slow range the result is a fixed 30000-30000.
		assertArrayEquals(new int[] { 15000, 24000 }, (int[]) best.invoke(proxy, ranges));
		assertArrayEquals(new int[] { 30000, 30000 }, (int[]) best.invoke(proxy, Arrays.asList(tooSlow)));
	}
}
