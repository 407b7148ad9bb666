/*
 * Holds the SDK's shared state: the Application, the game Activity, the manifest meta-data
 * parameters, the game's NaNoInitListener and the channel user, reached through a lazily created
 * singleton. The host Application forwards its callbacks here, and they are relayed to proxy
 * listeners named in meta-data. init starts a chain on the UI thread: privacy consent (remembered
 * once given), then a request for the manifest's dangerous permissions, then an emulator check
 * that either shows a closing alert or creates the channel user. ELangQuickSDK reports channel
 * results through the on*Result methods, which pass them to the listener, so init must have set it
 * first. The Activity lifecycle methods only log.
 */
package com.lanrinex.nanobox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.lanrinex.nanobox.base.IApplicationListener;
import com.lanrinex.nanobox.log.NaNoLog;
import com.lanrinex.nanobox.mnq.CheckMnqTask;
import com.lanrinex.nanobox.mnq.CheckResult;
import com.lanrinex.nanobox.mnq.DCheckListener;
import com.lanrinex.nanobox.platform.NaNoInitListener;
import com.lanrinex.nanobox.utils.AlertHandler;
import com.lanrinex.nanobox.utils.PermissionUtil;
import com.lanrinex.nanobox.utils.PermissionsUtil;
import com.lanrinex.nanobox.verify.LoginResult;
import com.lanrinex.nanobox.view.PrivacyDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * NaNo SDK 入口: 保存Application/Activity/监听, 代理Application, 执行启动流程
 * 启动流程: 隐私协议 -> 危险权限 -> 模拟器检测 -> 渠道初始化
 */
public class NaNoSDK {

	/**
	 * Once the user agrees, the string "1" is stored under this key through
	 * SharedPreferencesUtils, and askPrivacy compares against it.
	 */
	private static final String KEY_PRIVACY_AGREED = "nano_privacy_agreed";
	/**
	 * Request code for the single permission request; onRequestPermissionResult ignores results
	 * carrying any other code, and this value is what onRequestPermissionSuccess reports.
	 */
	private static final int REQUEST_CODE_PERMISSION = 1024;

	private static NaNoSDK instance;

	private Application mApplication;
	private Activity mActivity;
	private Bundle mSDKParams;
	private NaNoInitListener mListener;
	private NaNoUserAdapter mUser;
	/**
	 * Built from meta-data on first use, then reused by every Application callback.
	 */
	private List<IApplicationListener> mApplicationListeners;

	public static NaNoSDK getInstance() {
		if (instance == null) {
			instance = new NaNoSDK();
		}
		return instance;
	}

	public Application getApplication() {
		return mApplication;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public NaNoUserAdapter getUser() {
		return mUser;
	}

	/**
	 * Reads the app's manifest meta-data once and caches it. A lookup failure or absent meta-data
	 * leaves an empty Bundle, so getParam returns null instead of failing. mApplication or
	 * mActivity must be set first, because the context comes from one of them, with the
	 * Application preferred.
	 */
	public Bundle getSDKParams() {
		if (mSDKParams == null) {
			Context context = mApplication != null ? mApplication : mActivity;
			try {
				mSDKParams = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).metaData;
			} catch (PackageManager.NameNotFoundException e) {
				NaNoLog.e("read meta-data failed: " + e.getMessage());
			}
			if (mSDKParams == null) {
				mSDKParams = new Bundle();
			}
		}
		return mSDKParams;
	}

	// aapt 把数字样的值存为int, 这里一律按字符串读
	private String getParam(String key) {
		Object value = getSDKParams().get(key);
		return value == null ? null : String.valueOf(value);
	}

	public String getAppId() {
		return getParam("nano_app_id");
	}

	public String getAppClientSecret() {
		return getParam("nano_app_client_secret");
	}

	public String getPlatformMark() {
		return getParam("nano_platform_mark");
	}

	public String getPkgMark() {
		return getParam("nano_pkg_mark");
	}

	// ---------------- Application 代理 ----------------

	private List<IApplicationListener> getApplicationListeners() {
		// Class names come from nano_application_proxy as a comma list; for example "a.B, c.D"
		// gives two listeners in that order. Each name is trimmed, must name a class with a no-arg
		// constructor that implements IApplicationListener, and any that fails is logged and
		// skipped.
		if (mApplicationListeners == null) {
			mApplicationListeners = new ArrayList<IApplicationListener>();
			String proxies = getParam("nano_application_proxy");
			if (proxies != null) {
				for (String name : proxies.split(",")) {
					try {
						mApplicationListeners.add((IApplicationListener) Class.forName(name.trim()).newInstance());
					} catch (Exception e) {
						NaNoLog.e("create application proxy " + name + " failed: " + e);
					}
				}
			}
		}
		return mApplicationListeners;
	}

	/**
	 * mApplication is set before the listener list is built, because getSDKParams prefers the
	 * Application as its context.
	 */
	public void onAppAttachBaseContext(Application application, Context base) {
		mApplication = application;
		for (IApplicationListener listener : getApplicationListeners()) {
			listener.onProxyAttachBaseContext(base);
		}
	}

	public void onAppCreate(Application application) {
		mApplication = application;
		for (IApplicationListener listener : getApplicationListeners()) {
			listener.onProxyCreate();
		}
	}

	public void onAppConfigurationChanged(Application application, Configuration newConfig) {
		for (IApplicationListener listener : getApplicationListeners()) {
			listener.onProxyConfigutationChanged(newConfig);
		}
	}

	public void onAppTerminate() {
		for (IApplicationListener listener : getApplicationListeners()) {
			listener.onProxyTerminate();
		}
	}

	// ---------------- 启动流程 ----------------

	public void init(Activity activity, NaNoInitListener listener) {
		// The listener is stored before the flow starts, since every later step and every channel
		// result reports through it.
		mActivity = activity;
		mListener = listener;
		// 引擎从自己的线程调用, 对话框/权限/检测都要在UI线程
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				askPrivacy();
			}
		});
	}

	private void askPrivacy() {
		// Once consent has been stored, later launches skip the dialog and go straight to
		// permissions.
		if ("1".equals(SharedPreferencesUtils.getData(KEY_PRIVACY_AGREED))) {
			requestPermissions();
			return;
		}
		// 拒绝时PrivacyDialog自己关闭Activity
		PrivacyDialog.show(mActivity, null, new PrivacyDialog.OnAgreeListener() {
			@Override
			public void onAgree() {
				SharedPreferencesUtils.putData(KEY_PRIVACY_AGREED, "1");
				requestPermissions();
			}
		});
	}

	private void requestPermissions() {
		// Takes the permissions the app declares, keeps only the dangerous ones, and asks for them
		// only if some are not yet granted.
		String[] dangerous = PermissionsUtil.getDangerousPers(PermissionsUtil.getPermissions(mActivity));
		LinkedList<String> pers = new LinkedList<String>(Arrays.asList(dangerous));
		// When all are already granted, success is reported at once and the flow moves on without
		// a system dialog.
		if (PermissionUtil.checkPermissionAllGranted(mActivity, pers)) {
			mListener.onRequestPermissionSuccess(REQUEST_CODE_PERMISSION, "all permissions granted");
			checkEmulator();
		} else {
			// The answer arrives later; the host Activity must forward it to
			// onRequestPermissionResult, which then continues to checkEmulator.
			ActivityCompat.requestPermissions(mActivity, pers.toArray(new String[pers.size()]), REQUEST_CODE_PERMISSION);
		}
	}

	private void checkEmulator() {
		new CheckMnqTask(mActivity, new DCheckListener() {
			@Override
			public void onCheckFinish(CheckResult checkResult) {
				NaNoLog.d("emulator check: " + checkResult);
				// On an emulator, the alert's only button finishes the Activity, so the channel
				// user is never created and startup stops here.
				if (checkResult.isMnq()) {
					AlertHandler.showAlertDialog(mActivity, "提示", checkResult.getTips(), "确定", null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mActivity.finish();
								}
							}, null);
				} else {
					// Creating the channel user is the last step of the flow; until it runs,
					// getUser returns null and NaNoPlatform skips the user-side calls.
					mUser = new ELangQuickUser(mActivity);
				}
			}
		}).execute();
	}

	// ---------------- 渠道结果 ----------------

	public void onInitResult(int code, String msg) {
		// mListener is set only by init, so these relays need init to have run before any channel
		// result arrives.
		mListener.onInitResult(code, msg);
	}

	public void onLoginResult(int code, LoginResult result) {
		mListener.onLoginResult(code, result);
	}

	public void onLogout() {
		mListener.onLogout();
	}

	public void onPayResult(int code, String msg) {
		mListener.onPayResult(code, msg);
	}

	// ---------------- Activity 生命周期 ----------------

	public void onCreate(Bundle savedInstanceState) {
		NaNoLog.d("onCreate");
	}

	public void onStart() {
		NaNoLog.d("onStart");
	}

	public void onPause() {
		NaNoLog.d("onPause");
	}

	public void onResume() {
		NaNoLog.d("onResume");
	}

	public void onStop() {
		NaNoLog.d("onStop");
	}

	public void onDestroy() {
		NaNoLog.d("onDestroy");
	}

	public void onRestart() {
		NaNoLog.d("onRestart");
	}

	public void onNewIntent(Intent intent) {
		NaNoLog.d("onNewIntent " + intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		NaNoLog.d("onActivityResult " + requestCode + " " + resultCode);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		NaNoLog.d("onConfigurationChanged " + newConfig);
	}

	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		NaNoLog.d("onRequestPermissionResult " + requestCode + " " + Arrays.toString(permissions));
		if (requestCode != REQUEST_CODE_PERMISSION) {
			return;
		}
		// 请求被取消时结果为空
		boolean allGranted = grantResults.length > 0;
		// Any entry that is not granted clears the flag; for example {GRANTED, DENIED} reports no
		// success, yet the emulator check below still runs.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
			}
		}
		if (allGranted) {
			mListener.onRequestPermissionSuccess(requestCode, "all permissions granted");
		}
		// 不论是否授权, 流程继续
		checkEmulator();
	}
}
