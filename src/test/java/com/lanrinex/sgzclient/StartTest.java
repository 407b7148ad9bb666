/*
 * Checks the launch path: the splash screen's intent opens MainActivity, which passes its language
 * and channel to the engine before initializing it and makes the GL view the content view's first
 * child.
 */
package com.lanrinex.sgzclient;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;

public class StartTest extends GameTest {

	@Test
	public void splashOpensMainActivityWhichHandsItsParametersToTheEngine() {
		MainActivity main = startGame();
		List<String> log = engineLog();
		for (String line : log) {
			// Prints the engine calls to standard output so a wrong order can be read from the
			// test report.
			System.out.println("[sgzClient] " + line);
		}
		int language = log.indexOf("applicationSetParam language=zh_CN");
		int spid = log.indexOf("applicationSetParam spid=elang");
		int init = indexOfPrefix(log, "applicationInitialize");
		// A missing entry gives -1, which breaks this chain: language must be found, and each
		// later step must come after the one before.
		assertTrue(language >= 0 && spid > language && init > spid);
		View content = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(main.getGLESView(), content);
	}

	private static int indexOfPrefix(List<String> log, String prefix) {
		for (int i = 0; i < log.size(); i++) {
			if (log.get(i).startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}
}
