// Stand-in for the iFlytek speech SDK's InitListener (com.iflytek.cloud, not available here):
// told by SpeechRecognizer.createRecognizer whether the engine is ready (0 = success).
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
