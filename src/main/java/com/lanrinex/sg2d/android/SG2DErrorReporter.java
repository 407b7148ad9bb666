/*
 * A single callback that reports an error as a title and message body.
 */
package com.lanrinex.sg2d.android;

public interface SG2DErrorReporter {
	public void reportError(String title, String body);
}
