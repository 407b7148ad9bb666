/*
 * Builds request signatures as an MD5 lowercase hex digest over the sorted, non-empty parameters
 * followed by the secret.
 */
package com.lanrinex.nanobox.verify;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class NaNoProxy {

	/**
	 * 签名: 参数按key排序拼成k=v&k=v, 后接密钥, 取MD5小写十六进制
	 * 空的key或value不会被发送 (HttpUtils.urlParamsFormat), 也不参与签名
	 */
	public static String signParams(Map<String, String> params, String secret) {
		StringBuilder sb = new StringBuilder();
		// TreeMap orders keys in natural String order; for example {b=2, a=1, c=""} becomes
		// "a=1&b=2", and the secret is then appended with no separator.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(entry.getKey()).append("=").append(entry.getValue());
		}
		sb.append(secret);
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Masking with 0xff stops negative bytes from sign-extending, so each byte gives
				// exactly two hex digits; for example -1 gives "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException("MD5 sign failed", e);
		}
	}
}
