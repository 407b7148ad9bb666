// Stand-in for QuickSDK's QuickSdkApplication (channel sign-in and billing SDK, not available here):
// a plain Application the game's own NaNoApplication extends.
package com.quicksdk;

import android.app.Application;

public class QuickSdkApplication extends Application {
}
