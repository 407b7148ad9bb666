/*
 * Checks a remote endpoint for a newer build of the running app and, if the user agrees, downloads
 * the new APK on this thread. run() calls checkNewVersion(), which sends the package name, version
 * name and channel metadata as a GET query and parses a JSON reply. It then asks the listener for
 * consent, and tries installResource() to decide between the tiny and the full package URL.
 * downloadNewPackage() streams the chosen URL to external storage and reports start, progress and
 * completion to the listener. The result of the check is kept in mCheckNewVer so the download
 * error dialog can still open the full package URL.
 */
package com.lanrinex.sgzclient.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanrinex.sgzclient.LanguageTips;
import com.lanrinex.sgzclient.RespackManager;
import com.lanrinex.sgzclient.UIThreadSynter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class VersionUpdate extends Thread
{
    /**
     * Holds one parsed server reply plus the local package and channel names; every field starts
     * as "" so it is never null before parsing.
     */
    public static class AppVersionInfo
    {
        //版本号
        public String version;
        //发布日期
        public String releaseDate;
        //完整包地址
        public String fullPackageURL;
        //精简包地址
        public String tinyPackageURL;
        //包名
        public String packageName;
        //渠道名
        public String channelName;

        //------------------------------------
        public AppVersionInfo()
        {
            this.version = "";
            this.releaseDate = "";
            this.fullPackageURL = "";
            this.tinyPackageURL = "";
            this.packageName = "";
            this.channelName = "";
        }

        //跟踪打印
        public void trace()
        {
            // Writes all six fields to one debug log entry, each followed by CRLF.
            Log.d("AppVerInfo",
                    "version:"+this.version+"\r\n"
                    +"releaseDate:"+this.releaseDate+"\r\n"
                    +"fullPackageURL:"+this.fullPackageURL+"\r\n"
                    +"tinyPackageURL:"+this.tinyPackageURL+"\r\n"
                    +"packageName:"+this.packageName+"\r\n"
                    +"channelName:"+this.channelName+"\r\n"
                    );
        }
    }

    /**
     * Mutable holder, so anonymous Runnables, which may only capture final locals, can hand a
     * result back to the caller.
     */
    public static class OverlapedBoolean
    {
        public boolean value = false;
    }

    //检查版本更新使用的URL
    private static final String VERSION_CHECK_URL = "https://api.update.example/Api/andVersion.html";

    private static final String TAG = "VersionUpdate";

    //资源包管理器
    private RespackManager mRespackManager;

    //关联的activity
    private Activity mActivity;

    //版本更新时使用的监听器
    private VersionUpdateListener mListener;

    //检查到的最新版本
    private AppVersionInfo mCheckNewVer;

    //---------------------------------------------
    //构造函数，需要传入RespackManager
    public VersionUpdate(Activity activity, RespackManager mgr, VersionUpdateListener listener)
    {
        // Only stores the references; nothing runs until the thread is started, and the listener
        // may be null.
        this.mActivity = activity;
        this.mRespackManager = mgr;
        this.mListener = listener;
    }

    //-------------------------------------------------------
    //检查新版本
    //返回null表示没有新版本
    private AppVersionInfo checkNewVersion()
    {
        // Stays null unless a reply parses fully and carries a version other than the local one
        // and other than "0".
        AppVersionInfo newver = null;
        //当前版本和包名
        String currVersion = "";
        String packageName = "";
        //渠道名
        String curChannel = "";
        try
        {
            //获取当前版本
            PackageManager pm = mActivity.getPackageManager();
            //获取包信息
            ApplicationInfo mainInfo = pm.getApplicationInfo(mActivity.getPackageName(), 0);
            //获取meta信息
            ApplicationInfo metaInfo = pm.getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            //获取版本信息
            PackageInfo pkgInfo = pm.getPackageInfo(mActivity.getPackageName(), 0);
            //
            packageName = mainInfo.packageName;
            // packageName and currVersion are set before the channel lookup, so they are still
            // sent if metaData is null or the lookup throws; the channel then stays "".
            currVersion = pkgInfo.versionName;
            //获取渠道名
            String channel = metaInfo.metaData.getString("hs_sp_channel");
            // A missing channel key becomes "", which URLEncoder can encode without a null check.
            if(channel == null) channel = "";
            curChannel = channel;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        //构建URL
        try
        {
            // The endpoint can be replaced by the system property sgz.versionCheckUrl; e.g.
            // package "pkg", version "2.1", channel "" gives ...?package=pkg&ver=2.1&channel=
            // after encoding.
            String strURL = System.getProperty("sgz.versionCheckUrl", VERSION_CHECK_URL)+"?package="
                    +URLEncoder.encode(packageName, "UTF-8")
                    +"&ver="
                    +URLEncoder.encode(currVersion, "UTF-8")
                    +"&channel="
                    +URLEncoder.encode(curChannel, "UTF-8");
            //开始请求
            URL url = new URL(strURL);
            // No timeouts are set, so this call and the read below can block this thread for as
            // long as the connection stays open.
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            int replyCode = conn.getResponseCode();
            // Any status other than 200 is only logged; the method then returns null, as it does
            // when no update exists.
            if(replyCode == HttpURLConnection.HTTP_OK)
            {
                //获取输入流
                InputStream is = conn.getInputStream();
                //读取文本数据
                String result = getStringFromInputStream(is);
                //开始解析
                if(!TextUtils.isEmpty(result))
                {
                    // getString throws if any of the four keys is missing, and the catch below
                    // turns that into null, so a partial reply never counts as an update.
                    try
                    {
                        //解析JSON
                        JSONObject root = new JSONObject(result);
                        //创建更新信息
                        newver = new AppVersionInfo();
                        //包信息
                        newver.packageName = packageName;
                        // The version test is plain string equality, not an ordering: a remote
                        // "2.0" against a local "2.1" still counts as new.
                        newver.channelName = curChannel;
                        //记录版本
                        newver.version = root.getString("version");
                        //记录发布日志
                        newver.releaseDate = root.getString("releaseDate");
                        //精简包
                        newver.tinyPackageURL = root.getString("tinyPackage");
                        //完整包
                        newver.fullPackageURL = root.getString("fullPackage");
                        //判断是否新版本
                        if(newver.version.equals(currVersion))
                        {
                            //当前已经是最新版本（本地版本和远程版本相同）
                            newver = null;
                        }
                        else if(newver.version.equals("0"))
                        {
                            //当前已经是最新版本（远程返回0版本号）
                            newver = null;
                        }
                    }
                    catch (Exception ex)
                    {
                        // A bad reply is logged and treated the same as "no new version".
                        ex.printStackTrace();
                        newver = null;
                    }
                }
                //
                Log.d("kwwl","result============="+result);
            }
            else
            {
                Log.d(TAG, "检查版本失败，服务器返回："+String.valueOf(replyCode));
            }
        }
        catch (Exception ex)
        {
            // Covers encoding, URL and network failures; newver stays as it was, which is null
            // unless parsing already finished.
            ex.printStackTrace();
        }
        //
        return newver;
    }

    //-----------------------------------------------------
    //下载新包
    private File downloadNewPackage(String url, AppVersionInfo verInfo)
    {
        //返回值
        File destFile = null;
        //构建新包存档
        File pkgFile = new File(mRespackManager.getSDCardDir()+"/"+verInfo.packageName+"_"+verInfo.version+".apk");
        //显示错误信息
        boolean showErrMsg = false;
        //
        try
        {
            // The target file is named <SD dir>/<package>_<version>.apk, e.g. "pkg" and "2.1" give
            // .../pkg_2.1.apk, and FileOutputStream truncates an existing file of that name.
            URL fUrl = new URL(url);
            FileOutputStream fos = new FileOutputStream(pkgFile);
            // The do/while(false) block runs once; its inner catch keeps a failed transfer from
            // skipping fos.close() below.
            do
            {
                HttpURLConnection conn = null;
                try
                {
                    //开始
                    conn = (HttpURLConnection) fUrl.openConnection();
                    //获取输入流
                    InputStream ips = conn.getInputStream();

                    // getInputStream() above has already opened the connection, so connect() adds
                    // nothing here.
                    conn.connect();
                    if(conn.getResponseCode()==HttpURLConnection.HTTP_OK)
                    {
                        //下载开始
                        long totalSize = conn.getContentLength();
                        // totalSize comes from Content-Length and is -1 when the server does not
                        // send one; it is passed to the listener unchanged.
                        long currSize = 0;
                        if(mListener!=null)
                        {
                            mListener.onDownloadStart(url, totalSize);
                        }
                        //开始下载
                        byte[] buf = new byte[512*1024];
                        // Set only when read() returns 0; in that case the partly written file is
                        // not returned.
                        boolean readError = false;
                        while(true)
                        {
                            // Reads into a 512 KB buffer; -1 marks the normal end of the stream.
                            int ret = ips.read(buf);
                            if(ret==-1)
                            {
                                break;
                            }
                            if(ret==0)
                            {
                                Log.d(TAG, "下载更新包"+url+"错误");
                                readError = true;
                                break;
                            }
                            //写入文件
                            fos.write(buf, 0, ret);
                            // The running total is what the listener gets, e.g. two reads of
                            // 524288 and 1000 bytes report 524288 and then 525288.
                            currSize+=ret;
                            if(mListener!=null)
                            {
                                mListener.onDownloadProgress(url, currSize, totalSize);
                            }
                        }
                        // A non-200 status also leaves destFile null, but it does not set
                        // showErrMsg, so no dialog appears for it.
                        if(!readError)
                        {
                            //下载成功
                            Log.d(TAG, "更新包"+url+"下载完成！"+pkgFile.getAbsolutePath()+"大小："+String.valueOf(pkgFile.length()));
                            //
                            destFile = pkgFile;
                        }
                    }
                    else
                    {
                        Log.d(TAG, "下载更新包"+url+"失败：RC="+String.valueOf(conn.getResponseCode()));
                    }
                    //关闭连接
                    conn.disconnect();
                    ips.close();
                }
                catch (Exception ex)
                {
                    // Only exceptions set showErrMsg, which decides whether the user is offered
                    // the browser link.
                    Log.d(TAG, "下载更新包"+url+"异常："+ex.getMessage());
                    showErrMsg = true;
                    if(conn!=null) conn.disconnect();
                }
            }
            while(false);
            // Closes the file on both the success and the failure path of the block above; an
            // exception thrown before fos existed is caught below instead.
            fos.close();
        }
        catch (Exception ex)
        {
            Log.d(TAG, "下载更新包"+url+"异常："+ex.getMessage());
            showErrMsg = true;
        }
        //
        if(destFile!=null)
        {
            // onDownloadComplete is called only when the whole stream was read without a
            // zero-length read or an exception.
            if(mListener!=null)
            {
                mListener.onDownloadComplete(url, destFile.getAbsolutePath());
            }
        }
        else if(showErrMsg)
        {
            try
            {
                showDownloadError();
            }
            catch (Exception ex)
            {
                // Any failure while showing the dialog is only logged, so the thread still returns
                // normally.
                Log.d(TAG, "直接下载"+mCheckNewVer.fullPackageURL+"异常："+ex.getMessage());
            }
        }
       //
    	return destFile;
    }
    
    //从输入流中读取数据，转为字符串
    private static String getStringFromInputStream(InputStream in)
    {
        // Lines are joined without separators, so newlines in the reply are dropped; JSON parsing
        // does not need them.
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = null;
            
            // Reads until end of stream; an IOException ends the loop early and whatever was read
            // so far is returned.
            while((line = reader.readLine()) != null)
            {
                sb.append(line);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Returns "" for an empty stream, which the caller treats as no reply.
        return sb.toString();
    }

    //安装指定的APK
    public static void installAPK(Context ctx, String file)
    {
        // Hands a file Uri with the APK MIME type to the system so the package installer can open
        // it; ctx must be able to start activities.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
        ctx.startActivity(intent);
    }

    //-----------------------------------------------
    //安装资源包
    //找不到安装位置时返回失败
    //失败返回false，成功返回true
    private boolean installResource()
    {
        // Stays false unless installReadOnlyDisk returns without throwing; a null or empty path
        // also leaves it false.
        final OverlapedBoolean result = new OverlapedBoolean();
        // The installer calls go through UIThreadSynter, so they run where that helper dispatches
        // the runnable; the returned flag is whatever the runnable had set once run() returns.
        UIThreadSynter synter = new UIThreadSynter(mActivity);
        synter.run(new Runnable(){
            @Override
            public void run()
            {
                try
                {
                    //首先查找安装位置
                    String path = mRespackManager.getReadOnlyDiskInstallLocationWithOptions(true);
                    // null means no location has enough space; the flag keeps its default false,
                    // as in the empty-path case.
                    if(path==null)
                    {
                        Log.d(TAG, "系统可用空间不足，无法安装资源包");
                    }
                    else if("".equals(path))
                    {
                        result.value = false;
                    }
                    else
                    {
                        //开始安装
                        mRespackManager.installReadOnlyDisk(path, null);
                        // Success makes run() fetch the tiny package instead of the full one.
                        result.value = true;
                    }
                }
                catch (Exception ex)
                {
                    result.value = false;
                }
            }
        });
        //等待执行完毕
        return result.value;
    }

    //显示下载错误
    private void showDownloadError()
    {
        // Posted to the UI thread because this method is called from the download thread.
        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                new AlertDialog.Builder(mActivity)
                        .setTitle(LanguageTips.getLanguageTips(2))
                        .setMessage(LanguageTips.getLanguageTips(3))
                        .setPositiveButton(LanguageTips.getLanguageTips(4), new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //打开网址
                                Uri uri = Uri.parse(mCheckNewVer.fullPackageURL);
                                // Reads mCheckNewVer when the button is clicked, so run() must
                                // have stored the check result before the download starts.
                                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            }
                        })
                        .setNegativeButton(LanguageTips.getLanguageTips(1), null)
                        .show();
            }
        });
    }

    //显示更新检查错误
    private void showVersionCheckError(final String message)
    {
        // Shows the given message in a dialog titled with LanguageTips entry 0 and closed by a
        // button labelled with entry 1; it is posted to the UI thread so any thread may call it.
        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                new AlertDialog.Builder(mActivity)
                        .setTitle(LanguageTips.getLanguageTips(0))
                        .setMessage(message)
                        .setPositiveButton(LanguageTips.getLanguageTips(1), null)
                        .show();
            }
        });
    }

    //---------------------------------------------------------
    //线程主体（检查版本更新）
    @Override
    public void run()
    {
        //检查版本更新
        AppVersionInfo newVer = checkNewVersion();
        // Stored before any download so showDownloadError and its log line can reach the full
        // package URL.
        this.mCheckNewVer = newVer;
        //
        if (newVer!=null)
        {
            //发现新版本
            Log.d(TAG, "发现新版本："+newVer.version);
            //
            newVer.trace();
            //
            if(mListener!=null && (!mListener.onFoundNewVersion(newVer.version, newVer.releaseDate)))
            {
                //用户未启动更新
                Log.d(TAG, "用户未启动更新");
            }
            else
            {
                //开始安装资源包到可用区域
                Log.d(TAG, "开始安装资源包");
                // With no listener the && stops early and the update goes ahead without asking
                // anyone.
                if(this.installResource())
                {
                    //安装到可用区域成功！
                    Log.d(TAG, "将从"+newVer.tinyPackageURL+"下载精简包");
                    // A successful resource install picks the tiny package; the return value of
                    // the download is not used.
                    this.downloadNewPackage(newVer.tinyPackageURL, newVer);
                }
                else
                {
                    //安装到可用区域失败
                    Log.d(TAG, "将从"+newVer.fullPackageURL+"下载完整包");
                    // If the resource install fails or finds no location, the full package is
                    // fetched instead.
                    this.downloadNewPackage(newVer.fullPackageURL, newVer);
                }
            }
        }
        else
        {
            //已是最新版本
            Log.d(TAG, "已是最新版本");
        }
    }
}
