/*
 * Holds the launcher icon id, used as the icon of the install progress dialog.
 */
package com.lanrinex.sgzclient;

public class Resources {
	public static int DefaultIcon = R.drawable.ic_launcher;
}
