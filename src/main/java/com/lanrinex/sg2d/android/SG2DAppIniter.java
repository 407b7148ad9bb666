/*
 * Runs initialization steps one at a time on the looper of the creating thread. runNext posts the
 * next registered step. A step sends message 1 when done, which posts the following step, or
 * message 2 carrying a title and body to have an error reported.
 */
package com.lanrinex.sg2d.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public class SG2DAppIniter extends Handler {
	public static abstract class InitTerm implements Runnable {
		private SG2DAppIniter mIniter;

		public void complete() {
			// Works only after addInitializer has set mIniter; message 1 makes handleMessage call
			// runNext.
			mIniter.sendEmptyMessage(1);
		}
		public void reportError(String title, String body) {
			String[] info = new String[2];
			info[0] = title;
			info[1] = body;

			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = info;
			mIniter.sendMessage(msg);
		}
	}
	
	@Override public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			runNext();
			break;
		case 2:
			// info[0] is the title and info[1] the body, as built by InitTerm.reportError.
			String[] info = (String[])msg.obj;
			mErrorReporter.reportError(info[0], info[1]);
			break;
		}
	}

	// post()只是排队, 初始化项在这里才真正执行, 出错同样报告
	@Override public void dispatchMessage(Message msg) {
		try {
			super.dispatchMessage(msg);
		} catch (Throwable err) {
			mErrorReporter.reportError("AppIniter", err.getMessage());
		}
	}

	private SG2DErrorReporter mErrorReporter;
	private ArrayList<InitTerm> mInitList;
	private int mRunIndex;

	public SG2DAppIniter(SG2DErrorReporter reporter) {
		super(Looper.myLooper());

		mErrorReporter = reporter;
		mInitList = new ArrayList<InitTerm>();
	}

	public void addInitializer(InitTerm initer) {
		mInitList.add(initer);
		initer.mIniter = this;
	}
	public boolean completed() {
		return mRunIndex >= mInitList.size();
	}

	public void runNext() {
		if (mRunIndex < mInitList.size()) {
			try {
				post(mInitList.get(mRunIndex));
				// mRunIndex advances only after post returns, so completed() counts posted steps.
				mRunIndex++;
			} catch (Throwable err) {
				mErrorReporter.reportError("AppIniter", err.getMessage());
			}
		}
	}
}
