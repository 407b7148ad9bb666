/*
 * Sends form-encoded POST requests and returns the response body as a string. httpPost builds the
 * body with urlParamsFormat, writes it to the connection, checks for HTTP 200, and then reads the
 * reply line by line. A non-200 status or any exception gives back null.
 */
package com.lanrinex.nanobox.mnq;

import android.text.TextUtils;

import com.lanrinex.nanobox.log.NaNoLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

    /**
     * Returns null on a non-200 status or on any exception, since result is only set after the
     * body is read. Line breaks are lost: readLine strips them and the lines are joined with no
     * separator, so a reply of "a\nb" comes back as "ab".
     */
    public static String httpPost(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        InputStreamReader in = null;
        String result = null;
        try {
            NaNoLog.i("the POST request url is :[" + url + "]; params is [" + params + "]");
            String paramStr = "";

            // A null map sends an empty body rather than failing.
            if (params != null) {
                paramStr = urlParamsFormat(params, "UTF-8");
            }
            URL postUrl = new URL(url);
            conn = (HttpURLConnection) postUrl.openConnection();
            // Both timeouts are in milliseconds, so each of connect and read may block for up to 5
            // seconds.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Charset", "utf-8");
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char; paramStr is URL-encoded by
            // urlParamsFormat, so it holds ASCII only.
            out.writeBytes(paramStr);
            out.flush();
            out.close();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                NaNoLog.e("get connection failed. the response code is[" + conn.getResponseCode() + "]; url is [" + url + "]");
                return result;
            }

            in = new InputStreamReader(conn.getInputStream());
            BufferedReader br = new BufferedReader(in);
            StringBuffer sb = new StringBuffer();
            String line;
            while((line = br.readLine()) != null) {
                sb.append(line);
            }

            result = sb.toString();
            NaNoLog.i("the POST request result is [" + result + "]");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Entries whose key or value is null or empty are skipped, and the rest are joined as
     * key=value with "&". For example, {a:"1", b:"", c:"x y"} gives "a=1&c=x+y", in the map's key
     * iteration order. An unsupported encode name throws UnsupportedEncodingException.
     */
    public static String urlParamsFormat(Map<String, String> params, String encode) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                key = URLEncoder.encode(key, encode);
                value = URLEncoder.encode(value, encode);
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(key);
                sb.append("=");
                sb.append(value);
            }
        }
        return sb.toString();
    }
}
