/*
 * Callback pair for showSelectDialog: clickOk on OK, cancel on Cancel.
 */
package com.lanrinex.sgzclient.sp.MNM;

public interface OnSelectClickListener {
    void clickOk();
    void cancel();
}
