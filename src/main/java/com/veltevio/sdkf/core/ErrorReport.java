package com.veltevio.sdkf.core;

import com.veltevio.sdkf.device.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * ErrorReport: the text of an error report, made when the error happens
 *
 */
public class ErrorReport {

    private final String info;

    /**
     * stack is the stack trace text, with its whole cause chain
     */
    public ErrorReport(Severity severity, String stack, ErrorType type, Map<String, ?> extra) {
        long[] memory = DeviceInfo.getMemoryInfo();
        StringBuilder text = new StringBuilder();
        text.append("severity: ").append(severity).append('\n');
        text.append("type: ").append(type).append('\n');
        text.append("time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date())).append('\n');
        text.append("memory available: ").append(memory[0]).append('\n');
        text.append("memory total: ").append(memory[1]).append('\n');
        ReportSender.appendExtra(text, extra);
        text.append("stack:\n").append(stack);
        info = text.toString();
    }

    /**
     * getInfo: the report text
     */
    public String getInfo() {
        return info;
    }

    /**
     * submit: posts the report, see ReportSender.send
     */
    public void submit(SendCallback callback) {
        new ReportSender(info).send(callback);
    }
}
