/*
 * Runs one-shot speech recognition over a PCM buffer handed over by the game and reports the text
 * or a failure back to native code through GameMisc. Init configures the recognizer, and
 * StartListen then feeds the buffer to it from a worker thread, chunk by chunk, before it stops
 * listening. The RecognizerListener callbacks gather partial text into m_FinalString and send it
 * once the last result arrives. A cancel that arrives while no session is listening is remembered
 * in m_bCancel and consumed by the next StartListen.
 */
package com.lanrinex.sgzclient.Misc;

import android.os.Bundle;
import android.util.Log;

import com.lanrinex.sgzclient.MainActivity;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SteamSpeech {
	
	private static final String TAG = "SteamSpeech";
	private SpeechRecognizer m_SR = null;
	
	/**
	 * Set by CancelListen when nothing is listening; the next StartListen clears it and reports an
	 * error instead of starting.
	 */
	private boolean m_bCancel = false;
	/**
	 * Text gathered over the onResult calls of the current session; it is cleared at StartListen
	 * and again at onBeginOfSpeech.
	 */
	private String  m_FinalString = "";
	
	public void Init()
	{
		// Every other method uses m_SR, so Init must run first, and MainActivity.singleton must
		// already be set.
		SpeechUtility.createUtility(MainActivity.singleton.getApplication(), "appid=YOUR_APP_ID,force_login=true");
		m_SR =SpeechRecognizer.createRecognizer(MainActivity.singleton, mInitListener);
		
		m_SR.setParameter("domain","iat");

		m_SR.setParameter("language", "zh_cn");

		m_SR.setParameter("text_encoding", "utf-8");

		// An audio source of -1 goes with the writeAudio calls in StartListen, which supply the
		// audio.
		m_SR.setParameter("audio_source", "-1");

		m_SR.setParameter("sample_rate", "8000");
		
		m_SR.setParameter("asr_ptt", "0");
	}
	
	public void StartListen(final byte[] data)
	{
		// A pending cancel uses up this start: the flag is cleared and native code gets an error
		// instead of a result.
		if(m_bCancel)
		{
			m_bCancel = false;
			GameMisc.SendMessage2CPP(GameMisc.J2C_SPEECH_ERROR, "");
			return;
		}
		
		m_FinalString = "";
		
		// Runs off the caller's thread because the feed loop sleeps 40 ms per chunk; for example,
		// 6400 bytes make five chunks and about 200 ms of sleeping.
		new Thread(new Runnable(){
		    @Override
		    public void run() {
		    	Log.d(TAG,"StartListen ");
		    	
				// A nonzero code means no session began, so an error is sent and no audio is
				// written.
				int ret = m_SR.startListening(m_Listener);
				if(ret != 0)
				{
					Log.d(TAG,"开始听写失败!!!"+ ret);
					GameMisc.SendMessage2CPP(GameMisc.J2C_SPEECH_ERROR, "");
					return;
				}
				
				 ArrayList<byte[]> list = splitBuffer(data, data.length, 1280);
				for (int i = 0; i < list.size(); i++) {
					try {
						m_SR.writeAudio(list.get(i),0,list.get(i).length);
						Thread.sleep(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// Ends the input; the final text then arrives through m_Listener as onResult with
				// isLast true, or as onError.
				m_SR.stopListening();
				
				Log.d(TAG,"结束听写");
		    }
		}).start();
		
	}
	
	public void StopListen()
	{
		
	}
	
	/**
	 * An active session is cancelled and reported as an error at once; otherwise the cancel is
	 * deferred through m_bCancel.
	 */
	public void CancelListen()
	{
		if(m_SR.isListening())
		{
			m_SR.cancel();
			GameMisc.SendMessage2CPP(GameMisc.J2C_SPEECH_ERROR, "");
		}
		else
			m_bCancel = true;
	}
	
	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			Log.d(TAG,"SpeechRecognizer init() code = " + code);
			if (code != 0) 
			{
				Log.d(TAG,"初始化失败，错误码："+code);
			}	
		}
	};
	
	private RecognizerListener m_Listener = new RecognizerListener(){

		@Override
		public void onBeginOfSpeech() {
			m_FinalString = "";
			Log.d(TAG,"开始说话");   
		}

		@Override
		public void onEndOfSpeech() {
			Log.d(TAG,"结束说话"); 
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			Log.d(TAG,"音量大小变化");   
		}
		// Each partial result is appended, and only the call with isLast true sends the whole
		// string, so native code gets one completion message per session.
		@Override
		public void onResult(RecognizerResult result, boolean isLast) {

			String text = parseIatResult(result.getResultString());
			Log.d(TAG,"RecognizerResult " + result.getResultString());

			Log.d(TAG,"RecognizerResult message" + text);
			
			m_FinalString += text;
			
			if(isLast)
				GameMisc.SendMessage2CPP(GameMisc.J2C_SPEECH_COMPLETE, m_FinalString);
		}

		@Override
		public void onError(SpeechError error) {
			Log.d(TAG,"SpeechError ");
			
			// Failures carry an empty string, the same as a cancel, so native code cannot tell the
			// two apart by value.
			GameMisc.SendMessage2CPP(GameMisc.J2C_SPEECH_ERROR, "");
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2,Bundle obj) {
			Log.d(TAG,"事件发生  "+eventType);
			
			Log.d(TAG,"事件发生参数1 " + arg1);
			Log.d(TAG,"事件发生参数2 " + arg2);
			Log.d(TAG,"事件发生参数2 " + arg2);
		} 

	};
	
	/**
	 * For each entry of the ws array, takes the w field of the first cw candidate and joins them;
	 * for example, {"ws":[{"cw":[{"w":"a"}]},{"cw":[{"w":"b"}]}]} yields "ab". On any parse
	 * exception it prints the trace and returns the words gathered so far, which may be empty.
	 */
	public  static String parseIatResult(String json) {
		StringBuffer ret = new StringBuffer();
		try {
			JSONTokener tokener = new JSONTokener(json);
			JSONObject joResult = new JSONObject(tokener);

			JSONArray words = joResult.getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
			    // 转写结果词，默认使用第一个结果
			    JSONArray items = words.getJSONObject(i).getJSONArray("cw");
			    JSONObject obj = items.getJSONObject(0);
			    ret.append(obj.getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}
	
	/**
	 * Copies the first length bytes into chunks of spsize bytes, with the last chunk holding the
	 * remainder; for example, length 3000 with spsize 1280 gives chunks of 1280, 1280 and 440. A
	 * nonpositive size, a null buffer or a length beyond the buffer yields an empty list.
	 */
	public ArrayList<byte[]> splitBuffer(byte[] buffer, int length, int spsize) {
		ArrayList<byte[]> array = new ArrayList<byte[]>();
		if (spsize <= 0 || length <= 0 || buffer == null
				|| buffer.length < length)
			return array;
		int size = 0;
		while (size < length) {
			int left = length - size;
			if (spsize < left) {
				byte[] sdata = new byte[spsize];
				System.arraycopy(buffer, size, sdata, 0, spsize);
				array.add(sdata);
				size += spsize;
			} else {
				byte[] sdata = new byte[left];
				System.arraycopy(buffer, size, sdata, 0, left);
				array.add(sdata);
				size += left;
			}
		}
		return array;
	}	
	
	/**
	 * Returns an array sized by the stream's available count, or null when the file cannot be
	 * opened; the stream is closed in the finally block whenever it was opened.
	 */
	public static byte[] readPCMFile(String fileName) {
		byte[] bt = null;
		File file = new File(fileName);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			int size = in.available();
			bt = new byte[size];
			in.read(bt);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return bt;
	}
}
