/*
 * Looks up Android system properties by running getprop once through ProcessUtil. It parses the
 * "[name]: [value]" lines into a static map that later calls reuse. The method is synchronized on
 * the class, so concurrent first calls fill the map only once.
 */
package com.veltevio.sdkf.device;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SystemProperties
 * 
 *
 */
public final class SystemProperties {

	private static Map cache = null;

	public static synchronized String getProperty(Context ctx, String name) {
		String property = null;
		if (name != null && !name.trim().equals("")) {
			// A still-empty map triggers another run, so if getprop yields no matching lines,
			// every call runs the command again.
			if (cache == null || cache.isEmpty()) {
				cache = new HashMap();
				List data = ProcessUtil.runCommand(ctx, new String[] {
						"/system/bin/sh", "-c", "getprop" });
				if (data != null && data.size() > 0) {
					// Group 1 is the name and group 2 the value, which may be empty:
					// "[ro.product.cpu.abi]: [arm64-v8a]" maps ro.product.cpu.abi to arm64-v8a.
					Pattern p = Pattern.compile("\\[(.+)\\]: \\[(.*)\\]");
					Iterator i = data.iterator();
					while (i.hasNext()) {
						String line = (String) i.next();
						Matcher m = p.matcher(line);
						if (m.find()) {
							cache.put(m.group(1), m.group(2));
						}
					}
				}
			}
			// Unknown names return null, and a null or blank name returns null without running
			// getprop.
			if (cache.containsKey(name)) {
				property = (String) cache.get(name);
			}
		}

		return property;
	}
}
