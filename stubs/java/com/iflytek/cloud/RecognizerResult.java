// Stand-in for the iFlytek speech SDK's RecognizerResult (com.iflytek.cloud, not available here):
// one piece of a recognition result, as the iFlytek result JSON text.
package com.iflytek.cloud;

public class RecognizerResult {
	private final String mResultString;

	public RecognizerResult(String resultString) {
		mResultString = resultString;
	}

	public String getResultString() {
		return mResultString;
	}
}
