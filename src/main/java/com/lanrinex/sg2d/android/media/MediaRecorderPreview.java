/*
 * Adds a SurfaceView over the activity's content and tracks whether its surface exists, so that a
 * thread other than the UI thread can wait until the surface is usable. The constructor, setFrame
 * and remove all post their view work to the UI thread and return at once. The surface callbacks
 * set a volatile flag on the UI thread. waitForSurfaceCreate polls that flag from the caller's
 * thread.
 */
package com.lanrinex.sg2d.android.media;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lanrinex.sg2d.android.SG2DNative;

public class MediaRecorderPreview implements SurfaceHolder.Callback {
	/**
	 * Volatile because surfaceCreated/surfaceDestroyed write it on the UI thread while
	 * waitForSurfaceCreate reads it on another thread.
	 */
	private volatile boolean mSurfaceCreated = false;
	private SurfaceView mSurfaceView;

	public MediaRecorderPreview(final int x, final int y, final int width, final int height) {
		// Posting means the constructor returns before mSurfaceView is assigned, so getHolder
		// returns null until this runnable has run.
		SG2DNative.context.runOnUiThread(new Runnable() {
			public void run() {
				mSurfaceView = new SurfaceView(SG2DNative.context);

				SurfaceHolder holder = mSurfaceView.getHolder();
				holder.addCallback(MediaRecorderPreview.this);
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				        WindowManager.LayoutParams.TYPE_PHONE,
				        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.RGBA_8888);
				params.x = 0;
				params.y = 0;
				params.width = width;
				params.height = height;
				params.gravity = Gravity.TOP | Gravity.LEFT;

				SG2DNative.context.addContentView(mSurfaceView, params);
				// Position comes from the margins set here, because the x and y fields set above
				// stay at 0.
				setPreviewFrameInDirect(x, y, width, height);

				mSurfaceView.setZOrderOnTop(true);
			}
		});
	}

	private void setPreviewFrameInDirect(int x, int y, int width, int height) {
		// The cast needs the FrameLayout params the view holds once it is added. Call this only on
		// the UI thread, after addContentView.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
		layoutParams.leftMargin = x;
		layoutParams.topMargin = y;
		layoutParams.width = width;
		layoutParams.height = height;
		mSurfaceView.setLayoutParams(layoutParams);
	}

	public SurfaceHolder getHolder() {
		if (mSurfaceView != null) {
			return mSurfaceView.getHolder();
		} else {
			return null;
		}
	}

	public void remove() {
		SG2DNative.context.runOnUiThread(new Runnable() {
			public void run() {
				ViewParent parent = mSurfaceView.getParent();
				if (parent != null) {
					((ViewGroup) parent).removeView(mSurfaceView);
				}
			}
		});
	}

	public void setFrame(final int x, final int y, final int width, final int height) {
		SG2DNative.context.runOnUiThread(new Runnable() {
			public void run() {
				setPreviewFrameInDirect(x, y, width, height);
			}
		});
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;

	}

	/**
	 * Checks the flag every 4 ms, then sleeps one more second after the surface appears. Call it
	 * off the UI thread, because surfaceCreated is delivered on the UI thread.
	 */
	public void waitForSurfaceCreate() {
		while (!mSurfaceCreated) {
			SystemClock.sleep(4);
		}

		SystemClock.sleep(1000);
	}
}
