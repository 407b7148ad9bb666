/*
 * Holds the emulator verdict plus the rule code, log id and tips text copied from a positive
 * server reply. The defaults are false, 0, 0 and null, and toString prints all four.
 */
package com.lanrinex.nanobox.mnq;

public class CheckResult {
	
	/**
	 * 是否是模拟器
	 */
	private boolean isMnq = false;
	/**
	 * 规则码
	 */
	private int mRuleCode = 0;
	/**
	 * 日志id
	 */
	private int mDid = 0;
	/**
	 * 提示信息
	 */
	private String mTips;
	
	public int getDid() {
		return mDid;
	}
	public int getRuleCode() {
		return mRuleCode;
	}
	public String getTips() {
		return mTips;
	}
	public boolean isMnq() {
		return isMnq;
	}
	public void setDid(int did) {
		this.mDid = did;
	}
	public void setMnq(boolean isMnq) {
		this.isMnq = isMnq;
	}
	public void setRuleCode(int ruleCode) {
		this.mRuleCode = ruleCode;
	}
	public void setTips(String tips) {
		this.mTips = tips;
	}
	
	@Override
	public String toString() {
		return "CheckResult [isMnq=" + isMnq + ", mRuleCode=" + mRuleCode
				+ ", mDid=" + mDid + ", mTips=" + mTips + "]";
	}
	
}
