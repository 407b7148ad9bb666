/*
 * Default ILauncherCallback whose onCreate only writes a debug log line; subclasses can override
 * it.
 */
package com.lanrinex.nanobox;

import android.app.Activity;

import com.lanrinex.nanobox.base.ILauncherCallback;
import com.lanrinex.nanobox.log.NaNoLog;

public class LauncherCallbackAdapter implements ILauncherCallback {

	@Override
	public void onCreate(Activity pActivity) {
		NaNoLog.d("LauncherCallbackAdapter onCreate...");
	}

}
