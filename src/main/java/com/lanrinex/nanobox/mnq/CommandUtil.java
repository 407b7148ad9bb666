/*
 * Lazily created singleton with two helpers. exec runs one command line through a new sh process
 * and returns its standard output. getProperty reads an Android system property by reflection.
 * Both catch their failures and return null instead of throwing.
 */
package com.lanrinex.nanobox.mnq;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class CommandUtil {

	private CommandUtil() {
	}

	/**
	 * Holder idiom: INSTANCE is created on the first getSingleInstance call, and class
	 * initialisation makes that creation thread-safe.
	 */
	private static class SingletonHolder {
		private static final CommandUtil INSTANCE = new CommandUtil();
	}

	public static final CommandUtil getSingleInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * 返回从BufferedInputStream读取出来的String
	 */
	private static String getStrFromBufferInputStream(BufferedInputStream inputStream) {
		if (null == inputStream) {
			return "";
		}
		byte[] buffer = new byte[512];  
		int len = 0;
		StringBuilder fileBuffer = new StringBuilder();
		try {
			// Reads in 512-byte chunks until read returns -1 at end of stream, decoding each chunk
			// with the default charset.
			do{
				len = inputStream.read(buffer);
				if(len>0){
					String fileBufferStr = new String(buffer,0,len);
					fileBuffer.append(fileBufferStr);
				}
			} while(len>0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fileBuffer.toString();
	}

	/**
	 * 执行一条Shell命令
	 */
	public String exec(String strCmd) {
		Process process = null;
		BufferedInputStream bufferisr = null;
		BufferedOutputStream bufferosw = null;
		try {
			process = Runtime.getRuntime().exec("sh");
			bufferosw = new BufferedOutputStream(process.getOutputStream());
			bufferisr = new BufferedInputStream(process.getInputStream());
			// Only stdout is read; stderr is never consumed, so error text from the command does
			// not appear in the result.
			bufferosw.write(strCmd.getBytes());
			bufferosw.write('\n');
			bufferosw.flush(); // 清空缓冲区，将命令发出
			// Closing stdin lets sh reach end of input and exit after the one command, which is
			// what lets the read loop below finish.
			bufferosw.close(); // 关闭输出流 发送命令完毕
			String str = getStrFromBufferInputStream(bufferisr); // 读到命令结束, 输出多时不会堵住命令
			process.waitFor(); // 等待命令执行完成
			return str;
		} catch (Exception e) {
		} finally { // 释放资源
			if (null != bufferosw) {
				try {
					bufferosw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != bufferisr) {
				try {
					bufferisr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The finally block also runs after a normal return, so the process is destroyed once
			// waitFor has returned.
			if (null != process) {
				process.destroy();
			}
		}
		return null;
	}

	public String getProperty(String property) {
		String value = null;
		try {
			Class<?> spClz = Class.forName("android.os.SystemProperties");
			// SystemProperties.get(String) is static, so invoke gets a null receiver; any
			// reflection failure is caught and yields null.
			Method method = spClz.getMethod("get", new Class<?>[] { String.class });
			Object obj = method.invoke(null, new Object[] { property });
			if (obj != null) {
				value = (String) obj;
			}
		} catch (Throwable e) {
		}
		return value;
	}

}
