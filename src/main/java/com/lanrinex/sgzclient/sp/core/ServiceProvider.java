/*
 * Base class for the game's platform bridge: handleGameMessage takes numbered CM_ commands with
 * string data, and results go back to the game through the native sendGameMessage under JM_ ids.
 * Commands are decoded on the UI thread and dispatched to overridable hooks, many of them empty
 * here, while subclasses must supply login, logout, showUserCenter, showGameBBS, recharge and
 * uninitialize. initialize must run first, because nearly every method uses the Activity it
 * stores. Shared helpers handle JPush tags, alias, local notifications and registration id,
 * network and screen reports, URL opening and MD5 hashing.
 */
package com.lanrinex.sgzclient.sp.core;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.data.JPushLocalNotification;

import com.Stack;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public abstract class ServiceProvider 
{
	/**
	 * Static, so it is shared by every instance; genUUID cycles it through 0 to 9.
	 */
	static private int series = 0;
	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes; each byte is masked to 0-255
	 * and padded to two digits, so 0x0a becomes "0a" rather than "a".
	 */
	static public String getMD5(String val)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte bytes[] = md5.digest(val.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder(bytes.length * 2);
			for (byte b : bytes)
			{
				int i = b & 0xff;
	            if (i < 0x10)
	                builder.append("0");
	            builder.append(Integer.toHexString(i));
			}
			return builder.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			// Checked exceptions are rethrown unchecked, since every Java platform must provide
			// MD5 and UTF-8.
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}
	/**
	 * Command ids coming in from the game, decoded by handleGameMessage; 3101-3104 share values
	 * with JM_ ids but travel the other way, so they never meet in one switch.
	 */
	static public final int CM_LOGIN = 2001;
	static public final int CM_LOGOUT = 2002;
	static public final int CM_ENTER_USER_CENTER = 2003;
	static public final int CM_ENTER_GAME_BBS = 2004;
	static public final int CM_RECHARGE = 2005;
	static public final int CM_DO_CUSTOM_EXIT = 2006;
	static public final int CM_USER_ENTER_GAME = 2007;
	static public final int CM_USER_CREATE_CHAR = 2008;
	static public final int CM_LOGIN_BY_ACCOUNT_TYPE = 2009;
	static public final int CM_CHAR_LEVEL_CHANGE = 2011;
	static public final int CM_CHAR_VIP_LEVEL_CHANGE = 2013;
	static public final int CM_REQ_JPUSH_REG_ID = 3101;
	static public final int CM_SET_PUSH = 3102;
	static public final int CM_SET_LOCAL_NOTIFICATION = 3103;
	static public final int CM_SET_NOT_RECHARGE_FLAG = 3104;
	static public final int CM_SET_TOTAL_RECHARGE_GOLD = 4101;
	static public final int CM_SET_EFFECT_POINT = 2105;
	static public final int CM_CHAR_LEVEL_UP = 2103;
	static public final int CM_OPEN_URL = 2104;
	
	
	/**
	 * Ids of messages sent to the game through sendGameMessage.
	 */
	static public final int JM_LOGIN = 1001;
	static public final int JM_LOGOUT = 1002;
	static public final int JM_RECHARGE_RESULT = 1003;
	static public final int JM_SET_CUSTOM_EXIT = 1004;
	static public final int JM_ADD_RECHARGE_RECORD = 1110;
	static public final int JM_CHANNEL = 1112;
	static public final int JM_NETINFO = 1113;
	static public final int JM_RESULTION = 1114;
	static public final int JM_ENABLESOUND = 1115;
	static public final int JM_ACTION_REGISTRATION = 3101;
	static public final int JM_ACTION_MESSAGE_RECEIVED = 3102;
	static public final int JM_ACTION_NOTIFICATION_RECEIVED = 3103;
	static public final int JM_ACTION_NOTIFICATION_OPENED = 3104;
	static public final int JM_ACTION_RICHPUSH_CALLBACK = 3105;
	static public final int JM_ACTION_CONNECTION_CHANGE = 3106;
	

	//这里是账号类型的
	static public class EAccountType
	{
		static public final int eat_gamecenter = 1;
		static public final int eat_google = 2;
		static public final int eat_facebook = 3;
		static public final int eat_qq = 4;
		static public final int eat_weixin = 5;
	}
	
	/**
	 * Single native entry into the game: the provider, a message id and one string payload, so
	 * numbers always travel as text.
	 */
	static public native void sendGameMessage(ServiceProvider sp, int what, String data);
	
	/**
	 * Returns the random UUID's 32 hex digits without dashes plus one counter digit, 33 characters
	 * in all: the first call ends in "0", the tenth in "9", the eleventh in "0" again.
	 */
	public String genUUID()
	{
		UUID uuid = UUID.randomUUID();
		String str = uuid.toString();
		str = str.replaceAll("-", "");
		str += String.valueOf(series);
		series++;
		if(series >= 10)
			series = 0;
		return str;
	}
	
	protected Activity mActivity;
	protected String mSPID;
	protected String android_id = "";
	/**
	 * Kept between setPushParams calls so that "addtag" accumulates tags, while "tag" replaces the
	 * whole set.
	 */
	public Set<String> mTags = new HashSet<String>();
	protected String m_ServerName = "unknown";
	/**
	 * Set by CM_SET_NOT_RECHARGE_FLAG; nothing in this class resets it to false.
	 */
	protected boolean mNotRechargeFlag = false;
	/**
	 * Stays -1 until the game sends CM_SET_TOTAL_RECHARGE_GOLD.
	 */
	protected int mTotalRechargeGold = -1;

	public void UpdateNetInfo()
	{
		ConnectivityManager mng = (ConnectivityManager)mActivity.getApplicationContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mng.getActiveNetworkInfo();
		// Reported when there is no active network.
		String typeStr = "-111";
		if (info != null)
        {
        	int iType = info.getSubtype();
            typeStr = iType + "";
        }
		// The value is doubled into "a/b" form, e.g. subtype 13 gives "13/13" and no network gives
		// "-111/-111".
		typeStr = typeStr + "/"+ typeStr;
		sendGameMessage(this, JM_NETINFO, typeStr);
	}
	
	public void UpdateResolution()
	{
		Display display  = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        Integer width = dm.widthPixels;
        Integer height  = dm.heightPixels;
        // Sent as width/height in pixels, e.g. "1080/1920".
        String resolution = width + "/" + height;
        sendGameMessage(this, JM_RESULTION, resolution);
	}
	
	/**
	 * Expects JSON with a required "type" and optional value1 to value4, of which only value1 is
	 * used; a parse failure or a missing type leaves type empty, so no JPush call is made.
	 */
	public void setPushParams(String params)
	{
		String type = "";
		String value1 = "";
		String value2 = "";
		String value3 = "";
		String value4 = "";
		try {
			JSONObject jo = new JSONObject(params);
			type = jo.getString("type");
			if(jo.has("value1"))
				value1 = jo.getString("value1");
			if(jo.has("value2"))
				value2 = jo.getString("value2");
			if(jo.has("value3"))
				value3 = jo.getString("value3");
			if(jo.has("value4"))
				value4 = jo.getString("value4");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(type.equals("alias"))
		{
			// An absent value1 sets the alias to the empty string.
			JPushInterface.setAlias(mActivity, value1, mTagAliasCallBackHandler);
		}else if(type.equals("tag"))
		{
			// The whole set becomes value1 alone, or an empty set when value1 is empty.
			mTags.clear();
			
			if(!value1.isEmpty())
				mTags.add(value1);
			
			// The filtered set is stored back, so later "addtag" calls build on the tags JPush
			// accepted.
			mTags = JPushInterface.filterValidTags(mTags);
			JPushInterface.setTags(mActivity, mTags, mTagAliasCallBackHandler);
		}else if(type.equals("addtag")){
			if(!value1.isEmpty())
				mTags.add(value1);
			
			mTags = JPushInterface.filterValidTags(mTags);
			JPushInterface.setTags(mActivity, mTags, mTagAliasCallBackHandler);				
		}
		
		
	}

	private final TagAliasCallback mTagAliasCallBackHandler = new TagAliasCallback()
	{

		// Results of alias and tag calls are ignored.
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
		}
	};
	
	public void openURL(final String url)
	{
		String final_url = url;
		if(!url.startsWith("http://") && !url.startsWith("https://"))
		{
			final_url = "http://";
			final_url += url;
		}


		// ACTION_VIEW with the URL as data lets the system choose the app that opens it.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(final_url);
		intent.setData(content_url);
		mActivity.startActivity(intent);
	}
	
	public void setTotalRechargeGold(int goldCount)
	{
		mTotalRechargeGold = goldCount;
	}
	
	public void setNotRechargeFlag()
	{
		mNotRechargeFlag = true;
	}
	
	public int getSuffix()
	{
		return -1;
	}
	
	/**
	 * Schedules a JPush local notification nLocalTime seconds from now under notifyId, always
	 * removing any pending one with that id first, so calling again with the same id replaces it.
	 */
	public void setLocalNotification(int notifyId, String content, int nLocalTime, boolean delCurNotify)
	{
		Log.d("ServiceProvider", "setLocalNotification:notifyid:"+notifyId+", content:"+content+", time:"+nLocalTime+", del:"+delCurNotify);
		JPushInterface.removeLocalNotification(mActivity,notifyId);

		// A delay of zero or less, or delCurNotify set, makes the call a pure cancel.
		if(nLocalTime <= 0 )
			return;

		if(delCurNotify)
			return;

		JPushLocalNotification ln = new JPushLocalNotification();
		ln.setBuilderId(0);
		ln.setContent(content);
		// The title is the app's "app_name" string resource, looked up by name.
		int strResId = mActivity.getResources().getIdentifier("app_name", "string", mActivity.getPackageName());
		ln.setTitle(mActivity.getString(strResId));
		ln.setNotificationId(notifyId);
		long curTime = System.currentTimeMillis();
		// Seconds are widened to long milliseconds before adding so the product cannot overflow
		// int; e.g. 3600 becomes 3,600,000 ms, an hour from now.
		curTime += nLocalTime * 1000L;
		ln.setBroadcastTime(new Date(curTime));
		JPushInterface.addLocalNotification(mActivity, ln);

	}
	
	/**
	 * Sends the registration id only when JPush already has a non-empty one; SgzReceiver also
	 * sends JM_ACTION_REGISTRATION when JPush broadcasts an id.
	 */
	public void requestJPushRegId()
	{
		String jpushRegId = JPushInterface.getRegistrationID(mActivity);

		Log.d("java-------ServiceProvider", "requestJPushRegId:"+jpushRegId);
		if(!jpushRegId.isEmpty() && jpushRegId != ""){
			sendGameMessage(this, JM_ACTION_REGISTRATION, jpushRegId);
		}
	}
	
	public void setEffectPoint(String effectPointName, HashMap<String, String> extend)
	{

	}
	
	public Activity getActivity()
	{
		return mActivity;
	}

	public String getSPID()
	{
		return mSPID;
	}
	public abstract void uninitialize();
	public abstract void login();
	public void loginBy(String userName, String passWord)
	{
	}
	public abstract void logout();
	public void notifyAccountLogout(String rid)
	{
	}
	public void registe(String userName, String passWord)
	{
	}
	public void registe(String email, String passWord, String repeatPW, String verifyCode)
	{
	}
	public void changePswd(String userName, String oldPswd, String newPswd)
	{
	}
	public void findPswd(String userName, String verifyCode)
	{
	}
	public abstract void showUserCenter();
	public abstract void showGameBBS();
	public abstract void recharge(int id, int type, int amount, String orderId, String product, String user, String count, String describe);
	/**
	 * Capability flags default to false; a subclass overrides one to turn it on.
	 */
	public boolean usingGameRegiste()
	{
		return false;
	}
	public boolean usingGameSavePswd()
	{
		return false;
	}
	public boolean usingGameLoginInput()
	{
		return false;
	}
	public boolean usingGameChangePswd()
	{
		return false;
	}
	public boolean usingSelfAccountSys()
	{
		return false;
	}
	public boolean checkShowSVIP()
	{
		return false;
	}
	public boolean checkMultiAccount()
	{
		return false;
	}
	public boolean checkShareOpen(String key)
	{
		return false;
	}
	/**
	 * Must run before any other method, since the Activity stored here backs almost every call.
	 */
	public void initialize(String spid, Activity mainActivity)
	{
		mSPID = spid;
		mActivity = mainActivity;
		android_id = Stack.secureGetString(mActivity.getContentResolver(), "android_id");
	}
	public void customExit()
	{
	}
	
	public void loginByAccountType(String params)
	{
		
	}
	public void userEnterGame(int userId, String userName, String charName, int level)
	{
		
	}
	
	public void userCreateChar(int userId, String userName, String charName, int level)
	{
		
	}
	
	public void charLevelChange(int userId, int old_level, int new_level, int vip_level)
	{
		
	}
	
	public void charLevelUp(String userId, String charName, int level)
	{
		
	}
	
	public void charVipLevelChange(int userId, int old_level, int new_level)
	{
		
	}
	
	/**
	 * Only posts work from the calling thread; the dispatch runs on the UI thread. Data is a
	 * "/"-joined string whose field order matches the hook's parameters, and too few fields or a
	 * non-numeric number field throws inside the Runnable.
	 */
	public void handleGameMessage(final int msg, final String data)
	{
		mActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if (msg == ServiceProvider.CM_LOGIN)
				{
					login();
					// Network info is reported right after login is started.
					UpdateNetInfo();
				}
				else if (msg == ServiceProvider.CM_LOGIN_BY_ACCOUNT_TYPE)
				{
					loginByAccountType(data);
				}
				else if (msg == ServiceProvider.CM_LOGOUT)
					logout();
				else if (msg == ServiceProvider.CM_ENTER_USER_CENTER)
					showUserCenter();
				else if (msg == ServiceProvider.CM_ENTER_GAME_BBS)
					showGameBBS();
				else if (msg == ServiceProvider.CM_RECHARGE) {
					// Needs at least eight fields
					// id/type/amount/orderId/product/user/count/describe with the first three
					// integers, e.g. "1/2/600/o1/p/u/1/d".
					String params[] = data.split("/");
					recharge(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]), params[3], params[4], params[5], params[6], params[7]);
				}
				else if (msg == ServiceProvider.CM_USER_ENTER_GAME)
				{
					String params[] = data.split("/");
					// An optional fifth field is the server name, e.g. "7/u/c/12/S1" stores "S1"
					// in m_ServerName; without it the previous name stays.
					if(params.length > 4)
						m_ServerName = params[4];
					//running in UI thread
					userEnterGame(Integer.parseInt(params[0]), params[1], params[2], Integer.parseInt(params[3]));
				}
				else if (msg == CM_USER_CREATE_CHAR)
				{
					String params[] = data.split("/");
					//running in UI thread
					userCreateChar(Integer.parseInt(params[0]), params[1], params[2], Integer.parseInt(params[3]));
				}
				else if (msg == CM_CHAR_LEVEL_CHANGE)
				{
					String params[] = data.split("/");
					charLevelChange(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]));
				}
				else if (msg == CM_CHAR_VIP_LEVEL_CHANGE)
				{
					String params[] = data.split("/");
					charVipLevelChange(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]));
				}
				else if(msg == CM_CHAR_LEVEL_UP)
				{
					Log.d("sp", "data:"+data);
					String params[] = data.split("/");
					charLevelUp(params[0], params[1], Integer.parseInt(params[2]));
				}
				else if (msg == CM_OPEN_URL)
				{
					openURL(data);
				}
				else if (msg == CM_DO_CUSTOM_EXIT)
				{
					customExit();
				}
				else if (msg == CM_REQ_JPUSH_REG_ID)
				{
					requestJPushRegId();
				}
				else if (msg == CM_SET_LOCAL_NOTIFICATION)
				{
					String params[] = data.split("/");
					// Fields are id/content/seconds/flag, where any non-zero flag means cancel
					// only; e.g. "3/Ready/600/0" schedules id 3 in ten minutes.
					boolean del = Integer.parseInt(params[3]) == 0 ? false:true;
					setLocalNotification(Integer.parseInt(params[0]), params[1], Integer.parseInt(params[2]), del);
				}
				else if (msg == CM_SET_NOT_RECHARGE_FLAG)
				{
					setNotRechargeFlag();
				}
				else if (msg == CM_SET_TOTAL_RECHARGE_GOLD)
				{
					setTotalRechargeGold(Integer.parseInt(data));
				}
				else if (msg == CM_SET_EFFECT_POINT)
				{
					Log.d("ServiceProvider", "call set effect point");
					// Effect points use "|" as separator, escaped because split takes a regex; the
					// format is name or name|key|value.
					String params[] = data.split("\\|");
					Log.d("effect", "effect point:" + data);
					if(params.length > 2)
						Log.d("effect", "param0:"+params[0]+", param1:"+params[1]+", params2:"+params[2]);
					String effectPointName = params[0];
					// An empty name returns from the Runnable, dropping the command.
					if(effectPointName == null || effectPointName.isEmpty())
						return;
					HashMap<String, String> extend = null;
					// The extend map is built only when both key and value are non-empty;
					// otherwise null is passed.
					if(params.length > 2){
						String key = params[1];
						String value = params[2];
						if(key != null && !key.isEmpty() && value != null && !value.isEmpty())
						{
							extend = new HashMap<String, String>();
							extend.put(key, value);
						}
					}
					setEffectPoint(params[0], extend);
				}	
			}
		});
	}
		
	/**
	 * Reports JM_SET_CUSTOM_EXIT with "true" to the game, posted to the UI thread; the matching
	 * inbound command CM_DO_CUSTOM_EXIT is routed to customExit.
	 */
	protected void setupCustomExit()
	{
		final ServiceProvider sp = this;
		mActivity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				sendGameMessage(sp, JM_SET_CUSTOM_EXIT, "true");
			}
		});
		
	}
}
