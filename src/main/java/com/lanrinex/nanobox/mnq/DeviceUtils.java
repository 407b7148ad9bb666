/*
 * Static helpers that gather the device facts CheckMnqTask sends and scores. Build properties come
 * through CommandUtil's reflective getProperty, shell output through CommandUtil.exec, sensors and
 * features from system services, and the two identifiers through the Stack class. String getters
 * turn null or empty into "", and the property getters also lower-case their value, so callers can
 * use contains() without null checks. Yes/no facts come back as 1 or 0, ready to be sent as
 * request parameters.
 */
package com.lanrinex.nanobox.mnq;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.Stack;

import java.util.List;

public class DeviceUtils {

	/**
	 * API版本号
	 */
	public static int getAndroidApiLevel() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * 获取ANDROIDID
	 */
	public static String getAndroidID(Context context) {
		String ANDROID_ID = "";
		// Whatever the lookup returns, null or empty becomes "".
		ANDROID_ID = Stack.secureGetString(context.getContentResolver(), "android_id");
		return TextUtils.isEmpty(ANDROID_ID) ? "" : ANDROID_ID;
	}

	/**
	 * 获取当前系统版本
	 */
	public static String getAndroidSysVer() {
		String androidSysVer = android.os.Build.VERSION.RELEASE;
		return TextUtils.isEmpty(androidSysVer) ? "" : androidSysVer;
	}

	/**
	 * 基带版本
	 */
	public static String getBaseBand() {
		String bd = null;
		bd = getProperty("gsm.version.baseband");
		// Lower-cased so the lowercase patterns in CheckMnqTask match however the property is
		// cased.
		bd = TextUtils.isEmpty(bd) ? "" : bd.toLowerCase();
		return bd;
	}

	/**
	 * 主板名称
	 * */
	public static String getBoard() {
		String board = getProperty("ro.product.board");
		board = TextUtils.isEmpty(board) ? "" : board.toLowerCase();
		return board;
	}

	/**
	 * 用户版本
	 */
	public static String getFlavor() {
		String uv = getProperty("ro.build.flavor");
		uv = TextUtils.isEmpty(uv) ? "" : uv.toLowerCase();
		return uv;
	}

	/**
	 * 硬件简称
	 */
	public static String getHardware() {
		String hw = getProperty("ro.hardware");
		hw = TextUtils.isEmpty(hw) ? "" : hw.toLowerCase();
		return hw;
	}

	/**
	 * IMEI 唯一标识
	 * */
	public static String getIMEI(Context context) {
		String IMEI = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception from the lookup is printed and yields "".
			IMEI = Stack.getDeviceId(tm);
		} catch (Exception e) {
			e.printStackTrace();
			IMEI = "";
		}
		IMEI = TextUtils.isEmpty(IMEI) ? "" : IMEI;
		return IMEI;
	}

	/**
	 * 制造商名称
	 * */
	public static String getManufacturer() {
		String ma = getProperty("ro.product.manufacturer");
		ma = TextUtils.isEmpty(ma) ? "" : ma.toLowerCase();
		return ma;
	}

	/**
	 * 设备的型号名称
	 * */
	public static String getModel() {
		String model = getProperty("ro.product.model");
		model = TextUtils.isEmpty(model) ? "" : model.toLowerCase();
		return model;
	}

	/**
	 * 主板平台
	 * */
	public static String getPlatform() {
		String platform = getProperty("ro.board.platform");
		platform = TextUtils.isEmpty(platform) ? "" : platform.toLowerCase();
		return platform;
	}

	/**
	 * 
	 * 进程信息
	 */
	public static String getProGroupInfo() {
		String info = null;
		// Reads the calling process's own cgroup file; newlines become spaces so the text fits one
		// request parameter, and a failed exec (null) becomes "".
		info = CommandUtil.getSingleInstance().exec("cat /proc/self/cgroup");
		if (!TextUtils.isEmpty(info)) {
			info = info.replace("\n", " ");
		}
		info = TextUtils.isEmpty(info) ? "" : info;
		return info;
	}

	/**
	 * 获取属性
	 * */
	public static String getProperty(String property) {
		return CommandUtil.getSingleInstance().getProperty(property);
	}

	/**
	 * 获取传感器信息
	 * */
	public static String getSensorInfo(Context context) {
		StringBuilder sensorStr = new StringBuilder();
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Names are joined with ", ", including after the last one; a device with no sensors gives
		// "".
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
		for (Sensor sensor : sensorList) {
			sensorStr.append(sensor.getName());
			sensorStr.append(", ");
		}
		return sensorStr.toString();
	}

	/**
	 * 传感器的个数
	 * */
	public static int getSensorNum(Context context) {
		// Same TYPE_ALL list as getSensorInfo, so the count matches the number of names there.
		List<Sensor> list = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ALL);
		return list.size();
	}

	public static int getUserAppNum() {
		int userNum = 0;
		String packageInfos = CommandUtil.getSingleInstance().exec("pm list package -3");
		if (!TextUtils.isEmpty(packageInfos)) {
			// Example: output "package:a\npackage:b\n" splits into "", "a\n", "b\n", giving 2; a
			// failed or empty command leaves 0.
			String[] packageArr = packageInfos.split("package:");
			userNum = packageArr.length - 1; // 列表以"package:"开头, 第一段为空
		}
		return userNum;
	}

	/**
	 * 是否有光线传感器
	 */
	public static int hasLightSensor(Context context) {
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor returns null when there is no light sensor, which maps to 0.
		Sensor lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
		return lightSensor == null ? 0 : 1;
	}

	/**
	 * 是否支持蓝牙
	 * */
	@SuppressLint("InlinedApi")
	public static int supportBluetooth(Context context) {
		// Answers from the package manager's declared system features, as 1 or 0.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) ? 1 : 0;
	}

	/**
	 * 是否有摄像头
	 * */
	public static int supportCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ? 1 : 0;
	}

	/**
	 * 是否有闪光灯
	 * */
	public static int supportCameraFlash(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) ? 1 : 0;
	}
}
