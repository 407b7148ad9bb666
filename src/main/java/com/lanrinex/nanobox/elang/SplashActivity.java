/*
 * White splash screen that, when the splash ends, starts the activity named by the
 * GameMainActivity manifest meta-data and then closes itself.
 */
package com.lanrinex.nanobox.elang;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;

import com.quicksdk.QuickSdkSplashActivity;

public class SplashActivity extends QuickSdkSplashActivity {

	@Override
	public int getBackgroundColor() {
		return Color.WHITE;
	}

	@Override
	public void onSplashStop() {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			// The meta-data value must be a fully qualified class name; if it or the meta-data
			// bundle is missing, or the class can't be loaded, the exception is only logged and
			// finish() is skipped.
			String GameMainActivity = ai.metaData.getString("GameMainActivity");
			Intent intent = new Intent(this,
					Class.forName(GameMainActivity));
			startActivity(intent);
			finish();
		} catch (Exception e) {
			Log.e(SplashActivity.class.getSimpleName(), e.getMessage());
		}
	}
}
