/*
 * Builds a plain-text error report from a Throwable and writes it to external storage.
 * generateReport first turns the exception and its whole cause chain into text.
 * createAndSaveReport then adds application details, device details and a timestamp, and
 * saveReport writes the result into a log directory chosen by the report type. The text and the
 * file path come back together in a Report. createAndSaveReport assigns the shared static settings
 * before saveReport reads it, so saveReport cannot be called on its own first.
 */
package com.PelvoVia.General.Core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.PelvoVia.General.Settings;
import com.PelvoVia.General.Utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorReporter {

    private static final String logTag = ErrorReporter.class.getName();

    /**
     * These values pick the output directory and the file prefix in saveReport: fatal_log for
     * fatal reports and error_record_log for recorded errors.
     */
    public static final int TYPE_EXCEPTION_FATAL = 1;
    public static final int TYPE_EXCEPTION_ERROR_RECORD = 2;

    /**
     * Holds the report text together with the path of its saved file. The text is always filled,
     * while the path is empty when saving was skipped or failed.
     */
    public static class Report {

        private String path = "";
        private String text = "";

        public Report(String report, String path) {

            this.text = report;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public String getText() {
            return text;
        }
    }

    private static PackageManager packManager = null;
    private static ApplicationInfo appInfo = null;
    private static PackageInfo packInfo = null;

    private static Settings settings = null;

    /**
     * Callers pass one of the TYPE_ constants as typeError.
     */
    public static ErrorReporter.Report generateReport(Context context,
                                       Throwable exception, int typeError) {

        String exceptionInfo = getSummaryInfoForException(exception);

        ErrorReporter.Report report = createAndSaveReport(context, exceptionInfo,
                typeError);

        return report;
    }

    @TargetApi(9)
    private static ErrorReporter.Report createAndSaveReport(Context context,
                              String summaryInfoException, int typeError) {

        StringBuilder errorReport = new StringBuilder();

        // This is kept in the static field because saveReport reads it later to choose the output
        // directory.
        settings = new Settings(context);

        DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");

        errorReport.append(summaryInfoException);

        //Информация о приложении
        packManager = context.getPackageManager();

        // If the package lookup throws, the application section is left out and the report still
        // goes on with device info and the timestamp.
        try {
            appInfo = packManager.getApplicationInfo(context.getPackageName(), 0);
            packInfo = packManager.getPackageInfo(context.getPackageName(), 0);

            errorReport.append("\n/------Информация о приложении------//");

            errorReport.append("\n  Название приложения: ")
                    .append(packManager.getApplicationLabel(appInfo));
            errorReport.append("\n  Название пакета: ").append(packInfo.packageName);
            errorReport.append("\n  Версия приложения: ").append(packInfo.versionName);
            errorReport.append("\n  Код приложения: ").append(packInfo.versionCode);

            // firstInstallTime and lastUpdateTime exist only from API 9, which is why this check
            // and the TargetApi annotation are here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                errorReport.append("\n  Впервые установлено: ")
                        .append(dateFormat.format(new Date(packInfo.firstInstallTime)));
                errorReport.append("\n  Последнее обновление: ")
                        .append(dateFormat.format(new Date(packInfo.lastUpdateTime)));
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        errorReport.append(Utils.getDeviceInfo());

        errorReport.append("\n \n Дата формирования отчета: " +
                dateFormat.format(new Date(System.currentTimeMillis())));

        String reportPath = saveReport(errorReport, typeError);

        Report report = new Report(errorReport.toString(), reportPath);

        return report;
    }

    /**
     * Returns the written file's path, or an empty string when storage is not mounted or writing
     * fails.
     */
    private static String saveReport(StringBuilder errorReport, int typeError) {

        String reportPath = "";

        String outputDir = "";
        String fileName = "";
        String state = Environment.getExternalStorageState();

        Date curData = new Date(System.currentTimeMillis());
        DateFormat formatFileName =
                new SimpleDateFormat("[dd-MM-yyyy]_[HH-mm-ss]");

        // Nothing is written unless external storage is mounted, and in that case reportPath stays
        // empty.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // Any typeError other than the two constants leaves outputDir and fileName as empty
            // strings.
            switch (typeError) {

                case TYPE_EXCEPTION_FATAL:

                    outputDir = settings.getOutputDirLogsFatal();
                    fileName = String.format("fatal_log-%s.log",
                            formatFileName.format(curData));
                    break;

                case TYPE_EXCEPTION_ERROR_RECORD:

                    outputDir = settings.getOutputDirLogsErrorRecord();
                    fileName = String.format("error_record_log-%s.log",
                            formatFileName.format(curData));
                    break;
            }

            File outputFile = new File(outputDir, fileName);

            File outputDirFiles = outputFile.getParentFile();

            reportPath = outputFile.getPath();

            boolean isExistDirLogs = true;

            // A write is attempted only if the directory already exists or mkdirs manages to
            // create it.
            if (!outputDirFiles.isDirectory()) {
                isExistDirLogs = outputDirFiles.mkdirs();
            }

            if (isExistDirLogs) {

                FileWriter objWriter = null;

                try {

                    // The writer opens in append mode. File names only go down to the second, as
                    // in fatal_log-[dd-MM-yyyy]_[HH-mm-ss].log, so two reports of the same type in
                    // one second end up in the same file, one after the other.
                    objWriter = new FileWriter(outputFile, true);

                    objWriter.write(errorReport.toString());

                    Log.e(logTag, "Отчет об ошибке сохранен в: " + reportPath);

                } catch (IOException iOEx) {

                    iOEx.printStackTrace();

                    // A failed write or close clears the path, so the caller gets an empty path
                    // for a file that may be incomplete.
                    reportPath = "";

                } finally {

                    if (objWriter != null) {

                        try {
                            objWriter.close();
                        } catch (IOException iOEx) {
                            iOEx.printStackTrace();
                            reportPath = "";
                        }
                    }
                }
            }
        }

        return reportPath;
    }

    //================Подготовленные данные об исключении для включения в отчет==//

    private static String getSummaryInfoForException(Throwable e) {

        StringBuilder sb = new StringBuilder();

        sb.append("\n\n//------Информация об ошибке------//")
          .append("\n  Exception: " + e.getClass().getName())
          .append("\n  Сообщение: " + e.getMessage())
          .append("\n  Стэк: " + Log.getStackTraceString(e));

        // The top exception's own fields are written above, and its causes follow in order, each
        // under an Exception CAUSE heading.
        Throwable cause = e.getCause();

        processThrowable(cause, sb);

        return sb.toString();
    }

    /**
     * Recurses through getCause() until it returns null, adding one block per cause. For example,
     * A caused by B caused by C adds two blocks, one for B and one for C.
     */
    private static void processThrowable(Throwable e, StringBuilder sb) {

        if (e != null) {

            sb.append("\n\n  Exception CAUSE: ")
                    .append(e.getClass().getName())
                    .append("\n  Сообщение: ").append(e.getMessage())
                    .append("\n  Стэк: ").append(Log.getStackTraceString(e));

            Throwable cause = e.getCause();

            processThrowable(cause, sb);

        }
    }

}
