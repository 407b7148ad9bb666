/*
 * Callbacks that NaNoSDK relays from the host Application's attachBaseContext, onCreate,
 * onConfigurationChanged and onTerminate to each proxy it created.
 */
package com.lanrinex.nanobox.base;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Application代理, 类名写在meta-data nano_application_proxy中
 */
public interface IApplicationListener {

	public void onProxyAttachBaseContext(Context context);

	public void onProxyConfigutationChanged(Configuration configuration);

	public void onProxyCreate();

	public void onProxyTerminate();
}
