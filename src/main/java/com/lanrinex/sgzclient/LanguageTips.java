/*
 * Keeps three parallel tables of 25 user-facing messages for update, install, resource and exit
 * prompts, and returns one by index for the language code set through setLanguage. The same index
 * means the same message in every table, so a new message must be appended to all three at the
 * same position.
 */
package com.lanrinex.sgzclient;

public class LanguageTips {
    private static final String[] arCNTips;
    private static final String[] arENTips;
    /**
     * Must be set through setLanguage before any lookup; while it is null, getLanguageTips throws
     * NullPointerException.
     */
    private static String mLanguage;
    /**
     * Returned only for the exact code "zh-TW"; it holds 25 entries, matching the other tables
     * index for index.
     */
    private static final String[] arTWTips = new String[]{"\u904a\u6232\u66f4\u65b0", "\u95dc\u9589", "\u4e0b\u8f09\u66f4\u65b0",
            "\u662f\u5426\u4e0b\u8f09\u5b89\u88dd\u5305\uff1f", "\u99ac\u4e0a\u4e0b\u8f09",
            "\u9ede\u64ca\u5b89\u88dd\u66f4\u65b0", "\u4e0b\u8f09\u66f4\u65b0\uff1a",
            "\u82e5\u81ea\u52d5\u5b89\u88dd\u4e0d\u6210\u529f\uff0c\u8acb\u5728SD\u5361\u4e2d\u624b\u52d5\u5b89\u88dd",
            "\u78ba\u5b9a", "\u767c\u73fe\u65b0\u7248\u672c\uff0c\u662f\u5426\u958b\u59cb\u66f4\u65b0\uff1f",
            "\u958b\u59cb\u66f4\u65b0", "\u4ee5\u5f8c\u518d\u8aaa", "\u904a\u6232\u5b89\u88dd",
            "\u66f4\u65b0\u5305\u5df2\u7d93\u4e0b\u8f09\u5b8c\u6210\uff0c\u662f\u5426\u99ac\u4e0a\u5b89\u88dd\uff1f",
            "\u99ac\u4e0a\u5b89\u88dd", "\u9000\u51fa", "\u78ba\u5b9a\u8981\u9000\u51fa\u904a\u6232\u55ce\uff1f",
            "\u53d6\u6d88",
            "\u53ef\u7528\u7a7a\u9593\u4e0d\u8db3\uff0c\u8acb\u6e05\u7406\u7cfb\u7d71\u7a7a\u9593\u5f8c\u91cd\u65b0\u958b\u555f\u7a0b\u5f0f\uff01",
            "\u5957\u88dd\u7a0b\u5f0f\u4e2d\u6c92\u6709\u5305\u542b\u53ea\u8b80\u8cc7\u6e90\u5305\uff0c\u8acb\u91cd\u65b0\u5b89\u88dd\u904a\u6232\u4fee\u5fa9\u6b64\u554f\u984c\uff01",
            "\u521d\u59cb\u5316", "\u6b63\u5728\u91cb\u653e\u8cc7\u6e90\uff0c\u8acb\u7a0d\u5019",
            "\u8cc7\u6e90\u5305\u5b89\u88dd\u5931\u6557\uff01",
            "\u7121\u6cd5\u78ba\u5b9a\u8cc7\u6e90\u89e3\u58d3\u5927\u5c0f\uff01",
            "\u6b63\u5728\u4e0b\u8f09\u66f4\u65b0\uff0c\u8acb\u7a0d\u5019"};

    static {
        // Fallback table for every non-null code other than "zh-TW" and "en-AR".
        arCNTips = new String[]{"游戏更新", "关闭", "下载更新", "是否下载安装包？", "马上下载", "点击安装更新", "下载更新：", "若自动安装不成功，请在SD卡中手动安装", "确定", "发现新版本，是否开始更新？", "开始更新", "以后再说", "游戏安装", "更新包已经下载完成,是否马上安装？", "马上安装","退出","确定要退出游戏吗？", "取消", "可用空间不足，请清理系统空间后重新开启程序！", "程序包中没有包含只读资源包，请重新安装游戏修复此问题！", "初始化","正在释放资源，请稍候", "资源包安装失败！", "无法确定资源解压大小！", "正在下载更新，请稍候"};
        arENTips = new String[]{"Game update", "Close", "Download", "Do you want to download the installation package?", "Download right now", "Click Install update", "Download progress:", "If the auto install is not successful, please install it manually in SD card", "OK", "Discover new version, do you want to update?", "Start", "Later", "Game installation", "The update package has already been downloaded. Do you want to install it now?", "Install","Quit","Are you sure you want to quit the game? ","Cancel","Insufficient space available, please clean up system space and restart the program!","The package contains no read-only resource packs. Please reinstall the game to fix this problem!","Initialization","Releasing resources, please wait", "Resource pack installation failed!", "Unable to determine resource extraction size!", "Downloading update package, please wait"};
    }

    /**
     * Picks the table by exact, case-sensitive match on mLanguage, then bounds-checks the index
     * against that table. For example, index 8 gives "OK" under "en-AR" and "确定" under "en-US",
     * while -1 or 25 gives "???".
     */
    public static String getLanguageTips(int index) {
        if (mLanguage.equals("zh-TW")) {
            if (index >= 0 && index < arTWTips.length) {
                return arTWTips[index];
            }
        } else if (mLanguage.equals("en-AR")) {
            if (index >= 0 && index < arENTips.length) {
                return arENTips[index];
            }
        } else if (index >= 0 && index < arCNTips.length) {
            return arCNTips[index];
        }
        // Reached for any index outside 0 to length-1 of the chosen table.
        return "???";
    }

    /**
     * The code is stored unchecked, so any value other than "zh-TW" or "en-AR", such as "en-US",
     * selects the simplified Chinese table.
     */
    public static void setLanguage(String s) {
        mLanguage = s;
    }
}
