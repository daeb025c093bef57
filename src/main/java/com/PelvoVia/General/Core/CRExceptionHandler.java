/*
 * Reports every uncaught exception. It logs the stack trace, asks ErrorReporter for a fatal
 * report, then passes the exception to the previous default handler.
 */
package com.PelvoVia.General.Core;

import android.content.Context;
import android.util.Log;

public class CRExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String logTag = CRExceptionHandler.class.getName();

    Thread.UncaughtExceptionHandler oldHandler;

    private Context context;

    public CRExceptionHandler(Context ctx) {
        context = ctx;
        // Captured when the object is built, so the handler that was default at that moment is the
        // one called afterwards.
        oldHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        Log.e(logTag, "Произошло необработанное исключение: " + Log.getStackTraceString(ex));
        ErrorReporter.generateReport(context, ex, ErrorReporter.TYPE_EXCEPTION_FATAL);

        if (oldHandler != null) {
            // Delegating keeps the previous handler's behaviour after the report is made.
            oldHandler.uncaughtException(t, ex);
        }
    }
}
