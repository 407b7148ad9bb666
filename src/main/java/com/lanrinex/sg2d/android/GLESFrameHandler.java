/*
 * Paces rendering of a GLSurfaceView from a background thread. The nested runnable loops until its
 * stop flag is set, requesting a render and then sleeping out the rest of each frame slot. The
 * outer handler owns that thread, starting it and joining it on stop.
 */
package com.lanrinex.sg2d.android;

import android.opengl.GLSurfaceView;
import android.util.Log;

public class GLESFrameHandler {
	protected static class GLESFrameRunnable implements Runnable {
		private GLSurfaceView view;
		/**
		 * These fields are volatile because setFrameRate and stop write them on the caller's
		 * thread while run reads them on the worker thread.
		 */
		private volatile int frameRate;
		private volatile int frameStride;
		private volatile boolean stopFlag;

		public GLESFrameRunnable(GLSurfaceView view, int frameRate) {
			this.view = view;
			this.stopFlag = false;
			setFrameRate(frameRate);
		}

		public int frameRate() {
			return frameRate;
		}

		public void run() {
			while (!stopFlag) {
				long oldtm = System.currentTimeMillis();	// record running time		

				if (frameRate != 0 && view != null) view.requestRender();

				try{
					// The sleep is the frame slot minus the time already spent. At 60 fps the slot
					// is 1000/60 = 16 ms, so a 3 ms render request leaves 13 ms of sleep; an
					// overrun gives no sleep.
					long stride = frameStride - (System.currentTimeMillis() - oldtm);
					if (stride > 1) Thread.sleep(stride);
				} catch (InterruptedException ex) {
					Log.e("GLESFrameHandler", ex.toString());
				}
			}
		}

		public void setFrameRate(int frameRate) {
			if (frameRate == this.frameRate) return;
			this.frameRate = frameRate;

			if (this.frameRate == 0) {
				this.frameStride = 1;
				this.view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			} else {
				this.frameStride = 1000 / this.frameRate;
				this.view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			}
		}

		public void stop() {
			stopFlag = true;
		}
	}

	private GLESFrameRunnable runnable;
	private Thread runThread;

	protected GLESFrameHandler(GLSurfaceView view, int frameRate) {
		this.runnable = new GLESFrameRunnable(view, frameRate); 
		this.setFrameRate(frameRate);
	}

	public void setFrameRate(int frameRate) {
		if (this.runnable != null) {
			this.runnable.setFrameRate(frameRate);
		}
	}

	public void start() {
		if (this.runThread == null) {
			this.runThread = new Thread(this.runnable, "GLESFrameHandler");
			this.runThread.setPriority(6);
		}
		this.runnable.stopFlag = false;
		this.runThread.start();
	}

	public void stop() {
		this.runnable.stop();
		if (this.runThread != null) {
			// join waits for the loop to see the flag, so no render requests follow stop; clearing
			// runThread lets the next start build a new thread.
			try{ this.runThread.join(); }
			catch (InterruptedException ex) { ex.printStackTrace(); }
			this.runThread = null;
		}
	}
}
