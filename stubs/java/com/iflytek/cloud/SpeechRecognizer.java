// Stand-in for the iFlytek speech SDK's SpeechRecognizer (com.iflytek.cloud, not available here): runs listening
// sessions fed by writeAudio and answers like a cloud service that heard no words; callbacks come on the calling thread.
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
	// ErrorCode values of the real SDK.
	private static final int SUCCESS = 0;
	private static final int ERROR_ENGINE_CALL_FAIL = 21004;
	private static final int ERROR_ENGINE_BUSY = 21005;

	private static final String TAG = "SpeechRecognizer";
	private static final String EMPTY_RESULT = "{\"sn\":1,\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[]}";
	private static SpeechRecognizer sRecognizer;

	private final Map<String, String> mParameters = new HashMap<String, String>();
	private RecognizerListener mListener;
	private int mAudioLength;

	private SpeechRecognizer() {
	}

	// As with the real SDK, null until SpeechUtility.createUtility has been called; one recognizer per process.
	public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		if (sRecognizer == null && SpeechUtility.getUtility() != null) {
			sRecognizer = new SpeechRecognizer();
			listener.onInit(SUCCESS);
		}
		return sRecognizer;
	}

	public synchronized boolean setParameter(String key, String value) {
		mParameters.put(key, value);
		return true;
	}

	public int startListening(RecognizerListener listener) {
		synchronized (this) {
			if (mListener != null) {
				return ERROR_ENGINE_BUSY;
			}
			mListener = listener;
			mAudioLength = 0;
		}
		listener.onBeginOfSpeech();
		return SUCCESS;
	}

	// Audio comes only from writeAudio when the "audio_source" parameter is "-1"; otherwise the real SDK records it.
	public synchronized int writeAudio(byte[] buffer, int offset, int length) {
		if (mListener == null || !"-1".equals(mParameters.get("audio_source"))) {
			return ERROR_ENGINE_CALL_FAIL;
		}
		// Only the length is counted; the bytes are never looked at.
		mAudioLength += length;
		return SUCCESS;
	}

	public synchronized boolean isListening() {
		return mListener != null;
	}

	// Ends the session without an answer, as the real SDK does.
	public synchronized void cancel() {
		mListener = null;
	}

	public void stopListening() {
		RecognizerListener listener;
		synchronized (this) {
			listener = mListener;
			mListener = null;
			if (listener == null) {
				return;
			}
			Log.d(TAG, "session ended after " + mAudioLength + " bytes of audio, no words recognized");
		}
		listener.onEndOfSpeech();
		listener.onResult(new RecognizerResult(EMPTY_RESULT), true);
	}
}
