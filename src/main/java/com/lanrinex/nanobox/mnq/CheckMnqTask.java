/*
 * Background task that decides whether the device is an emulator. doInBackground collects build
 * properties, sensor and feature flags, installed-app counts and identifiers into a request map
 * and scores them locally. It contacts the remote check service only when that score points to an
 * emulator, or on every run below the configured API level. The shared CheckResult starts as
 * not-emulator and is filled either locally or from the server reply. onPreExecute shows a
 * progress dialog; onPostExecute hides it and hands the result to the listener.
 */
package com.lanrinex.nanobox.mnq;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanrinex.nanobox.NaNoSDK;
import com.lanrinex.nanobox.utils.ProgressUtil;
import com.lanrinex.nanobox.utils.me.AppUtil;
import com.lanrinex.nanobox.utils.me.ManifestUtil;
import com.lanrinex.nanobox.verify.NaNoProxy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CheckMnqTask extends AsyncTask<Void, Void, Void>{
	
	private Context 								mContext;
	
	private Dialog									mTipDialog;
	
	private DCheckListener 							mCheckListener;
	
	/**
	 * Single result object written in doInBackground and read in onPostExecute; AsyncTask runs
	 * those two steps in that order.
	 */
	private CheckResult								mCheckResult;
	
	/**
	 * Default endpoint, used unless the nano.checkMnqUrl system property overrides it.
	 */
	private static final String 					URL_CHECK_MNQ = "https://cksys.example/api/check_dev";

	public CheckMnqTask(Context context, DCheckListener listener) {
		mContext = context;
		mCheckResult = new CheckResult();
		mCheckListener = listener;
	}

	private void checkOnLine(Map<String , String> params){
		// The signature is computed before "sign" is added, so it covers every other parameter;
		// anything put into the map after this call would be unsigned.
		String mnqSign = NaNoProxy.signParams(params, NaNoSDK.getInstance().getAppClientSecret());
		params.put("sign", mnqSign);
		String url = System.getProperty("nano.checkMnqUrl", URL_CHECK_MNQ);
		String responseString = HttpUtils.httpPost(url, params);
		try {
			// Any failure, including a null or non-JSON response or a missing data object, ends in
			// the catch and counts as not an emulator.
			JSONObject responseObj = new JSONObject(responseString);
			boolean success = responseObj.optBoolean("success");
			if(success){
				JSONObject data = responseObj.optJSONObject("data");
				boolean needVerify = data.optBoolean("need_verify");
				boolean isEmulator = data.optBoolean("is_emulator");
				int ruleCode = data.optInt("rule_code");
				int did = data.optInt("d_id");
				String tips = data.optString("tips");
				// Only need_verify together with is_emulator marks an emulator and copies rule
				// code, log id and tips; every other reply leaves isMnq false.
				if(needVerify){
					if(isEmulator){
						mCheckResult.setMnq(true);
						mCheckResult.setRuleCode(ruleCode);
						mCheckResult.setDid(did);
						mCheckResult.setTips(tips);
					}else{
						mCheckResult.setMnq(false);
					}
				}else{
					mCheckResult.setMnq(false);
				}
			}else{
				mCheckResult.setMnq(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mCheckResult.setMnq(false); //防止意外
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Every string getter returns lowercase text or "", never null, so the contains() checks
		// below need no null guards.
		String HW = DeviceUtils.getHardware();
		String FL = DeviceUtils.getFlavor();
		String MD = DeviceUtils.getModel();
		String MF = DeviceUtils.getManufacturer();
		String BD = DeviceUtils.getBoard();
		String PO = DeviceUtils.getPlatform();
		String BB = DeviceUtils.getBaseBand();
		int UAN = DeviceUtils.getUserAppNum();
		int SEN = DeviceUtils.getSensorNum(mContext);
		String SEI = DeviceUtils.getSensorInfo(mContext);
		int SUC = DeviceUtils.supportCamera(mContext);
		int SUCF = DeviceUtils.supportCameraFlash(mContext);
		int SB = DeviceUtils.supportBluetooth(mContext);
		int HLS = DeviceUtils.hasLightSensor(mContext);
		String PGI = DeviceUtils.getProGroupInfo();
		String VUI_AID = DeviceUtils.getAndroidID(mContext);
		String VUI_IMEI = DeviceUtils.getIMEI(mContext);
		String android_sys_ver = DeviceUtils.getAndroidSysVer();
		int android_api_level = DeviceUtils.getAndroidApiLevel();
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("version", "1.6");
		requestParams.put("app_id", NaNoSDK.getInstance().getAppId());
		requestParams.put("platform_mark", NaNoSDK.getInstance().getPlatformMark());
		requestParams.put("pkg_mark", NaNoSDK.getInstance().getPkgMark());
		requestParams.put("hardware", HW);
		requestParams.put("flavor", FL);
		requestParams.put("model", MD);
		requestParams.put("manufacturer", MF);
		requestParams.put("board", BD);
		requestParams.put("platform", PO);
		requestParams.put("base_band", BB);
		requestParams.put("sensor_info", SEI);
		requestParams.put("sensor_num", SEN + "");
		requestParams.put("user_app_num", UAN + "");
		requestParams.put("support_camera", SUC + "");
		requestParams.put("support_camera_flash", SUCF + "");
		requestParams.put("support_bluetooth", SB + "");
		requestParams.put("has_light_sensor", HLS + "");
		requestParams.put("pro_group_info", PGI);
		requestParams.put("android_sys_ver", android_sys_ver);
		requestParams.put("android_api_level", android_api_level + "");
		requestParams.put("android_id", VUI_AID);
		requestParams.put("imei", VUI_IMEI);
		// Counts how many of these packages are installed; xiaoyao_app_count is sent only when the
		// count is at least one.
		String[] pks = new String[]{"com.microvirt.guide",
				 	"com.microvirt.market",
			    	"com.microvirt.download",
			    	"com.microvirt.launcher2"};
		int instlalledPKNum = 0;
		for(String pk : pks){
			boolean result = AppUtil.isAppInstalled(mContext, pk);
			if(result){
				instlalledPKNum++;
			}
		}
		if(instlalledPKNum > 0){
			requestParams.put("xiaoyao_app_count", instlalledPKNum + "");
		}
		// The has_* flags are only ever sent as "0" when the app is absent; when it is installed
		// the key is left out.
		if(!AppUtil.isAppInstalled(mContext, "com.tencent.mm")){
			requestParams.put("has_wechat", "0");
		}
		if(!AppUtil.isAppInstalled(mContext, "com.eg.android.AlipayGphone")){
			requestParams.put("has_alipay", "0");
		}
		if(!AppUtil.isAppInstalled(mContext, "com.tencent.mobileqq")){
			requestParams.put("has_qq", "0");
		}
		requestParams.put("sign_type", "MD5");
		
		// Threshold read from manifest meta-data, default 28 and raised to at least 28. Example: a
		// value of 26 becomes 28, so a device on API 27 takes the else branch.
		int mnq_api_level = ManifestUtil.getInt(mContext, "nano_mnq_api_level", 28);
		if(mnq_api_level < 28) mnq_api_level = 28;
		if(android_api_level >= mnq_api_level){
			// At or above the threshold, a known emulator string sets isMnq, while each empty
			// property or missing hardware feature adds to suspectCount.
			int suspectCount = 0;
			boolean isMnq = false;
			
			if ("ttvm".equals(HW) 
					|| "nox".equals(HW) 
					|| "cancro".equals(HW) 
					|| "intel".equals(HW) 
					|| "vbox".equals(HW) 
					|| "vbox86".equals(HW)
					|| "android_x86".equals(HW)) {
				isMnq = true;
			} else {
				if (TextUtils.isEmpty(HW)) {
					suspectCount++;
				}
			}

			if (FL.contains("vbox")
					|| FL.contains("sdk_gphone")) {
				isMnq = true;
			} else {
				if (TextUtils.isEmpty(FL)) {
					suspectCount++;
				}
			}

			if (MD.contains("google_sdk")
					|| MD.contains("emulator")
					|| MD.contains("android sdk built for x86")) {
				isMnq = true;
			} else {
				if (TextUtils.isEmpty(MD)) {
					suspectCount++;
				}
			}

			if (MF.contains("genymotion")
					|| MF.contains("netease")) {
				isMnq = true;
			} else {
				if (TextUtils.isEmpty(MF)) {
					suspectCount++;
				}
			}

			if (BD.contains("android")
					|| BD.contains("goldfish")) {
				isMnq = true;
			} else {
				if (TextUtils.isEmpty(BD)) {
					suspectCount++;
				}
			}

			if (PO.contains("android")) {
				isMnq = true;
			} else {
				if (TextUtils.isEmpty(PO)) {
					suspectCount++;
				}
			}

			if (BB.contains("1.0.0.0")) {
				isMnq = true;
			} else {
				if (TextUtils.isEmpty(BB)) {
					// An empty baseband counts twice.
					suspectCount++;
					suspectCount++;
				}
			}

			// Seven or fewer sensors, five or fewer third-party apps, each missing camera, flash,
			// Bluetooth or light sensor, and empty cgroup info each add one point.
			if (SEN <= 7) {
				suspectCount++;
			}

			if (UAN <= 5) {
				suspectCount++;
			}

			if (SUC == 0) {
				suspectCount++;
			}

			if (SUCF == 0) {
				suspectCount++;
			}

			if (SB == 0) {
				suspectCount++;
			}

			if (HLS == 0) {
				suspectCount++;
			}

			if (TextUtils.isEmpty(PGI)) {
				suspectCount++;
			}
			// Example: no emulator string, 4 sensors, 3 user apps and no flash score 3, which is
			// not above 3, so the task ends locally as not an emulator with no network call.
			if(isMnq || suspectCount > 3){
				
			}else{
				mCheckResult.setMnq(false);
				return null;
			}
			// The local score goes into the request before checkOnLine signs it.
			requestParams.put("suspect_count", suspectCount + "");
			checkOnLine(requestParams);
		}else{
			// Below the threshold the string matches are skipped and the same points are counted,
			// but the server is asked whatever the score.
			int suspectCount = 0;
			if (TextUtils.isEmpty(HW)) {
				suspectCount++;
			}
			if (TextUtils.isEmpty(FL)) {
				suspectCount++;
			}
			if (TextUtils.isEmpty(MD)) {
				suspectCount++;
			}
			if (TextUtils.isEmpty(MF)) {
				suspectCount++;
			}
			if (TextUtils.isEmpty(BD)) {
				suspectCount++;
			}
			if (TextUtils.isEmpty(PO)) {
				suspectCount++;
			}
			if (TextUtils.isEmpty(BB)) {
				suspectCount++;
				suspectCount++;
			}
			if (SEN <= 7) {
				suspectCount++;
			}
			if (UAN <= 5) {
				suspectCount++;
			}
			if (SUC == 0) {
				suspectCount++;
			}
			if (SUCF == 0) {
				suspectCount++;
			}
			if (SB == 0) {
				suspectCount++;
			}
			if (HLS == 0) {
				suspectCount++;
			}
			if (TextUtils.isEmpty(PGI)) {
				suspectCount++;
			}
			requestParams.put("suspect_count", suspectCount + "");
			checkOnLine(requestParams);
			
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the main thread; the dialog is hidden before the listener sees the result, and
		// with a null listener the result is dropped.
		ProgressUtil.hideProgressTip(mTipDialog);
		if(mCheckListener != null){
			mCheckListener.onCheckFinish(mCheckResult);
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Shown with an empty message before the background work starts.
		mTipDialog = ProgressUtil.showProgressTip(mContext, "");
	}
	
}
