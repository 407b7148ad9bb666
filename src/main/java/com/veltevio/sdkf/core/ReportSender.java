package com.veltevio.sdkf.core;

import com.veltevio.sdkf.cache.HttpClient;
import com.veltevio.sdkf.cache.RequestException;
import com.veltevio.sdkf.cache.Response;
import com.veltevio.sdkf.network.UrlHttpClient;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * ReportSender: a report to post to CrashConfig.reportUrl
 *
 */
public final class ReportSender {

    private static final HttpClient client = new UrlHttpClient();

    private final String body;

    ReportSender(String body) {
        this.body = body;
    }

    /**
     * endSession: the report that session name ended because of info
     */
    public static ReportSender endSession(String name, String info, Map<String, ?> extra) {
        StringBuilder text = new StringBuilder();
        text.append("session end: ").append(name).append('\n');
        appendExtra(text, extra);
        text.append("info:\n").append(info);
        return new ReportSender(text.toString());
    }

    /**
     * appendExtra: one "key: value" line for each entry of extra, if any
     */
    static void appendExtra(StringBuilder text, Map<String, ?> extra) {
        if (extra == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : extra.entrySet()) {
            text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
    }

    /**
     * send: posts the report and returns once callback (if any) has been told the outcome.
     * The post runs on its own thread, as Android forbids network calls on the main thread.
     */
    public void send(SendCallback callback) {
        Thread worker = new Thread(() -> post(callback), "ReportSender");
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void post(SendCallback callback) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "text/plain; charset=utf-8");
        try {
            Response response = client.execute(CrashConfig.reportUrl, headers, body.getBytes(StandardCharsets.UTF_8));
            if (callback != null) {
                callback.onSuccess(response);
            }
        } catch (RequestException e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }
}
