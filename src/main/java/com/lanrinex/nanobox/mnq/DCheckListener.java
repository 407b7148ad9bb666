/*
 * Callback that receives the finished CheckResult from CheckMnqTask's onPostExecute, on the main
 * thread.
 */
package com.lanrinex.nanobox.mnq;

public interface DCheckListener {
	
	void onCheckFinish(CheckResult checkResult);
	
}
