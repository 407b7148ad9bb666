/*
 * Holds, in one eagerly created instance, the ClipboardManager passed to setClipBoardMgr; the
 * field stays null until that is called.
 */
package com.lanrinex.sg2d.android.clip;

import android.content.ClipboardManager;

public class ClipBoard {
	private static ClipBoard singleton = new ClipBoard();
	private ClipboardManager mClipBoardMgr;

	public static ClipBoard getSingleton() {
		return singleton;
	}

	public void setClipBoardMgr(ClipboardManager mgr) {
		mClipBoardMgr = mgr;
	}
}
