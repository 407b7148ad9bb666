/*
 * Static bridge between native code and a single lazily created SteamSpeech: integer codes from
 * native pick stop or cancel, while results return to native through SendMessage2CPP with the J2C
 * codes.
 */
package com.lanrinex.sgzclient.Misc;

import android.util.Log;

public class GameMisc {

	public static final int C2J_SPEECH_START	 	= 101;
	public static final int C2J_SPEECH_STOP	 		= 102;
	public static final int C2J_SPEECH_CANCEL	 	= 103;
	
	public static final int J2C_SPEECH_COMPLETE 	= 201;
	public static final int J2C_SPEECH_ERROR	 	= 202;
	
	private static final String TAG = "SteamSpeech";
	private static SteamSpeech m_SS;
	
	
	/**
	 * Creates and configures the shared instance once; any later call returns at once.
	 */
	public static void Init()
	{
		if(m_SS!=null)
			return;
		
		m_SS = new SteamSpeech();
		
		m_SS.Init();
	}
	
	public static void SpeechOperation(int type)
	{
		Log.d(TAG,"操作类型是"+type);
		if(m_SS==null)
			Init();

		
		switch (type) {
		case C2J_SPEECH_STOP:
			Log.d(TAG,"m_SS.StopListen");
			m_SS.StopListen();
			break;
		case C2J_SPEECH_CANCEL:
			Log.d(TAG,"m_SS.CancelListen");
			m_SS.CancelListen();
			break;
		default:
			break;
		}
	}
	/**
	 * Starting recognition goes through this overload, since the int overload's switch handles
	 * only stop and cancel; m_SS must already exist, because this path does not call Init.
	 */
	public static void SpeechOperation(byte[] data)
	{
		Log.d(TAG,"m_SS.StartListen");
		m_SS.StartListen(data);
	}

	
	public static native void SendMessage2CPP(int msg,String value);

}
