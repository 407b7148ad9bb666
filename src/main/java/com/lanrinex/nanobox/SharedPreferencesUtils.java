package com.lanrinex.nanobox;

/**
 * 本地保存
 * 
 */
public class SharedPreferencesUtils {

	/**
	 * sp的文件名称
	 */
	private static final String prefName = "NaNoSdkSharedPreferencesUtils";

	public static String getData(String paramString) {
		String str = null;
		try {
			str = NaNoSDK.getInstance().getActivity()
					.getSharedPreferences("NaNoSdkSharedPreferencesUtils", 0)
					.getString(paramString, "");
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return str;
	}

	public static boolean putData(String paramString1, String paramString2) {
		boolean bool = true;
		try {
			NaNoSDK.getInstance().getActivity()
					.getSharedPreferences("NaNoSdkSharedPreferencesUtils", 0)
					.edit().putString(paramString1, paramString2).commit();
		} catch (Exception localException) {
			bool = false;
		}
		return bool;
	}

}
