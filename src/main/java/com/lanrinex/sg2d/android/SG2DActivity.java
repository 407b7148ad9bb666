/*
 * Hosts a native application inside an Android activity. Initialization is a queued step in an
 * SG2DAppIniter, started either from onCreate or by the first back press; it creates the native
 * application handle and a GLESView and sets that view as the content. Once the handle is nonzero,
 * lifecycle callbacks forward pause, resume and exit to it. In threaded-render mode a main-thread
 * timer drives each native frame. Errors are shown as dialogs.
 */
package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;

public class SG2DActivity extends Activity implements SG2DErrorReporter {

	protected SG2DAppIniter mInitializer;
	protected GLESView glView;
	protected CountDownTimer mTimer;
	protected long cApplication;

	protected int mAntiAlias;
	protected boolean mDepthAndStencilEnabled;
	protected boolean mThreadingRender;
	protected boolean mInitStarted;

	public GLESView getGLESView() {
		return glView;
	}

	protected void initializeApplication() {
		// Once a handle has been stored, repeated calls do nothing.
		if (cApplication != 0) return;
		long app = 0;
		try {
			app = SG2DNative.applicationInitialize(this, this.getPackageName(), this.getPackageResourcePath(), this.getFilesDir().getPath(), this.getCacheDir().getPath());

			// reqGlEsVersion holds the major version in its upper 16 bits, so 0x00020000 is OpenGL
			// ES 2.0.
			if (((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion < 0x00020000) {
				throw new Error("OpenGL 2.0 unsupport!");
			}

			glView = new GLESView(this, 2, app, mAntiAlias, mDepthAndStencilEnabled, mThreadingRender);
			View contentView = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
			glView.mContentTopHeight = contentView.getTop();

			setContentView(glView.getView());
			
			// After initialize
			cApplication = app;
		} catch (Error err) {
			// The handle reaches cApplication only after every step succeeds. On failure it is
			// released here and the field stays zero, so the lifecycle methods skip all native
			// calls.
			if (app != 0) SG2DNative.applicationExit(app);
			reportError("InitApp", err.getMessage()); }
	}

	protected void setupInitializer(SG2DAppIniter initer) {
		initer.addInitializer(new SG2DAppIniter.InitTerm() {
			@Override public void run() {
				initializeApplication();
				// complete() sends the message that posts the next registered step.
				complete();
			}
		});
	}

	protected void onCreate(Bundle savedInstanceState, int requestedOrientation, boolean onBackNext, int AntiAlias, boolean DepthAndStencilEnabled, boolean ThreadingRender) {
		 super.onCreate(savedInstanceState);
		 if (SG2DNative.context == null)
			 SG2DNative.context = this;

		 setRequestedOrientation(requestedOrientation);

		 mAntiAlias = AntiAlias;
		 mDepthAndStencilEnabled = DepthAndStencilEnabled;
		 mThreadingRender = ThreadingRender;

		 mInitializer = new SG2DAppIniter(this);
		 this.setupInitializer(mInitializer);

		 // When onBackNext is false, initialization waits for the first back press, as handled in
		 // onBackPressed.
		 if (onBackNext) {
			 mInitStarted = true;
			 mInitializer.runNext();
		 }
	}
	@Override public void onDestroy() {
		if (cApplication != 0) {
			SG2DNative.applicationExit(cApplication);
			cApplication = 0;
		}

		super.onDestroy();
		 if (SG2DNative.context == this)
			 SG2DNative.context = null;
	}

	@Override public void onBackPressed() {
		if (!mInitStarted) {
			mInitStarted = true;
			mInitializer.runNext();
			return;
		} else if (!mInitializer.completed()) {
			return;
		}

		super.onBackPressed();
	}

	@Override public void onPause() {
		stopFrameTimer();
		if (cApplication != 0) {
			if (glView != null)	glView.onPause();
			SG2DNative.applicationPause(cApplication);
		}
		super.onPause();
	}
	@Override public void onResume() {
		if (cApplication != 0) {
			if (glView != null) {
				glView.onResume();
				glView.requestFocus(); 
			}
			SG2DNative.applicationResume(cApplication);
		}
		startFrameTimer();
		super.onResume();
	}
	@Override public void onStart() { 
		super.onStart();
		// onStart and onResume both call this; the null check in startFrameTimer keeps it to one
		// timer.
		startFrameTimer();
	}
	@Override public void onStop() { 
		stopFrameTimer();
		super.onStop();
	}

	@Override public void reportError(String title, String body) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(body)
		.setPositiveButton("OK", null).show();
	}

	protected void startFrameTimer() {
		if (mThreadingRender && mTimer == null) {
			// A Long.MAX_VALUE duration makes the countdown effectively endless, so onTick calls
			// runFrame about every 16 ms on the main thread until stopFrameTimer cancels it.
			mTimer = new CountDownTimer(Long.MAX_VALUE, 16) {
				@Override public void onTick(long millisUntilFinished) {
					runFrame();
				}
				@Override public void onFinish() {
				}
			};
			mTimer.start();
		}
	}
	protected void stopFrameTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	protected void runFrame() {
		if (cApplication != 0) {
			long drawWnd = glView.getRenderWindow();
			// No native frame runs until the view reports a nonzero render window handle.
			if (drawWnd == 0) return;
			SG2DNative.applicationRunFrame(cApplication, drawWnd);
		}
	}
}
