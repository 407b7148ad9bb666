/*
 * Runs an external command and returns its output lines, stdout first and then stderr, in one
 * list, then destroys the child process if it is still alive. SystemProperties uses it to capture
 * getprop output.
 */
package com.veltevio.sdkf.device;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * ProcessUtil
 * 
 *
 */
public final class ProcessUtil {

	/**
	 * exitValue throws IllegalThreadStateException while the process is still running, so reaching
	 * the next line means it has exited.
	 */
	public static boolean isRunning(Process process) {
		boolean isRunning = true;
		try {
			process.exitValue();
			isRunning = false;
		} catch (IllegalThreadStateException e) {
		}
		return isRunning;
	}

	/**
	 * Stdout is read to the end before stderr; a read error ends that stream quietly and keeps the
	 * lines already read. If exec fails, the list is empty.
	 */
	public static List runCommand(Context ctx, String[] cmd) {
		BufferedReader br = null;
		BufferedReader errBr = null;
		Process process = null;
		List list = new ArrayList();
		try {
			process = Runtime.getRuntime().exec(cmd);
			br = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line;
			try {
				while ((line = br.readLine()) != null) {
					list.add(line);
				}
			} catch (Throwable e) {
			}
			errBr = new BufferedReader(new InputStreamReader(
					process.getErrorStream()));
			try {
				while ((line = errBr.readLine()) != null) {
					list.add(line);
				}
			} catch (Throwable e) {
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (errBr != null) {
				try {
					errBr.close();
				} catch (IOException e) {
				}
			}
			// A child still alive after both streams close is destroyed so it does not outlive the
			// call.
			try {
				if (process != null && isRunning(process)) {
					process.destroy();
				}
			} catch (Throwable e) {
			}
		}
		return list;
	}

}
