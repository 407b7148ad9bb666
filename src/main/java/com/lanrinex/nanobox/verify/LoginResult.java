/*
 * Holds the user ID a channel login reported; it is null when the login failed (code 5).
 */
package com.lanrinex.nanobox.verify;

public class LoginResult {

	private String mUserId;

	public LoginResult(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}
}
