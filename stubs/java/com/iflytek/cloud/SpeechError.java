// Stand-in for the iFlytek speech SDK's SpeechError (com.iflytek.cloud, not available here):
// the error type of RecognizerListener.onError; this stand-in never fails a session, so it has no members.
package com.iflytek.cloud;

public class SpeechError extends Exception {
}
