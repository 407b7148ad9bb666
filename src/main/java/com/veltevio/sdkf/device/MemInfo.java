/*
 * Re-reads /proc/meminfo on each call and turns the kB fields it needs into byte counts in a
 * MemoryStats. A field that is absent or fails to parse stays 0, and DeviceInfo.getMemoryInfo
 * relies on that to choose its fallback.
 */
package com.veltevio.sdkf.device;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * MemInfo
 * 
 *
 */
public final class MemInfo {
	/**
	 * Holds the latest parse, but getMemInfo re-reads the file each time instead of returning it.
	 */
	private static MemoryStats cachedInfo = null;

	public static MemoryStats getMemInfo() {
		cachedInfo = parseMemInfo();
		return cachedInfo;
	}

	private static MemoryStats parseMemInfo() {
		MemoryStats stats = new MemoryStats();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			// stop once the total and either the available value or all of free, buffers and cached are known
			while ((line = br.readLine()) != null
					&& (stats.total == 0 || stats.available == 0
							&& (stats.free == 0 || stats.buffers == 0 || stats.cached == 0))) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				// Prefix matching on the trimmed line keeps "SwapCached" from being taken as
				// "Cached".
				if (line.startsWith("MemTotal")) {
					stats.total = parseKbValue(line, "MemTotal");
				} else if (line.startsWith("MemFree")) {
					stats.free = parseKbValue(line, "MemFree");
				} else if (line.startsWith("MemAvailable")) {
					stats.available = parseKbValue(line, "MemAvailable");
				} else if (line.startsWith("Buffers")) {
					stats.buffers = parseKbValue(line, "Buffers");
				} else if (line.startsWith("Cached")) {
					stats.cached = parseKbValue(line, "Cached");
				}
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
		}
		return stats;
	}

	private static long parseKbValue(String line, String field) {
		long val = 0;
		try {
			// Takes the text after the colon and spaces, strips "kb", and shifts left by 10 to
			// turn kB into bytes: "MemTotal:  3891200 kB" gives 3891200 << 10 = 3984588800.
			val = Long.parseLong(line.split(":\\s+", 2)[1].toLowerCase()
					.replace("kb", "").trim()) << 10;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return val;
	}

}
