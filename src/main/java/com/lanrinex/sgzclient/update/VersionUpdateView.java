/*
 * Acts as the VersionUpdateListener that gives the update thread its UI: blocking confirmation
 * dialogs, a small drawn progress bar and a ProgressDialog. onDownloadStart calls show(), which
 * adds this view and the dialog once on the UI thread. Progress callbacks store byte counts in
 * mBytesLoaded and mBytesTotal, then call postInvalidate so onDraw redraws the text.
 * onDownloadComplete records the APK path, closes the dialog and starts the installer once; after
 * that, tapping the view starts the installer again.
 */
package com.lanrinex.sgzclient.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lanrinex.sgzclient.LanguageTips;
import com.lanrinex.sgzclient.Resources;
import com.lanrinex.sgzclient.UIThreadSynter;

//版本更新UI
public class VersionUpdateView extends View implements VersionUpdateListener{
    @Override
    public boolean onFoundNewVersion(String verTag, String date) {
        // result carries the choice and confirmed tells the polling loop that a button was
        // pressed; both start false.
        final VersionUpdate.OverlapedBoolean result = new VersionUpdate.OverlapedBoolean();
        final VersionUpdate.OverlapedBoolean confirmed = new VersionUpdate.OverlapedBoolean();
        UIThreadSynter synter = new UIThreadSynter(mActivity);
        // The dialog cannot be cancelled, so only a button click ends the wait below.
        synter.run(new Runnable(){
            public void run() {
                new AlertDialog.Builder(mActivity)
                        .setTitle(LanguageTips.getLanguageTips(0))
                        .setMessage(LanguageTips.getLanguageTips(9))
                        .setCancelable(false)
                        .setPositiveButton(LanguageTips.getLanguageTips(10), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.value = true;
                                confirmed.value = true;
                            }
                        })
                        .setNegativeButton(LanguageTips.getLanguageTips(11), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.value = false;
                                confirmed.value = true;
                            }
                        })
                        .show();
            }
        });
        while(!confirmed.value) SystemClock.sleep(10);
        // Reached only after a click has set confirmed; this blocks the caller, so it must run off
        // the UI thread, where the clicks are handled.
        return result.value;
    }

    /**
     * Same blocking confirm pattern as onFoundNewVersion, using LanguageTips entries 12 to 14 and
     * 11; the classes shown never call it.
     */
    public boolean onShowInstallUpdate() {
        final VersionUpdate.OverlapedBoolean result = new VersionUpdate.OverlapedBoolean();
        final VersionUpdate.OverlapedBoolean confirmed = new VersionUpdate.OverlapedBoolean();
        UIThreadSynter synter = new UIThreadSynter(mActivity);
        synter.run(new Runnable(){
            public void run() {
                new AlertDialog.Builder(mActivity)
                        .setTitle(LanguageTips.getLanguageTips(12))
                        .setMessage(LanguageTips.getLanguageTips(13))
                        .setCancelable(false)
                        .setPositiveButton(LanguageTips.getLanguageTips(14), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.value = true;
                                confirmed.value = true;
                            }
                        })
                        .setNegativeButton(LanguageTips.getLanguageTips(11), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.value = false;
                                confirmed.value = true;
                            }
                        })
                        .show();
            }
        });
        while(!confirmed.value) SystemClock.sleep(10);
        return result.value;
    }

    //将大小转为字符串
    private String sizeToStr(long size)
    {
        // Picks the largest unit that fits and truncates, e.g. 1536 gives "1K" and 5242880 gives
        // "5M"; values under 1024 stay in bytes.
        if(size>=1024L*1024L*1024L*1024L)
            return String.valueOf(size/(1024L*1024L*1024L*1024L))+"T";
        if(size>=1024L*1024L*1024L)
            return String.valueOf(size/(1024L*1024L*1024L))+"G";
        if(size>=1024L*1024L)
            return String.valueOf(size/(1024L*1024L))+"M";
        if(size>=1024L)
            return String.valueOf(size/(1024L))+"K";
        else
            return String.valueOf(size)+"B";
    }

    @Override
    public void onDownloadComplete(String url, String file)
    {
        // Forces the drawn count to 100%; setting mWaitInstallAPK switches onDraw to the finished
        // text.
        this.mBytesLoaded = this.mBytesTotal;
        this.mWaitInstallAPK = file;
        this.postInvalidate();
        //
        if(mProgressDialog!=null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        //
        if(!bShowAutoInstall)
        {
            // The flag makes the installer open automatically only for the first completion; later
            // runs rely on tapping the view.
            bShowAutoInstall = true;
            VersionUpdate.installAPK(this.getContext(), this.mWaitInstallAPK);
        }
    }

    @Override
    public void onDownloadProgress(String url, long currSize, long totalSize)
    {
        // Called from the download thread; postInvalidate is used because invalidate is only valid
        // on the UI thread.
        this.mBytesLoaded = currSize;
        this.mBytesTotal = totalSize;
        this.postInvalidate();
        //
        if(mProgressDialog!=null)
        {
            // The ProgressDialog takes ints, so the long byte counts are cast here.
            mProgressDialog.setProgress((int)mBytesLoaded);
            mProgressDialog.setMax((int)mBytesTotal);
        }
    }

    @Override
    public void onDownloadStart(String url, long totalSize)
    {
        // Resets the count before show(), so the first draw reads 0 against the new total.
        this.mBytesLoaded = 0;
        this.mBytesTotal = totalSize;
        //
        this.show();
    }

    //------------------------------------------------------------
    private static final RectF ViewBounds = new RectF(0, 0, 260, 50);
    /**
     * Created lazily in onDraw and reused for all later draws.
     */
    private Paint mPaint;
    /**
     * Distance from the vertical centre of the text to its baseline at text size 20.
     */
    private float mFontOffsetY;
    //关联的activity
    private Activity mActivity;
    //
    private long mBytesLoaded;
    /**
     * Content-Length of the current download; onDraw divides by it to get the percentage.
     */
    private long mBytesTotal;
    //等待安装
    private String mWaitInstallAPK = null;
    //进度显示（android自带的ProgressDialog）
    private ProgressDialog mProgressDialog= null;
    //是否已自动启动安装
    private boolean bShowAutoInstall = false;

    /**
     * Keeps the Activity for dialogs, runOnUiThread and addContentView.
     */
    public VersionUpdateView(Activity activity)
    {
        super(activity);
        this.mActivity = activity;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(mPaint==null)
        {
            this.mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint.FontMetrics metrics;
            mPaint.setTextSize(20);
            metrics = mPaint.getFontMetrics();
            // (bottom-top)/2 - bottom turns a centre y into a baseline y, so the text is centred
            // around y=24 in the 50-pixel-high bounds.
            this.mFontOffsetY = (metrics.bottom-metrics.top)/2 - metrics.bottom;
        }
        //
        float txtLen;
        String reminderStr;
        //
        mPaint.setStyle(Paint.Style.FILL);
        // Draws a black background at alpha 0xC0 with rounded corners over the whole 260x50
        // bounds.
        mPaint.setColor(0xC0000000);
        canvas.drawRoundRect(ViewBounds, 4, 4, mPaint);
        //
        if(this.mWaitInstallAPK!=null)
        {
            // Once the file is ready, the finished text is drawn in green in place of the progress
            // text.
            reminderStr = LanguageTips.getLanguageTips(5);
            //绘制文字
            mPaint.setColor(Color.GREEN);
        }
        else
        {
            // For example 1048576 of 4194304 bytes gives "1M/4M(25%)", appended to LanguageTips
            // entry 6.
            reminderStr = LanguageTips.getLanguageTips(6)
                    +this.sizeToStr(this.mBytesLoaded)+"/"+this.sizeToStr(this.mBytesTotal)+"("+String.valueOf(this.mBytesLoaded*100/this.mBytesTotal)+"%)";
            //绘制文字
            mPaint.setColor(Color.WHITE);
        }
        //
        txtLen = mPaint.measureText(reminderStr);
        // Centres the text horizontally by subtracting its measured width from the view width.
        canvas.drawText(reminderStr, (ViewBounds.width()-txtLen)/2, 24+this.mFontOffsetY, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Acts only on finger-up after the download has finished; the dialog then shows just the
        // file name after the last "/".
        if(event.getAction()==MotionEvent.ACTION_UP&&this.mWaitInstallAPK!=null)
        {
            //重新启动安装包
            VersionUpdate.installAPK(this.getContext(), mWaitInstallAPK);
            //弹出下载完成提示
            new AlertDialog.Builder(mActivity)
                    .setTitle(LanguageTips.getLanguageTips(0))
                    .setMessage(LanguageTips.getLanguageTips(7)+mWaitInstallAPK.substring(mWaitInstallAPK.lastIndexOf("/")+1))
                    .setCancelable(false)
                    .setPositiveButton(LanguageTips.getLanguageTips(8), null)
                    .show();
        }
        // Every touch is reported as handled, even before the download has finished.
        return true;
    }

    //显示
    public void show()
    {
        final VersionUpdateView thiz = this;
        mActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                // Guards against adding the view and the ProgressDialog twice if onDownloadStart
                // is called again.
                if(thiz.getParent() == null)
                {
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

                    // Sets type and flags on the params, though the view is attached with
                    // addContentView, inside the activity's own content.
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    layoutParams.format = PixelFormat.RGBA_8888;
                    layoutParams.flags = (
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    );
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    layoutParams.x = 0;
                    layoutParams.y = 0;
                    // Matches the size of ViewBounds, which onDraw uses for the background and for
                    // centring.
                    layoutParams.width = (int) ViewBounds.width();
                    layoutParams.height = (int) ViewBounds.height();

                    // Adds this view to the activity's content area at the top-left position set
                    // above.
                    mActivity.addContentView(thiz, layoutParams);
                    //显示进度显示
                    //进度显示（android自带的ProgressDialog）
                    mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setTitle(LanguageTips.getLanguageTips(2));
                    mProgressDialog.setMessage(LanguageTips.getLanguageTips(24));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setProgress(0);
                    // Starts at max 1 until the first onDownloadProgress supplies the real total.
                    mProgressDialog.setMax(1);
                    mProgressDialog.setIndeterminate(false);
                    // Cannot be dismissed by the user; only onDownloadComplete closes it.
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setIcon(Resources.DefaultIcon);
                    mProgressDialog.show();
                }
            }
        });
    }
}
