/*
 * Declares the Java side of the native engine: static native calls for the application, its render
 * window, input and zip extraction, plus the event type codes and keyboard constants passed to
 * them. Native objects travel as long handles, and SG2DActivity treats zero as no handle. A
 * progress dialog lets native unzipping report progress and learn of cancellation.
 */
package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

public class SG2DNative {
	/**
	 * Touch event types for the type argument of windowTouch. The key and pointer sets below reuse
	 * the same small numbers, so a value means something only together with the method it is
	 * passed to.
	 */
	public final static int WND_TCH_DOWN = 1;
	public final static int WND_TCH_MOVE = 2;
	public final static int WND_TCH_UP = 3;
	public final static int WND_TCH_CANCEL = 4;

	public final static int WND_KEY_DOWN = 1;
	public final static int WND_KEY_UP = 2;

	public final static int WND_POINT_MOVE = 1;
	public final static int WND_POINT_SCROLL = 2;

	public final static int WND_JOY_AXIES_MOVE = 1;
	public final static int WND_JOY_BTN_DOWN = 2;
	public final static int WND_JOY_BTN_UP = 3;

	/**
	 * The current activity. SG2DActivity.onCreate sets it only when it is empty, and onDestroy
	 * clears it only if it is that same activity.
	 */
	public static SG2DActivity context;

	final static int TextInputKeyboardDefault	  = 0;
	final static int TextInputKeyboardNumbers   = 1;
	final static int TextInputKeyboardPhonePad  = 2;
	final static int TextInputKeyboardDecimal   = 3;
	final static int TextInputKeyboardURL		= 4;
	final static int TextInputKeyboardEmailAddress = 5;
	final static int TextInputKeyboardASCII		= 6;

	final static int TextInputReturnKeyDefault  = 0;
	final static int TextInputReturnKeyJoin		= 2;
	final static int TextInputReturnKeyNext		= 3;
	final static int TextInputReturnKeySearch   = 4;
	final static int TextInputReturnKeySend		= 5;
	final static int TextInputReturnKey         = 1;
	final static int TextInputReturnKeyDone     = 6;

	/**
	 * Returns the application handle that the other application calls take; SG2DActivity releases
	 * it with applicationExit.
	 */
	public static native long	 applicationInitialize(Activity activity, String packageName, String resourcePath, String filesDir, String cacheDir);
	public static native void	 applicationExit(long cApplication);
	public static native void	 applicationPause(long cApplication);
	public static native void	 applicationResume(long cApplication);
	public static native void	 applicationRunFrame(long cApplication, long cDrawWnd);

	public static native long	 renderSurfaceCreated(long cDrawWnd, int msaa_type, boolean depth, boolean thread);
	public static native void	 renderDrawFrame(long cWindow);

	public static native long 	windowInitialize(View drawView, long cApp, long cDrawWnd, int width, int height, float scale);

	public static native void windowReisze(long cWindow, int width, int height, float scale);
	public static native void windowKeyEvent(long cWindow, int type, int keyCode, int unicodeChar, int modifiers);
	public static native void windowTouch(long cWindow, int type, int count, int[] coords);
	public static native void windowPointer(long cWindow, int type, float x, float y, float wheel);
	public static native void windowJoystickEvent(long cWindow, String name, int axies, float data, float rawdata, int buttons);
	public static native void windowKeyboardRegionChange(long cWindow, int x, int y, int width, int height);
	public static native void windowInputText(long cWindow, String text);

	public static native void windowClose(long cApplication, long cWindow);
	public static native void windowInitEditText(long cApplication, long cWindow);
	public static native void windowCloseKeyBoard(long cApplication, long cWindow);

	public static native long objectRetain(long objc);
	public static native long objectRelease(long objc);

	/**
	 * A horizontal bar with a 0–100 initial range. It is not cancelable by the user, so only an
	 * explicit cancel call marks it canceled.
	 */
	public static class JNIProgressDialog extends ProgressDialog {
		protected boolean mCanceled;

		public JNIProgressDialog(Context ctx, int icon) {
			super(ctx);

			mCanceled = false;
			setProgressStyle(STYLE_HORIZONTAL);
			setIcon(icon);
			setProgress(0);
			setMax(100);
			setIndeterminate(false);
			setCancelable(false);
		}

		/**
		 * The flag lets super.cancel run at most once, however often cancel is called.
		 */
		@Override public void cancel() {
			if (!mCanceled) {
				mCanceled = true;
				super.cancel();
			}
		}

		/**
		 * Resets the range to the running total, so onProgress(250, 1000) shows a quarter-full
		 * bar. Returns false after a cancel, telling the caller to stop.
		 */
		public boolean onProgress(int progress, int totalSize){
			setMax(totalSize);
			setProgress(progress);
			return !mCanceled;
		}
	}

	/**
	 * Takes a JNIProgressDialog whose onProgress carries progress updates and the cancel signal.
	 */
	public static native boolean uncompressZipFile(String zipName, String path, String destPath, JNIProgressDialog dialog);

	public static class ZipLocalFileInfo {
		public long uncompressedSize;
		public long compressedSize;
		public long compressType;
		public long crc32;
	}

	/**
	 * Fills the given ZipLocalFileInfo for one entry of the archive and reports the outcome as a
	 * boolean.
	 */
	public static native boolean getZipLocalFileInfo(String zipName, String path, ZipLocalFileInfo info);
}
