/*
 * Shared constants: the folder names and the paths built from them under one root folder, the
 * date-time patterns for the database, the display and file names, the file-name format strings,
 * and the integer codes for call type, record type and notification ids.
 */
package com.PelvoVia.General;

/**
 * Файл с константами и типами
 */

public class Const {

    // структура каталогов
    public static final String DefaultFolder = ".CVRecorder";
    public static final String DefaultFolderInc = "Incoming";
    public static final String DefaultFolderOut = "Outgoing";
    public static final String DefaultFolderDictaphone = "Dictaphone";

    public static final String DefaultFolderLogs = "Logs";
    public static final String DefaultFolderLogsFatal = "Fatal";
    public static final String DefaultFolderLogsErrorRecord = "ErrorRecord";
    public static final String DefaultFolderLogsTracing = "Tracing";


    /**
     * Each path is absolute-style with a slash on both ends, for example "/.CVRecorder/Incoming/".
     * The log paths nest one level deeper under Logs.
     */
    public static final String DefaultPathInc = "/" + DefaultFolder + "/" + DefaultFolderInc + "/";
    public static final String DefaultPathOut = "/" + DefaultFolder + "/" + DefaultFolderOut + "/";
    public static final String DefaultPathDictaphone = "/" + DefaultFolder + "/" + DefaultFolderDictaphone + "/";
    public static final String DefaultPathLogs = "/" + DefaultFolder + "/" + DefaultFolderLogs + "/";
    public static final String DefaultPathLogsFatal = "/" + DefaultFolder + "/" + DefaultFolderLogs + "/" + DefaultFolderLogsFatal + "/";
    public static final String DefaultPathLogsErrorRecord = "/" + DefaultFolder + "/" + DefaultFolderLogs + "/" + DefaultFolderLogsErrorRecord + "/";
    public static final String DefaultPathLogsTracing = "/" + DefaultFolder + "/" + DefaultFolderLogs + "/" + DefaultFolderLogsTracing + "/";

    public static final String DateFormatDB = "yyyy-MM-dd";
    public static final String TimeFormatDB = "HH:mm:ss";
    public static final String TimeFormatDB_MS = "HH:mm:ss.SSS";
    /**
     * Gives "yyyy-MM-dd HH:mm:ss", the date-time text kept in the database.
     */
    public static final String DateTimeFormatDB = DateFormatDB + " " + TimeFormatDB;                                // дата/время в базе данных
    public static final String DateTimeFormat = "ddMMyyyyHHmmss";                                                   // дата/время одной строкой
    public static final String DateTimeFormatForView = "dd MMM yyyy, HH:mm:ss";
    public static final String DateTimeFormatOneDay = "[dd-MM-yyyy]";

    /**
     * The brackets are literal characters in the output, so a time becomes
     * "[dd-MM-yyyy]_[HH-mm-ss]".
     */
    public static final String DateTimeFormatForFileRealTime = "[dd-MM-yyyy]_[HH-mm-ss]";
    /**
     * Takes four arguments in order: caller name, number, formatted time and extension. FakeData
     * fills them as "[name]_[number]_" plus the time and ".ext".
     */
    public static final String FormatFileCallRecords = "[%s]_[%s]_%s.%s";                                          //Наименование файла для записи звонков формирования файла
    /**
     * Takes three arguments: one bracketed field, then a time string, then the extension after the
     * dot.
     */
    public static final String FormatFileVoiceRecords = "[%s]_%s.%s";                                          //Наименование файла для записи дикторфона формирования файла


    /**
     * Call direction codes passed as the call type to CRCHelper.createContentValues: 1 is
     * incoming, 2 is outgoing.
     */
    public static class TypeCall {
        public static final int INC = 1;
        public static final int OUT = 2;
    }



    public static class TypeRecord
    {
        public static final int CALL_RECORD = 1;
        public static final int DICTAPHONE_RECORD = 2;
    }


    // email поддержки
    public static final String EMAIL_SUPPORT = "support@app.example";

    /**
     * Distinct ids 1 to 6, so notifications of different kinds don't replace each other.
     */
    public static class NotificationsID {
        public static final int NOTIFY_DEF_ID = 1;
        public static final int NOTIFY_DATA_SCAN_ID = 2;
        public static final int NOTIFY_PLAYER_ID = 3;
        public static final int NOTIFY_DICTAPHONE_ID = 4;
        public static final int NOTIFY_AUTO_CLEAR_ID = 5;
        public static final int NOTIFY_DATA_TRANSFER = 6;
    }


}
