// Stand-in for the iFlytek speech SDK's SpeechUtility (com.iflytek.cloud, not available here):
// the SDK set-up that must exist before a SpeechRecognizer can be created.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	private static SpeechUtility sUtility;

	private SpeechUtility() {
	}

	// params is the SDK's "key=value,..." set-up string (appid etc.); there is no cloud to log in to here.
	public static synchronized SpeechUtility createUtility(Context context, String params) {
		if (sUtility == null) {
			sUtility = new SpeechUtility();
		}
		return sUtility;
	}

	public static synchronized SpeechUtility getUtility() {
		return sUtility;
	}
}
