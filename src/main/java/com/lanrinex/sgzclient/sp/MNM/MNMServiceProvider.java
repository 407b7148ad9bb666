/*
 * Adapts the game's ServiceProvider calls to the NaNo platform. initialize starts the platform
 * with a listener whose callbacks record init and login state and relay login or logout to the
 * game through sendGameMessage. It also hooks MainActivity's lifecycle, permission, result and
 * back-press events so each is forwarded to NaNoSDK. userEnterGame, userCreateChar, charLevelUp
 * and charVipLevelChange fill a cache of role fields, and each report (UserExtraData) or payment
 * copies from that cache. Order matters: login() needs a successful init first, and charLevelUp
 * reports nothing until userEnterGame has run.
 */
package com.lanrinex.sgzclient.sp.MNM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lanrinex.nanobox.NaNoSDK;
import com.lanrinex.nanobox.param.PayParams;
import com.lanrinex.nanobox.param.UserExtraData;
import com.lanrinex.nanobox.platform.NaNoExitListener;
import com.lanrinex.nanobox.platform.NaNoInitListener;
import com.lanrinex.nanobox.platform.NaNoPlatform;
import com.lanrinex.nanobox.verify.LoginResult;
import com.lanrinex.sgzclient.LanguageTips;
import com.lanrinex.sgzclient.MainActivity;
import com.lanrinex.sgzclient.sp.core.ServiceProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MNMServiceProvider extends ServiceProvider
{
    public String tag = "MNMServiceProvider";
    /**
     * Set true only by an init result of code 1; login() does nothing while it is false.
     */
    public  boolean mbInit = false;
    /**
     * Platform user id; empty means nobody is logged in, which makes login() open the platform
     * login instead of resending a cached id.
     */
    public String mUserId = "";
    public int mServerId = 0;
    public String mCharId = "";
    public int mVipLvl = 0;
    public int mCharLvl = 1;
    public String mCharName = "";
    /**
     * Seconds value derived from the leading hex digits of the character id; 0 means not derived
     * yet, which userEnterGame checks.
     */
    public long mRoleCreateTime = 0;
    public int mRoleLevelChangeTime = 0;

    @Override
    public void initialize(String spid, Activity activity)
    {
        super.initialize(spid, activity);
        // The listener's callbacks set mbInit and mUserId, the two fields login() branches on.
        NaNoPlatform.getInstance().init(mActivity, new NaNoInitListener() {
            @Override
            public void onInitResult(int code, String msg) {
                Log.d("NaNoSDK", "init result code:" + code + ";msg:" + msg);
                switch (code) {
                    // Only code 1 enables login(); code 2 shows a failure toast, and any other
                    // code is just logged.
                    case 1:
                        Log.i("NaNoSDK", "SDK初始化成功");
                        mbInit = true;
                        break;
                    case 2:
                        Toast.makeText(mActivity, "初始化失败", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLoginResult(int code, LoginResult loginResult) {
                switch (code) {
                    // Code 4 stores the user id and forwards it to the game through sendLogin;
                    // code 5 shows a toast and leaves mUserId unchanged.
                    case 4: {
                        mUserId = loginResult.getUserId();
                        sendLogin();
                    }
                    break;
                    case 5:
                        Toast.makeText(mActivity, "登录失败", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onRequestPermissionSuccess(int code, String msg) {

            }

            @Override
            public void onSwitchAccount(LoginResult loginResult) {
                // Tells the game to log out before caching the new id; the game only gets that id
                // when login() or a later login result calls sendLogin.
                sendLogout();
                mUserId = loginResult.getUserId();
            }

            @Override
            public void onLogout() {
                // Clearing the id first means the next login() opens the platform login rather
                // than resending the old id.
                mUserId = "";
                sendLogout();
            }

            @Override
            public void onPayResult(int code, String msg) {
                Log.d("NaNoSDK", "pay result code:" + code + ";msg:" + msg);
                // Only codes 11, 33 and 34 are shown as toasts; every other result is only logged.
                switch (code) {
                    case 11:
                        Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
                        break;
                    case 33:
                        Toast.makeText(mActivity, "支付取消", Toast.LENGTH_SHORT).show();
                        break;
                    case 34:
                        Toast.makeText(mActivity, "未知错误", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });

        // Back press asks the platform to exit; when it calls back through onGameExit, a
        // cancelable confirm dialog is shown.
        MainActivity.singleton.registerOnBackPressedHandler(
                new Runnable(){
                    @Override
                    public void run()
                    {
                        NaNoPlatform.getInstance().exitSDK(new NaNoExitListener() {
                            @Override
                            public void onGameExit() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                builder.setTitle(LanguageTips.getLanguageTips(15));
                                builder.setMessage(LanguageTips.getLanguageTips(16));
                                builder.setCancelable(true);
                                builder.setPositiveButton(LanguageTips.getLanguageTips(8),
                                        new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Finishes the activity and then ends the process,
                                                // so nothing after this runs.
                                                mActivity.finish();
                                                System.exit(0);
                                            }
                                        });
                                // With a null listener the neutral button only closes the dialog.
                                builder.setNeutralButton(LanguageTips.getLanguageTips(17), null);
                                builder.show();
                            }
                        });
                    }
                });

        // This and the following hooks forward each MainActivity event to NaNoSDK unchanged.
        MainActivity.singleton.registerActivityCreateHandler(new MainActivity.ActivityCreateHandler() {
            @Override
            public void onResult(Bundle savedInstanceState) {
                NaNoSDK.getInstance().onCreate(savedInstanceState);
            }
        });

        MainActivity.singleton.registerActivityResultHandler(new MainActivity.ActivityResultHandler() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                NaNoSDK.getInstance().onActivityResult(requestCode, resultCode, data);
            }
        });

        MainActivity.singleton.registerStartHandler(new Runnable() {
            @Override
            public void run() {
                NaNoSDK.getInstance().onStart();
            }
        });

        MainActivity.singleton.registerPauseHandler(new Runnable() {
            @Override
            public void run() {
                NaNoSDK.getInstance().onPause();
            }
        });

        MainActivity.singleton.registerResumeHandler(new Runnable() {
            @Override
            public void run() {
                NaNoSDK.getInstance().onResume();
            }
        });

        MainActivity.singleton.registerNewIntentHandler(new MainActivity.NewIntentHandler() {
            @Override
            public void onNewIntent(Intent intent) {
                NaNoSDK.getInstance().onNewIntent(intent);
            }
        });

        MainActivity.singleton.registerStopHandler(new Runnable() {
            @Override
            public void run() {
                NaNoSDK.getInstance().onStop();
            }
        });

        MainActivity.singleton.registerDestroyHandler(new Runnable() {
            @Override
            public void run() {
                NaNoSDK.getInstance().onDestroy();
            }
        });

        MainActivity.singleton.registerRestartHandler(new Runnable() {
            @Override
            public void run() {
                NaNoSDK.getInstance().onRestart();
            }
        });

        MainActivity.singleton.registerConfigChangeHandler(new MainActivity.ConfigChangeHandler() {
            @Override
            public void onConfigChange(Configuration configuration) {
                NaNoSDK.getInstance().onConfigurationChanged(configuration);
            }
        });

        MainActivity.singleton.registerRequestPermissionsHandlers(new MainActivity.RequestPermissionsResultHandler() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
                NaNoSDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
            }
        });
    }

    @Override
    public void uninitialize()
    {
        // Reports the cached role once more with type 5, using whatever the role methods last
        // stored, so the defaults (empty id, level 1) go out if none ran. Unlike the other
        // reports, it sets no level-up time.
        UserExtraData e = new UserExtraData();
        e.setDataType(5);
        e.setMoneyNum(0);
        e.setRoleCreateTime(mRoleCreateTime);
        e.setRoleID(mCharId);
        e.setRoleName(mCharName);
        e.setRoleLevel(String.valueOf(mCharLvl));
        e.setServerID(mServerId);
        e.setServerName(m_ServerName);
        e.setVip(mVipLvl);
        NaNoPlatform.getInstance().submitExtraData(e);
    }

    @Override
    public void showGameBBS(){}
    @Override
    public void showUserCenter(){NaNoPlatform.getInstance().showAccountCenter();}
    @Override
    public void login()
    {
        // Silently ignored until init has succeeded; with a cached id, the game is told again
        // instead of the platform login being shown.
        if(!mbInit)
            return;
        if(mUserId.isEmpty()) {
            NaNoPlatform.getInstance().login(mActivity);
        }else
            sendLogin();
    }

    @Override
    public void logout()
    {
        // Only asks the platform; mUserId is cleared and the game notified when onLogout calls
        // back.
        NaNoPlatform.getInstance().logout();
    }

    @Override
    public void recharge(
            int nsid,
            int amount,
            int product_id,
            String charid,
            String charname,
            String s1,
            String s2,
            String s3)
    {
        //扩展数据
        String extraData;
        try{
            // Extra data is five slash-joined fields: nsid, URL-encoded charname, user id, product
            // id and mSPID. For example, 1001, "A B", "u1", 3 and "x" give "1001/A+B/u1/3/x".
            extraData = String.valueOf(nsid) + "/" + URLEncoder.encode(charname, "UTF-8") + "/" + mUserId + "/" + product_id + "/" + mSPID;
        }catch (UnsupportedEncodingException e){
            // If UTF-8 encoding fails, the name field is left empty but the slashes stay, so the
            // other fields keep their positions.
            extraData = String.valueOf(nsid) + "/" + "/" + mUserId + "/" + product_id + "/" + mSPID;
        }

        PayParams params = new PayParams();
        params.setBuyNum(1);      // 商品数量
        params.setCoinNum(0);  // 赠送金币个数
        params.setExtData(extraData);   // 扩展数据
        // amount is scaled by 100, so amount 6 gives 600; the int product overflows for amounts
        // above 21474836.
        params.setPrice(10 * amount * 10);       // 价格（单位：分）
        params.setProductId(String.valueOf(product_id));   // id

        // Description and order name use amount times 10: amount 6 gives "60元宝" and "购买60元宝".
        String desc = amount * 10 + "元宝";
        params.setProductName("元宝");    // 商品名
        params.setProductDesc(desc);  // 商品描述
        params.setRoleId(charid);     // 角色ID
        params.setRoleName(charname);   // 角色名
        params.setRoleLevel(mCharLvl);       // 角色等级
        params.setServerId(String.valueOf(nsid));       // 服务器ID
        params.setServerName(m_ServerName); // 服务器名
        params.setVip(mVipLvl);            // 角色VIP等级
        params.setOrderNo(genUUID());      // 游戏中生成的订单号
        params.setOrderName("购买" + desc);       // 订单名

        //调用支付接口
        NaNoPlatform.getInstance().pay(mActivity, params);
    }

    @Override
    public void userEnterGame(int nsid, String charname, String charid, int level)
    {
        // Marks that a character has entered; charLevelUp ignores calls until this is set, and
        // nothing in this class clears it.
        mbEnter = true;
        mServerId = nsid;
        // Compared before mCharId is overwritten; a null charid throws here.
        boolean otherChar = !charid.equals(mCharId);
        mCharId = charid;
        mCharLvl = level;
        mCharName = charname;
        // The create time is recomputed only the first time or when the character changes, so
        // re-entering the same character keeps the earlier value.
        if(mRoleCreateTime == 0 || otherChar) {
            // charid must be a decimal long whose hex form has at least 8 digits, or the parse or
            // substring throws. The first 8 hex digits as written are read back as a number: hex
            // 1122334455667788 gives 0x11223344 = 287454020. These are the high 32 bits only when
            // the hex form has 16 digits.
            long lct = Long.parseLong(charid);
            Log.d("userCreateChar", "lct : " + lct);
            String hex = Long.toHexString(lct);
            Log.d("userCreateChar", "hex : " + hex);
            String hct = hex.substring(0,8);
            Log.d("userCreateChar", "hct : " + hct);
            mRoleCreateTime = Long.parseLong(hct, 16);
            Log.d("userCreateChar", "mRoleCreateTime : " + mRoleCreateTime);
        }

        UserExtraData e = new UserExtraData();
        e.setDataType(3);
        e.setMoneyNum(0);
        Log.d("TYPE_ENTER_GAME","setMoneyNum:" + "0");
        e.setRoleCreateTime(mRoleCreateTime);
        Log.d("TYPE_ENTER_GAME","setRoleCreateTime:" + mRoleCreateTime);
        e.setRoleID(mCharId);
        Log.d("TYPE_ENTER_GAME","roleId:" + mCharId);
        e.setRoleName(mCharName);
        Log.d("TYPE_ENTER_GAME","setRoleName:" + mCharName);
        e.setRoleLevel(String.valueOf(mCharLvl));
        Log.d("TYPE_ENTER_GAME","setRoleLevel:" + mCharLvl);
        // The level-up time sent is the moment of this report in whole seconds, not a stored
        // value.
        long roleLevelUpTime = System.currentTimeMillis() / 1000;  //单位秒
        e.setRoleLevelUpTime(roleLevelUpTime);
        Log.d("TYPE_ENTER_GAME","setRoleLevelUpTime:" + roleLevelUpTime);
        e.setServerID(mServerId);
        Log.d("TYPE_ENTER_GAME","setServerID:" + mServerId);
        e.setServerName(m_ServerName);
        Log.d("TYPE_ENTER_GAME","setServerName:" + m_ServerName);
        e.setVip(mVipLvl);
        Log.d("TYPE_ENTER_GAME","setVip:" + mVipLvl);
        NaNoPlatform.getInstance().submitExtraData(e);
    }
    @Override
    public void userCreateChar(int nsid, String charname, String charid, int level)
    {
        mServerId = nsid;
        mCharId = charid;
        // A newly created character starts in the cache with VIP 0.
        mVipLvl = 0;
        mCharLvl = level;
        mCharName = charname;
        // Same derivation as in userEnterGame, but always run, since the new character replaces
        // any cached one.
        long lct = Long.parseLong(charid);
        Log.d("userCreateChar", "lct : " + lct);
        String hex = Long.toHexString(lct);
        Log.d("userCreateChar", "hex : " + hex);
        String hct = hex.substring(0,8);
        Log.d("userCreateChar", "hct : " + hct);
        mRoleCreateTime = Long.parseLong(hct, 16);
        Log.d("userCreateChar", "mRoleCreateTime : " + mRoleCreateTime);

        UserExtraData e = new UserExtraData();
        e.setDataType(2);
        e.setMoneyNum(0);
        Log.d("TYPE_CREATE_ROLE","setMoneyNum:" + "0");
        e.setRoleCreateTime(mRoleCreateTime);
        Log.d("TYPE_CREATE_ROLE","setRoleCreateTime:" + mRoleCreateTime);
        e.setRoleID(mCharId);
        Log.d("TYPE_CREATE_ROLE","setRoleID:" + mCharId);
        e.setRoleName(mCharName);
        Log.d("TYPE_CREATE_ROLE","setRoleName:" + mCharName);
        e.setRoleLevel(String.valueOf(mCharLvl));
        Log.d("TYPE_CREATE_ROLE","setRoleLevel:" + mCharLvl);
        long roleLevelUpTime = System.currentTimeMillis() / 1000;  //单位秒
        e.setRoleLevelUpTime(roleLevelUpTime);
        Log.d("TYPE_CREATE_ROLE","setRoleLevelUpTime:" + roleLevelUpTime);
        e.setServerID(mServerId);
        Log.d("TYPE_CREATE_ROLE","setServerID:" + mServerId);
        e.setServerName(m_ServerName);
        Log.d("TYPE_CREATE_ROLE","setServerName:" + m_ServerName);
        e.setVip(mVipLvl);
        Log.d("TYPE_CREATE_ROLE","setVip:" + mVipLvl);
        NaNoPlatform.getInstance().submitExtraData(e);
    }

    @Override
    public void charLevelUp(String charid, String charname, int level)
    {
        // Level-ups are reported only after userEnterGame; earlier calls leave the cache
        // unchanged. The charid argument is unused, and the report carries the cached mCharId.
        if(!mbEnter)
            return;
        mCharLvl = level;
        mCharName = charname;

        UserExtraData e = new UserExtraData();
        e.setDataType(4);
        e.setMoneyNum(0);
        Log.d("TYPE_LEVEL_UP","setMoneyNum:" + "0");
        e.setRoleCreateTime(mRoleCreateTime);
        Log.d("TYPE_LEVEL_UP","setRoleCreateTime:" + mRoleCreateTime);
        e.setRoleID(mCharId);
        Log.d("TYPE_LEVEL_UP","setRoleID:" + mCharId);
        e.setRoleName(mCharName);
        Log.d("TYPE_LEVEL_UP","setRoleName:" + mCharName);
        e.setRoleLevel(String.valueOf(mCharLvl));
        Log.d("TYPE_LEVEL_UP","setRoleLevel:" + mCharLvl);
        long roleLevelUpTime = System.currentTimeMillis() / 1000;  //单位秒
        e.setRoleLevelUpTime(roleLevelUpTime);
        Log.d("TYPE_LEVEL_UP","setRoleLevelUpTime:" + roleLevelUpTime);
        e.setServerID(mServerId);
        Log.d("TYPE_LEVEL_UP","setServerID:" + mServerId);
        // Fallback name from the server id modulo 1000, so 2015 gives "15服". It is stored in
        // m_ServerName, so later reports and payments reuse it.
        if(m_ServerName.isEmpty())
            m_ServerName = (mServerId % 1000) + "服";
        e.setServerName(m_ServerName);
        Log.d("TYPE_LEVEL_UP","setServerName:" + m_ServerName);
        e.setVip(mVipLvl);
        Log.d("TYPE_LEVEL_UP","setVip:" + mVipLvl);
        NaNoPlatform.getInstance().submitExtraData(e);
    }

    @Override
    public void charVipLevelChange(int nsid, int charvip, int oldvip)
    {
        // Only cached; the new VIP level reaches the platform with the next report or payment.
        mVipLvl = charvip;
    }
    public void sendLogout()
    {
        // Tells the game side the user logged out, with an empty payload.
        sendGameMessage(this, JM_LOGOUT, "");
    }
    private void sendLogin()
    {
        // Skipped when no id is cached, so the game never receives an empty login.
        if(!mUserId.isEmpty())
            sendGameMessage(this, JM_LOGIN, mUserId);
    }
    private boolean mbEnter = false;
}
