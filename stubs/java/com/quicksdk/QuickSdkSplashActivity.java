// Stand-in for QuickSDK's QuickSdkSplashActivity (channel SDK splash, not available here):
// shows a plain view in getBackgroundColor(), then calls onSplashStop().
package com.quicksdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class QuickSdkSplashActivity extends Activity {

	public abstract int getBackgroundColor();

	public abstract void onSplashStop();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = new View(this);
		view.setBackgroundColor(getBackgroundColor());
		setContentView(view);
		// No logo or delay before onSplashStop.
		view.post(new Runnable() {
			@Override
			public void run() {
				onSplashStop();
			}
		});
	}
}
