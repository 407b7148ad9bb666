/*
 * Application class that keeps QuickSdkApplication's lifecycle handling and forwards each
 * lifecycle event to the NaNoSDK singleton. In onCreate, attachBaseContext and
 * onConfigurationChanged the super call runs first, so QuickSDK is set up before NaNoSDK sees the
 * event.
 */
package com.lanrinex.nanobox.elang;

import android.content.Context;
import android.content.res.Configuration;

import com.lanrinex.nanobox.NaNoSDK;
import com.quicksdk.QuickSdkApplication;

public class NaNoApplication extends QuickSdkApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		NaNoSDK.getInstance().onAppCreate(this);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		NaNoSDK.getInstance().onAppAttachBaseContext(this, base);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		NaNoSDK.getInstance().onAppConfigurationChanged(this, newConfig);
	}

	@Override
	public void onTerminate() {
		// Only NaNoSDK is notified here; super.onTerminate() is not called.
		NaNoSDK.getInstance().onAppTerminate();
	}

}
