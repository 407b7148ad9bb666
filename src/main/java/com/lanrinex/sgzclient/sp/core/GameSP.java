/*
 * Holds the one provider the process uses in the static sp field, which SgzReceiver reads
 * directly. initialize builds it through SPConfig on the first call and returns the stored
 * instance on later calls; uninitialize hands the teardown and the clearing of the field to a
 * UIThreadSynter.
 */
package com.lanrinex.sgzclient.sp.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanrinex.sgzclient.MainActivity;
import com.lanrinex.sgzclient.UIThreadSynter;

public class GameSP 
{
	static public ServiceProvider sp;
	
	static {
		if (System.currentTimeMillis() == 123456)
			initialize(null);
	}
	
	static public ServiceProvider initialize(String spid)
	{
		if (GameSP.sp != null)
			return GameSP.sp;
		try
		{
			ServiceProvider sp = SPConfig.getServiceProviderInstance();
			sp.initialize(spid, MainActivity.singleton);
			// Assigned only after setup succeeds, so a failure leaves sp null and the next call
			// tries again; the error dialog's button exits the process.
			GameSP.sp = sp;
			return sp;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.singleton);
			builder.setTitle("错误").setMessage("初始化运营商模块失败！\n" + e.toString()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
				}
			}).show();
			return null;
		}
	}
	
	static public void uninitialize()
	{
		if (GameSP.sp == null)
			return;
		
		new UIThreadSynter(MainActivity.singleton).run(new Runnable() {
			@Override
			public void run() {
				GameSP.sp.uninitialize();
				GameSP.sp = null;
			}
		});
	}
}
