/*
 * Stores and reads string values in one private SharedPreferences file, reached through the
 * Activity held by NaNoSDK, so both methods depend on that Activity being available.
 */
package com.lanrinex.nanobox;

import android.content.Context;

/**
 * 本地保存
 * 
 */
public class SharedPreferencesUtils {

	/**
	 * sp的文件名称
	 */
	private static final String prefName = "NaNoSdkSharedPreferencesUtils";

	public static String getData(String key) {
		String value = null;
		try {
			// Returns "" for a missing key, but null if reaching the preferences throws, for
			// example when no Activity is set.
			value = NaNoSDK.getInstance().getActivity()
					.getSharedPreferences(prefName, Context.MODE_PRIVATE)
					.getString(key, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public static boolean putData(String key, String value) {
		boolean saved = true;
		try {
			// commit() writes synchronously and its boolean result is ignored, so a true return
			// only means no exception was thrown.
			NaNoSDK.getInstance().getActivity()
					.getSharedPreferences(prefName, Context.MODE_PRIVATE)
					.edit().putString(key, value).commit();
		} catch (Exception e) {
			saved = false;
		}
		return saved;
	}

}
