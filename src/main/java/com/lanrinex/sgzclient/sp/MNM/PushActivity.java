/*
 * Opens the app's launch activity, carrying over this intent's extras, then finishes at once. If
 * the package has no launch intent, it simply closes.
 */
package com.lanrinex.sgzclient.sp.MNM;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 点击推送通知后打开游戏
 */
public class PushActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (intent != null) {
			intent.putExtras(getIntent());
			startActivity(intent);
		}
		finish();
	}
}
