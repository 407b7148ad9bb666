/*
 * Hosts the game client screen on top of SG2DActivity, keeping it in portrait with the screen kept
 * on. It acts as a hub that other code can hook into. Listeners registered through the register
 * methods are stored in per-event vectors or in a map keyed by HandlerType, and each Activity
 * callback runs them in registration order. onCreate must run before any registration, because it
 * is what builds those collections. Startup also pushes device and manifest meta-data values into
 * native code through applicationSetParam. It queues the read-only disk install and version-update
 * steps on the SG2D initializer, and handles the single phone-state permission request.
 */
package com.lanrinex.sgzclient;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.Stack;
import com.lanrinex.nanobox.NaNoSDK;
import com.lanrinex.sg2d.android.SG2DActivity;
import com.lanrinex.sg2d.android.SG2DAppIniter;
import com.lanrinex.sgzclient.sp.MNM.AlertHandlerUtil;
import com.lanrinex.sgzclient.sp.MNM.OnSelectClickListener;
import com.lanrinex.sgzclient.sp.MNM.PermissionUtil;
import com.lanrinex.sgzclient.update.VersionUpdate;
import com.lanrinex.sgzclient.update.VersionUpdateView;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

public class MainActivity extends SG2DActivity
{
	/**
	 * Set true in onResume and false in onPause and onDestroy, so other code can tell whether this
	 * screen is in front.
	 */
	public static boolean sIsForeground = true;
	/**
	 * Points to the first instance created; later instances do not replace it, and
	 * requestPermissions passes it as the requesting activity.
	 */
	public static MainActivity singleton;
	public boolean updateEnabled = true;
	public String mLanguage;
	/**
	 * Holds the manifest "sbid" value when present, otherwise the resolved spid.
	 */
	public String mSbid;
	/**
	 * Runnable lists for the plain lifecycle events, keyed by event type; a key exists only once a
	 * handler for that type has been registered.
	 */
	private Map<HandlerType, Vector<Runnable>> mRunnableHandlers;
	private VersionUpdate mUpdater;
	private VersionUpdateView mUpdateView;
	private RespackManager mRespackManager;
	private Vector<ActivityResultHandler> mActivityResultHandlers;
	private Vector<SaveInstanceStateHandler> mSaveInstanceHandlers;
	private Vector<NewIntentHandler> mNewIntentHandlers;
	private Vector<WindowFocusChangedHandler> mWindowFocusChangedHandlers;
	private Vector<ActivityCreateHandler> mActivityCreateHandlers;
	/**
	 * Pre handlers run before the superclass callback, while the plain lists run after it.
	 */
	private Vector<NewIntentHandler> mPreNewIntentHandlers;
	private Vector<ActivityResultHandler> mPreActivityResultHandlers;
	private Vector<ConfigChangeHandler> mConfigChangeHandlers;
	private Vector<RequestPermissionsResultHandler> mRequestPermissionsHandlers;
	private static final String TAG = "MainActivity";
	/**
	 * Permissions asked for by getImeiPermissions; requestPermissions reads this list, so it is
	 * null until getImeiPermissions has run.
	 */
	private LinkedList<String> mPermissionList;
	/**
	 * Request code used to recognise the answer to this activity's own phone-state permission
	 * request in onRequestPermissionsResult.
	 */
	private static final int QYSG_REQUIRED_PERMISSION_CODE = 666;

	public static interface ConfigChangeHandler
	{
		public void onConfigChange(Configuration newConfig);
	}

	public static interface ActivityCreateHandler
	{
		public void onResult(Bundle savedInstanceState);
	}

	public static interface ActivityResultHandler
	{
		public void onResult(int requestCode, int resultCode, Intent data);
	}

	public static interface NewIntentHandler
	{
		public void onNewIntent(Intent intent);
	}
	public static interface WindowFocusChangedHandler
	{
		public void onWindowFocusChanged(boolean hasFocus);
	}

	public static interface SaveInstanceStateHandler
	{
		public void onSaveInstanceState(Bundle outState);
	}
	public static interface RequestPermissionsResultHandler{
		public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
	}

	/**
	 * Keys for mRunnableHandlers; typeCreate, typeNewIntent and typeFocusChanged have no register
	 * method here and are never dispatched.
	 */
	public enum HandlerType
	{
		typeCreate,
		typePause,
		typeResume,
		typeStart,
		typeStop,
		typeDestory,
		typeNewIntent,
		typeFocusChanged,
		typeOnBackPressed,
		typeRestart
	}
	/**
	 * After the superclass call, runs every restart Runnable in order; each is wrapped in its own
	 * try so one throwing handler only prints a trace and the rest still run.
	 */
	@Override public void onRestart()
	{
		super.onRestart();
		if (true == mRunnableHandlers.containsKey(HandlerType.typeRestart))
		{
			for (int ix = 0; ix < mRunnableHandlers.get(HandlerType.typeRestart).size(); ++ix)
			{
				try
				{
					mRunnableHandlers.get(HandlerType.typeRestart).get(ix).run();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Clears the foreground flag and notifies JPush before running pause Runnables with the same
	 * per-handler exception isolation.
	 */
	@Override public void onPause()
	{
		super.onPause();
		sIsForeground = false;
		JPushInterface.onPause(this);
		if (true == mRunnableHandlers.containsKey(HandlerType.typePause))
		{
			for (int ix = 0; ix < mRunnableHandlers.get(HandlerType.typePause).size(); ++ix)
			{
				try
				{
					mRunnableHandlers.get(HandlerType.typePause).get(ix).run();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Mirror of onPause: sets the foreground flag and notifies JPush, then runs resume Runnables.
	 */
	@Override public void onResume()
	{
		super.onResume();
		sIsForeground = true;
		JPushInterface.onResume(this);
		if (true == mRunnableHandlers.containsKey(HandlerType.typeResume))
		{
			for (int ix = 0; ix < mRunnableHandlers.get(HandlerType.typeResume).size(); ++ix)
			{
				try
				{
					mRunnableHandlers.get(HandlerType.typeResume).get(ix).run();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	@Override public void onStart()
	{
		super.onStart();
		if (true == mRunnableHandlers.containsKey(HandlerType.typeStart))
		{
			for (int ix = 0; ix < mRunnableHandlers.get(HandlerType.typeStart).size(); ++ix)
			{
				try
				{
					mRunnableHandlers.get(HandlerType.typeStart).get(ix).run();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	@Override public void onStop()
	{
		super.onStop();
		if (true == mRunnableHandlers.containsKey(HandlerType.typeStop))
		{
			for (int ix = 0; ix < mRunnableHandlers.get(HandlerType.typeStop).size(); ++ix)
			{
				try
				{
					mRunnableHandlers.get(HandlerType.typeStop).get(ix).run();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Runs destroy Runnables, then ends the whole process with System.exit(0), so nothing runs
	 * after this and no other activity in the process survives.
	 */
	@Override public void onDestroy()
	{
		super.onDestroy();
		sIsForeground = false;
		if (true == mRunnableHandlers.containsKey(HandlerType.typeDestory))
		{
			for (int ix = 0; ix < mRunnableHandlers.get(HandlerType.typeDestory).size(); ++ix)
			{
				try
				{
					mRunnableHandlers.get(HandlerType.typeDestory).get(ix).run();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		System.exit(0);
	}
	/**
	 * Config-change handlers run before the superclass sees the new configuration, so they observe
	 * it first.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		for (int ix = 0; ix < mConfigChangeHandlers.size(); ++ix)
		{
			try
			{
				mConfigChangeHandlers.get(ix).onConfigChange(newConfig);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * When cApplication is nonzero, the native applicationDoCustomExit(null) gets first say; a
	 * true result consumes the press. Otherwise any registered back Runnables replace the default
	 * quit-confirmation dialog entirely, and that dialog only finishes the activity on the
	 * positive button. With cApplication zero the platform default applies.
	 */
	@Override public void onBackPressed()
	{
		if (0 != cApplication)
		{
			if (!applicationDoCustomExit(null))
			{
				if (true == mRunnableHandlers.containsKey(HandlerType.typeOnBackPressed))
				{
					for (int ix = 0; ix < mRunnableHandlers.get(HandlerType.typeOnBackPressed).size(); ++ix)
					{
						try
						{
							mRunnableHandlers.get(HandlerType.typeOnBackPressed).get(ix).run();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					new AlertDialog.Builder(this)
						.setTitle(LanguageTips.getLanguageTips(15))
						.setMessage(LanguageTips.getLanguageTips(16))
						.setPositiveButton(LanguageTips.getLanguageTips(8), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						}).setNegativeButton(LanguageTips.getLanguageTips(17), null)
						.show();
				}
			}
		}
		else
		{
			super.onBackPressed();
		}
	}
	/**
	 * Appends to the restart list, creating the list on first use; the same handler added twice
	 * runs twice. Calling this before onCreate fails, since the map is still null.
	 */
	public void registerRestartHandler(Runnable handler)
	{
		if (true == mRunnableHandlers.containsKey(HandlerType.typeRestart))
		{
			mRunnableHandlers.get(HandlerType.typeRestart).add(handler);
		}
		else
		{
			Vector<Runnable> vctRunnables = new Vector<Runnable>();
			vctRunnables.add(handler);
			mRunnableHandlers.put(HandlerType.typeRestart, vctRunnables);
		}
	}
	/**
	 * Same create-or-append pattern as registerRestartHandler, for pause.
	 */
	public void registerPauseHandler(Runnable handler)
	{
		if (true == mRunnableHandlers.containsKey(HandlerType.typePause))
		{
			mRunnableHandlers.get(HandlerType.typePause).add(handler);
		}
		else
		{
			Vector<Runnable> vctRunnables = new Vector<Runnable>();
			vctRunnables.add(handler);
			mRunnableHandlers.put(HandlerType.typePause, vctRunnables);
		}
	}
	public void registerResumeHandler(Runnable handler)
	{
		if (true == mRunnableHandlers.containsKey(HandlerType.typeResume))
		{
			mRunnableHandlers.get(HandlerType.typeResume).add(handler);
		}
		else
		{
			Vector<Runnable> vctRunnables = new Vector<Runnable>();
			vctRunnables.add(handler);
			mRunnableHandlers.put(HandlerType.typeResume, vctRunnables);
		}
	}
	public void registerStartHandler(Runnable handler)
	{
		if (true == mRunnableHandlers.containsKey(HandlerType.typeStart))
		{
			mRunnableHandlers.get(HandlerType.typeStart).add(handler);
		}
		else
		{
			Vector<Runnable> vctRunnables = new Vector<Runnable>();
			vctRunnables.add(handler);
			mRunnableHandlers.put(HandlerType.typeStart, vctRunnables);
		}
	}
	public void registerStopHandler(Runnable handler)
	{
		if (true == mRunnableHandlers.containsKey(HandlerType.typeStop))
		{
			mRunnableHandlers.get(HandlerType.typeStop).add(handler);
		}
		else
		{
			Vector<Runnable> vctRunnables = new Vector<Runnable>();
			vctRunnables.add(handler);
			mRunnableHandlers.put(HandlerType.typeStop, vctRunnables);
		}
	}
	public void registerDestroyHandler(Runnable handler)
	{
		if (true == mRunnableHandlers.containsKey(HandlerType.typeDestory))
		{
			mRunnableHandlers.get(HandlerType.typeDestory).add(handler);
		}
		else
		{
			Vector<Runnable> vctRunnables = new Vector<Runnable>();
			vctRunnables.add(handler);
			mRunnableHandlers.put(HandlerType.typeDestory, vctRunnables);
		}
	}
	public void registerOnBackPressedHandler(Runnable handler)
	{
		if (true == mRunnableHandlers.containsKey(HandlerType.typeOnBackPressed))
		{
			mRunnableHandlers.get(HandlerType.typeOnBackPressed).add(handler);
		}
		else
		{
			Vector<Runnable> vctRunnables = new Vector<Runnable>();
			vctRunnables.add(handler);
			mRunnableHandlers.put(HandlerType.typeOnBackPressed, vctRunnables);
		}
	}
	/**
	 * The single-method registrations below append to vectors created in onCreate, so they also
	 * require onCreate to have run; duplicates are not filtered.
	 */
	public void registerActivityCreateHandler(ActivityCreateHandler handler)
	{
		mActivityCreateHandlers.add(handler);
	}
	public void registerActivityResultHandler(ActivityResultHandler handler)
	{
		mActivityResultHandlers.add(handler);
	}
	public void registerNewIntentHandler(NewIntentHandler handler)
	{
		mNewIntentHandlers.add(handler);
	}
	public void registerWindowFocusChanged(WindowFocusChangedHandler handler)
	{
		mWindowFocusChangedHandlers.add(handler);
	}
	public void registerSaveInstanceStateHandler(SaveInstanceStateHandler handler)
	{
		mSaveInstanceHandlers.add(handler);
	}
	public void registerPreNewIntentHandler(NewIntentHandler handler)
	{
		mPreNewIntentHandlers.add(handler);
	}
	public void registerPreActivityResultHandler(ActivityResultHandler handler) { mPreActivityResultHandlers.add(handler); }
	public void registerConfigChangeHandler(ConfigChangeHandler handler) { mConfigChangeHandlers.add(handler); }

	public void registerRequestPermissionsHandlers(RequestPermissionsResultHandler handler) { mRequestPermissionsHandlers.add(handler); }
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		for (int ix = 0; ix < mWindowFocusChangedHandlers.size(); ++ix)
		{
			try
			{
				mWindowFocusChangedHandlers.get(ix).onWindowFocusChanged(hasFocus);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Pre handlers see the result before the superclass handles it; regular handlers see it after.
	 * Every handler receives every request code and must filter its own.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (int ix=0; ix < mPreActivityResultHandlers.size(); ++ix)
		{
			try
			{
				mPreActivityResultHandlers.get(ix).onResult(requestCode, resultCode, data);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		for (int ix = 0; ix < mActivityResultHandlers.size(); ++ix)
		{
			try
			{
				mActivityResultHandlers.get(ix).onResult(requestCode, resultCode, data);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Same pre/super/post ordering as onActivityResult, applied to a new intent delivered to this
	 * running activity.
	 */
	@Override protected void onNewIntent(Intent intent)
	{
		for (int ix=0; ix < mPreNewIntentHandlers.size(); ++ix)
		{
			try
			{
				mPreNewIntentHandlers.get(ix).onNewIntent(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		super.onNewIntent(intent);
		for (int ix = 0; ix < mNewIntentHandlers.size(); ++ix)
		{
			try
			{
				mNewIntentHandlers.get(ix).onNewIntent(intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Handlers write into outState after the superclass has stored its own state.
	 */
	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		for (int ix = 0; ix < mSaveInstanceHandlers.size(); ++ix)
		{
			try
			{
				mSaveInstanceHandlers.get(ix).onSaveInstanceState(outState);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the display awake for as long as this window is shown.
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// The SG2D onCreate overload locks the orientation to portrait; the meaning of its
			// remaining arguments is defined by SG2DActivity.
			super.onCreate(savedInstanceState, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, true, 1, false,
					false);
		// The updater shares the same RespackManager and update view, so it must be created after
		// both.
		mRespackManager = new RespackManager(this);
		mUpdateView = new VersionUpdateView(this);
		mUpdater = new VersionUpdate(this, mRespackManager, mUpdateView);
		mRunnableHandlers = new HashMap<HandlerType, Vector<Runnable>>();
		mActivityResultHandlers = new Vector<ActivityResultHandler>();
		mSaveInstanceHandlers = new Vector<SaveInstanceStateHandler>();
		mNewIntentHandlers = new Vector<NewIntentHandler>();
		mWindowFocusChangedHandlers = new Vector<WindowFocusChangedHandler>();
		mActivityCreateHandlers = new Vector<ActivityCreateHandler>();
		mPreNewIntentHandlers = new Vector<NewIntentHandler>();
		mPreActivityResultHandlers = new Vector<ActivityResultHandler>();
		mConfigChangeHandlers = new Vector<ConfigChangeHandler>();
		mRequestPermissionsHandlers = new Vector<RequestPermissionsResultHandler>();
		if (null == singleton)
		{
			singleton = this;
		}
		// Sends a device MAC string to native code under the key "macaddress"; see getMacAddress
		// for the fallback order.
		MainActivity.applicationSetParam("macaddress",
				MainActivity.getMacAddress(this));
		prepareAppParams();
		// Must follow prepareAppParams, which is what fills mLanguage from the manifest.
		LanguageTips.setLanguage(mLanguage);
		// The create vector was made empty earlier in this method, so only handlers added during
		// the steps in between are run here.
		for (int ix = 0; ix < mActivityCreateHandlers.size(); ++ix)
		{
			try
			{
				mActivityCreateHandlers.get(ix).onResult(savedInstanceState);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tries the output of `cat /sys/class/net/wlan0/address` first, keeping the first line
	 * trimmed. If that yields nothing or fails, it reads the eth0 address file, upper-cases it and
	 * keeps the first 17 characters. For example "aa:bb:cc:dd:ee:ff\n" becomes
	 * "AA:BB:CC:DD:EE:FF". It returns an empty string when both sources fail, including a file
	 * shorter than 17 characters, where substring throws.
	 */
	static String getMac()
	{
		String macSerial = "";
		String str = "";
		try
		{
			Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			for (; null != str; )
			{
				str = input.readLine();
				if (str != null)
				{
					macSerial = str.trim();
					break;
				}
			}
			input.close();
			pp.destroy();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		if (macSerial == null || "".equals(macSerial))
		{
			try{
				macSerial = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0,17);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return macSerial;
	}

	/**
	 * Propagates any read error to the caller; getMac catches it.
	 */
	static String loadFileAsString(String fileName) throws Exception {
		FileReader reader = new FileReader(fileName);
		String text = loadReaderAsString(reader);
		reader.close();
		return text;
	}

	/**
	 * Reads in 4096-character chunks until read returns -1; an empty source yields "". The reader
	 * is left open for the caller to close.
	 */
	static String loadReaderAsString(Reader reader) throws Exception {
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[4096];
		int readLength = reader.read(buffer);
		while (readLength >= 0) {
			builder.append(buffer, 0, readLength);
			readLength = reader.read(buffer);
		}
		return builder.toString();
	}

	/**
	 * Uses the MAC address reported by WifiManager. A null result, including when the lookup
	 * throws before assigning, returns the fixed string "020000000000" without colons, while an
	 * empty or all-zero-style placeholder value falls back to getMac.
	 */
	@SuppressLint("ServiceCast")
	static String getMacAddress(Context context)
	{
		String mac = "";
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			mac = wifiInfo.getMacAddress();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (mac == null)
		{
			return "020000000000";
		}
		if (mac.equals("") || mac.equals("02:00:00:00:00:00"))
		{
			// no usable address from WifiManager; read it from the system files instead
			return getMac();
		}
		return mac;
	}
	
	/**
	 * Does nothing without READ_PHONE_STATE; otherwise logs the value from Stack.getDeviceId and
	 * sends it to native code as "extrainfo".
	 */
	public void seTextraInfo(){
		if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") !=
				PackageManager
						.PERMISSION_GRANTED)
		{
			return;
		}
		try
		{
			TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
			Log.d(TAG, ""+Stack.getDeviceId(tm));
			applicationSetParam("extrainfo",Stack.getDeviceId(tm));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Rebuilds the permission list on every call. If already granted it sets the extra info at
	 * once. Otherwise it shows an explanation dialog whose OK triggers the system request and
	 * whose cancel does nothing.
	 */
	public void getImeiPermissions(){
		mPermissionList = new LinkedList<String>();
		mPermissionList.add("android.permission.READ_PHONE_STATE");
		if (PermissionUtil.checkPermissionAllGranted(this, mPermissionList))
		{
			seTextraInfo();
			return;
		}
		AlertHandlerUtil.showSelectDialog(this, getString(R.string.qysg_per_required_title1), getString(R.string.qysg_per_required_msg1), new OnSelectClickListener() {
			@Override public void clickOk() { requestPermissions(); }
			@Override public void cancel() {}
		});
	}
	

	/**
	 * Copies manifest meta-data entries into native parameters and fills mSbid and mLanguage. A
	 * missing package makes it show an error dialog that exits the process on OK.
	 */
	private void prepareAppParams() {
		String readOnlyDiskPath = mRespackManager
				.getReadOnlyDiskInstallLocation();

		PackageManager pm = this.getPackageManager();
		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			applicationSetParam("readOnlyDisk", readOnlyDiskPath);
			applicationSetParam("language",
					applicationInfo.metaData.getString("language"));
			applicationSetParam("resourceURL",
					applicationInfo.metaData.getString("resourceURL"));
			applicationSetParam("serverListFile",
					applicationInfo.metaData.getString("serverListFile"));
			String isNano = applicationInfo.metaData.getString("nano");
			String spid = applicationInfo.metaData.getString("spid");
			// A nano build without an explicit spid takes the platform mark from NaNoSDK instead.
			if (null != isNano && isNano.equals("yes") && spid == null) {
				spid = NaNoSDK.getInstance()
						.getPlatformMark();
			}
			applicationSetParam("spid", spid);
			mSbid = spid;
			String sbid = applicationInfo.metaData.getString("sbid");
			if (sbid != null) {
				mSbid = sbid;
			}
			// The raw sbid is passed even when null, unlike mSbid, which already fell back to
			// spid.
			applicationSetParam("sbid", sbid);

			applicationSetParam("spLogo",
					applicationInfo.metaData.getString("spLogo"));
			applicationSetParam("ShowConfirmPanel",
					applicationInfo.metaData.getString("ShowConfirmPanel"));
			applicationSetParam("TimeSnapCRC",
					applicationInfo.metaData.getString("TimeSnapCRC"));
			applicationSetParam("hideCopyRight",
					applicationInfo.metaData.getString("hideCopyRight"));
			applicationSetParam("loadingLogoName",
					applicationInfo.metaData.getString("loadingLogoName"));
			mLanguage = applicationInfo.metaData.getString("language");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			showErrorAndDown("ERROR BI", e.getMessage());
		}
	}

	/**
	 * Throws an Error with language tip 18 when there is no install location; otherwise the term
	 * is passed along to installReadOnlyDisk and is not completed here.
	 */
	private void prepareReadOnlyDisk(final SG2DAppIniter.InitTerm term) {
		String readOnlyDiskPath = mRespackManager
				.getReadOnlyDiskInstallLocation();
		if (readOnlyDiskPath == null) {
			throw new Error(LanguageTips.getLanguageTips(18));
		}

		mRespackManager.installReadOnlyDisk(readOnlyDiskPath, term);

	}

	/**
	 * Depends on mPermissionList having been filled by getImeiPermissions.
	 */
	private void requestPermissions(){
		String[] permisions = new String[mPermissionList.size()];
		mPermissionList.toArray(permisions);
		ActivityCompat.requestPermissions(singleton,permisions,QYSG_REQUIRED_PERMISSION_CODE);
	}
	@TargetApi(23)
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		if (requestCode == QYSG_REQUIRED_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			seTextraInfo();
		}
		else if (requestCode == QYSG_REQUIRED_PERMISSION_CODE)
		{
			AlertHandlerUtil.showAlertDialog(this, getString(R.string.qysg_per_required_title2), getString(R.string.qysg_per_required_msg2),
					getString(R.string.qysg_setting), getString(R.string.qysg_cancel), new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
						}
					}, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {}
					});
		}
		for (int ix = 0; ix < mRequestPermissionsHandlers.size(); ++ix)
		{
			try
			{
				mRequestPermissionsHandlers.get(ix).onRequestPermissionResult(requestCode,permissions,grantResults);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Queues the read-only disk install before the superclass initializers and the update step
	 * after them, so updates start only once the earlier terms have run.
	 */
	@Override
	protected void setupInitializer(SG2DAppIniter initer)
	{
		initer.addInitializer(new SG2DAppIniter.InitTerm() {

			@Override
			public void run() {
				prepareReadOnlyDisk(this);
			}
		});

		super.setupInitializer(initer);
		initer.addInitializer(new SG2DAppIniter.InitTerm() {

			@Override
			public void run() {
				// complete() is called right after start() returns, and also when updates are
				// disabled, so this step never blocks the chain.
				if (updateEnabled) {
					mUpdater.start();
				}
				this.complete();
			}
		});
	}

	/**
	 * The dialog has only a positive button, and pressing it terminates the process.
	 */
	private void showErrorAndDown(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(LanguageTips.getLanguageTips(8),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								System.exit(0);
							}
						}).show();
	}

	@Override
	public void reportError(String title, String message) {
		showErrorAndDown(title, message);
	}

	public static native void applicationSetParam(String key, String value);
	public static native boolean applicationDoCustomExit(String url);
	/**
	 * Loads the native library when the class initialises, before any of the native methods above
	 * can be called.
	 */
	static
	{
		System.loadLibrary("sgzClient");
	}
}
