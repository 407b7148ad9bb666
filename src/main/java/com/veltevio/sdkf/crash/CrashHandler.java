/*
 * Handles an uncaught exception by turning its full stack trace, causes included, into an
 * unhandled-error report. It ends every registry session whose value is non-null using that
 * report's info and removes all entries, then submits the report. It notifies the configured crash
 * listener if one is set. Last, it passes the thread and exception to the handler given at
 * construction.
 */
package com.veltevio.sdkf.crash;

import com.veltevio.sdkf.core.ErrorReport;
import com.veltevio.sdkf.core.ErrorType;
import com.veltevio.sdkf.core.CrashConfig;
import com.veltevio.sdkf.core.ReportSender;
import com.veltevio.sdkf.core.SendCallback;
import com.veltevio.sdkf.core.SessionRegistry;
import com.veltevio.sdkf.core.Severity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(final Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {

        // get the stack trace as string (printStackTrace prints the causes too)

        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        ex.printStackTrace(writer);

        final ErrorReport report = new ErrorReport(Severity.error,
                stringWriter.toString(), ErrorType.UNHANDLED, null);

        // report each open session and clear the registry
        Iterator iterator = SessionRegistry.sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // end session
            if (entry.getValue() != null) {
                // Registry keys carry a prefix that is stripped to get the session name passed to
                // endSession.
                ReportSender.endSession(((String) entry.getKey()).replace("TStart:name:", ""), report.getInfo(), null).send(new SendCallback());
            }
            iterator.remove();
        }
        report.submit(null);

        if (CrashConfig.crashListener != null) {
            CrashConfig.crashListener.onCrash(new Exception(ex));
        }

        // The constructor's handler must not be null, because it is always called here.
        defaultHandler.uncaughtException(thread, ex);

    }

}
