package com.lanrinex.sgzclient.update;

/**
 * 版本更新监听器
 */
public interface VersionUpdateListener
{
    //发现新版本
    //返回true表示用户选中“确认”
    boolean onFoundNewVersion(String verTag, String date);
    //下载开始
    void onDownloadStart(String url, long totalSize);
    //下载进度
    void onDownloadProgress(String url, long currSize, long totalSize);
    //下载完成
    void onDownloadComplete(String url, String file);
}
