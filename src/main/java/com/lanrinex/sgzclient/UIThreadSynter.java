/*
 * Runs a task on the activity's UI thread and blocks the caller until it finishes, polling a
 * volatile flag every 10 ms.
 */
package com.lanrinex.sgzclient;

import android.app.Activity;
import android.os.SystemClock;

public class UIThreadSynter {
	private Activity mActivity;
	public UIThreadSynter(Activity activity){
		mActivity = activity;
	}
	public void run(final Runnable runable){
		final SyncRunSignal signal = new SyncRunSignal();
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try{
					runable.run();
				}finally{
					// Set in finally so the waiting thread is released even if the task throws.
					signal.isSet = true;
				}
			}
		});
		while(!signal.isSet){
			SystemClock.sleep(10);
		}
	}
	
	private class  SyncRunSignal
	{
		public volatile boolean isSet = false;
	}
}
