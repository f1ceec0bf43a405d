/*
 * Sends ACRA crash reports to Parse: the full report is written to text and uploaded as a file,
 * then a summary object that points to that file is saved. Both save() calls block, so the work
 * runs on whichever thread ACRA calls send on. A ParseException is rethrown as
 * ReportSenderException so ACRA sees the send fail, while any other exception is only logged.
 */
package ru.pelraro.my.util;

import android.content.Context;
import android.os.Build;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * ACRA sender that stores crash reports as objects on Parse, with the full report attached as a file.
 */
public class ParseComAcraSender implements ReportSender {

    public static final String TAG = "ParseComAcraSender";

    private Context ctx;
    /**
     * Set by getHeader for each report and read only there.
     */
    private String stackTrace;

    public ParseComAcraSender(Context ctx) {
        this.ctx = ctx;
    }

    @Override
	public void send(CrashReportData report) throws ReportSenderException {
        try {
            String traceInfo = getTraceInfo(report);

            ByteArrayOutputStream byteArrayPersFile = new ByteArrayOutputStream();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byteArrayPersFile.write(traceInfo.getBytes());

            new Date();

            ParseFile traceFile = new ParseFile("trace.txt", byteArrayPersFile.toByteArray());
            // The file is saved first so that the summary object can reference an uploaded file.
            traceFile.save();
            byteArrayPersFile.close();

            ParseObject crashReport = getHeader(report);
            crashReport.put("FullInfo", traceFile);
            crashReport.save();
        } catch (ParseException e) {
            DebugLog.e(TAG, "Parse.com ERROR", e);
            throw new ReportSenderException("Parse.com ERROR", e);
        } catch (Exception e) {
            DebugLog.e(TAG, "ERROR", e);
        }
    }

    private ParseObject getHeader(CrashReportData report) {

        // The class name carries the version code, so each version code's reports go to their own
        // class; version code 57 gives "MyWorld_57".
        ParseObject crashReport = new ParseObject("MyWorld_" + report.get(ReportField.APP_VERSION_CODE));
        crashReport.put("brand", Build.MANUFACTURER);
        crashReport.put("model", report.get(ReportField.PHONE_MODEL));
        stackTrace = report.get(ReportField.STACK_TRACE);
        // "what" holds the first line of the stack trace; an empty trace splits into one empty
        // element, and with no trace the field is not set.
        if (stackTrace != null) {
            String[] traceArr = stackTrace.split("\n");
            if (traceArr.length > 0) {
                crashReport.put("what", traceArr[0]);
            } else {
                crashReport.put("what", "unknown");
            }
        }
        crashReport.put("android", Build.VERSION.RELEASE);
        crashReport.put("login", PrefUtils.getLogin());
        // true when the report carries any IS_SILENT value, whatever that value is.
        crashReport.put("is_silent", report.get(ReportField.IS_SILENT) != null);
        return crashReport;
    }

    private String getTraceInfo(CrashReportData report) {
        StringBuilder info = new StringBuilder();
        // This is the time of sending, not the time of the crash.
        Date now = new Date();
        info.append("Date: " + now + "\n");
        info.append("Report ID: " + report.get(ReportField.REPORT_ID)).append("\n");
        info.append("Login: ").append(PrefUtils.getLogin()).append("\n");
        info.append("App version code/name: " + report.get(ReportField.APP_VERSION_CODE)).append("/").append(report.get(ReportField.APP_VERSION_NAME)).append("\n");
        info.append("User app start date: ").append(report.get(ReportField.USER_APP_START_DATE)).append("\n");
        info.append("Memory: TOTAL: ").append(report.get(ReportField.TOTAL_MEM_SIZE)).append(" / AVAIL: ").append(report.get(ReportField.AVAILABLE_MEM_SIZE)).append("\n");
        info.append("\nSTACK TRACE:\n\n");
        // Missing fields are appended as the text "null".
        info.append(report.get(ReportField.STACK_TRACE));
        info.append("\nINITIAL CONFIGURATION:\n\n");
        info.append(report.get(ReportField.INITIAL_CONFIGURATION));
        info.append("\nBUILD:\n\n");
        info.append(report.get(ReportField.BUILD));
        info.append("\nLOGCAT:\n\n");
        info.append(report.get(ReportField.LOGCAT));
        info.append("\nCUSTOM: \n\n").append(report.get(ReportField.CUSTOM_DATA)).append("\n");
        return info.toString();
    }
}
