/*
 * Single-method callback that receives an Activity in onCreate.
 */
package com.lanrinex.nanobox.base;

import android.app.Activity;

public interface ILauncherCallback {
	
	public    void                onCreate(Activity activity);
	
	
}
