/*
 * Application-level proxy hooks for the NaNo SDK. Only the create hook acts, starting JPush with
 * the Application held by NaNoSDK, and the other hooks do nothing.
 */
package com.lanrinex.sgzclient.sp.MNM;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.lanrinex.nanobox.NaNoSDK;
import com.lanrinex.nanobox.base.IApplicationListener;

public class SgzApplication implements IApplicationListener {
    private static final String TAG="JPush";

    @Override
    public void onProxyAttachBaseContext(Context context) {

    }

    @Override
    public void onProxyConfigutationChanged(Configuration configuration) {

    }

    @Override
    public void onProxyCreate() {
        Log.d("MyProxy","On Application Create");
        JPushInterface.init(NaNoSDK.getInstance().getApplication());
    }

    @Override
    public void onProxyTerminate() {

    }
}
