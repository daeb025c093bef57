/*
 * Defines the SQLite schema for call records, voice records, their timed comments, an exception
 * list and three key-value settings tables, and opens that database through SQLiteOpenHelper.
 * Table and column names live in nested constant classes. The CREATE and DROP statements are built
 * from those constants once, when the class loads. onCreate builds every table and both delete
 * triggers in a fresh file. onUpgrade rebuilds only the comment tables and their triggers,
 * carrying their rows across through readRows. The two migration methods copy a records table into
 * a new copy of the current schema and then swap it in place of the old one.
 */
package com.PelvoVia.General.DataModel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Appended to the constructor's directory to form the file path handed to SQLiteOpenHelper.
     */
    public static final String DB_NAME = "PelvoVia.db";
    /**
     * When the file on disk carries a lower version than this, SQLiteOpenHelper calls onUpgrade on
     * the next open, so raising this number is what makes onUpgrade run on existing databases.
     */
    public static final int DB_VERSION = 31;

    public static final String KEY_AS_VALUE_1 = "value_1";
    public static final String KEY_COUNT= "_count";

    //region KEY

    public static final String KEY_ID = "_id";

    //endregion

    //region TABLE GENERAL_SETTINGS and TABLE CALL_RECORDER_SETTINGS and TABLE VOICE_RECORDER_SETTINGS

    public static class Settings{
        /**
         * NAME_TABLE here names the call recorder settings table; the general and voice recorder
         * tables have their own constants, and all three tables share the two columns below.
         */
        public static final String NAME_TABLE = "CALL_RECORDER_SETTINGS";
        public static final String TABLE_GENERAL_SETTINGS = "GENERAL_SETTINGS";
        public static final String TABLE_VOICE_RECORDER_SETTINGS = "VOICE_RECORDER_SETTINGS";

        public static final String COL_KEY = "KEY";
        public static final String COL_VALUE = "VALUE";
    }

    /**
     * KEY is unique with ON CONFLICT REPLACE, so inserting a key that already exists deletes the
     * old row and adds a new one. For example, inserting KEY "a" with VALUE "1" and then VALUE "2"
     * leaves one row holding "2" under a new _id. The other two settings tables use this same
     * layout.
     */
    public static final String DB_CREATE_TABLE_GENERAL_SETTINGS =
            "CREATE TABLE " + Settings.TABLE_GENERAL_SETTINGS + " (" +
                            KEY_ID + " integer primary key autoincrement, " +
                            Settings.COL_KEY + " text not null unique ON CONFLICT REPLACE, " +
                            Settings.COL_VALUE + " text not null" +
                            ");";

    public static final String DB_CREATE_TABLE_CALL_RECORDER_SETTINGS =
            "CREATE TABLE " + Settings.NAME_TABLE + " (" +
                            KEY_ID + " integer primary key autoincrement, " +
                            Settings.COL_KEY + " text not null unique ON CONFLICT REPLACE, " +
                            Settings.COL_VALUE + " text not null" +
                            ");";

    public static final String DB_CREATE_TABLE_VOICE_RECORDER_SETTINGS =
            "CREATE TABLE " + Settings.TABLE_VOICE_RECORDER_SETTINGS + " (" +
                            KEY_ID + " integer primary key autoincrement, " +
                            Settings.COL_KEY + " text not null unique ON CONFLICT REPLACE, " +
                            Settings.COL_VALUE + " text not null" +
                            ");";


    /**
     * IF EXISTS lets these statements run whether or not the table was ever created.
     */
    public static final String DB_DROP_TABLE_GENERAL_SETTINGS = "DROP TABLE IF EXISTS " + Settings.TABLE_GENERAL_SETTINGS;
    public static final String DB_DROP_TABLE_CALL_RECORDER_SETTINGS = "DROP TABLE IF EXISTS " + Settings.NAME_TABLE;
    public static final String DB_DROP_TABLE_VOICE_RECORDER_SETTINGS = "DROP TABLE IF EXISTS " + Settings.TABLE_VOICE_RECORDER_SETTINGS;


    //endregion

    //region TABLE EXCEPTION

    public static class Exceptions{
        public static final String NAME_TABLE = "EXCEPTION";

        public static final String COL_TITLE = "Title";
        public static final String COL_PHONE = "Phone";
        public static final String COL_TYPE = "Type";
        public static final String COL_ACTION = "Action";
    }

    /**
     * Only Phone may be null; Type and Action are plain integers whose meaning is set by whatever
     * code writes them.
     */
    public static final String DB_CREATE_TABLE_BLACK_WHITE_LIST =
                    "CREATE TABLE " + Exceptions.NAME_TABLE + " (" +
                    KEY_ID + " integer primary key autoincrement, " +
                    Exceptions.COL_TITLE + " text not null, " +
                    Exceptions.COL_PHONE + " text, " +
                    Exceptions.COL_TYPE + " integer not null, " +
                    Exceptions.COL_ACTION + " integer not null" +
                    ");";


    public static final String DB_DROP_TABLE_BLACK_WHITE_LIST = "DROP TABLE IF EXISTS " + Exceptions.NAME_TABLE;

    //endregion

    //region TABLE CALL RECORDS

    public static class CallRecords {
        public static final String NAME_TABLE = "CALL_RECORDS";
        /**
         * The create and drop statements for the trigger both use this name, so it must stay the
         * single source of the name.
         */
        public static final String NAME_TRIGGER_DEL_CR_COMMENTS = "tr_delete_cr_comments";

        public static final String COL_NAME_FILE = "NameFile";
        public static final String COL_PATH_FILE = "PathFile";
        public static final String COL_FILE_SIZE = "FileSize";
        public static final String COL_PHONE_SUBSCR = "PhoneSubscr";
        public static final String COL_NAME_SUBSCR = "NameSubscr";
        public static final String COL_NAME_SUBSCR_SRC = "NameSubscr_SRC";
        public static final String COL_DURATION_REC = "DurationRec";
        public static final String COL_DATE_TIME_REC = "DateTimeRec";
        public static final String COL_CALL_TYPE = "CallType";
        public static final String COL_FAVORITE = "Favorite";
        public static final String COL_HIDE = "Hide";
        public static final String COL_IS_EDITED = "IsEdited";
        public static final String COL_COMMENT_SRC = "Comment_SRC";
        public static final String COL_COMMENT = "Comment";
    }

    /**
     * %s stands for the table name, so one schema can create CALL_RECORDS in onCreate and
     * CALL_RECORDS_new in migrationTableCallRecords; the string must go through String.format
     * before execSQL. Only CallType has no default, so every insert must supply it, while the
     * other columns fall back to '' or 0.
     */
    private static final String DB_CREATE_TABLE_CALL_RECORDS = "CREATE TABLE %s (" +
                    KEY_ID + " integer primary key autoincrement, " +
                    CallRecords.COL_NAME_FILE + " text default '', " +
                    CallRecords.COL_PATH_FILE + " text default '', " +
                    CallRecords.COL_FILE_SIZE + " integer default 0, " +
                    CallRecords.COL_PHONE_SUBSCR + " text default '', " +
                    CallRecords.COL_NAME_SUBSCR + " text default '', " +
                    CallRecords.COL_NAME_SUBSCR_SRC + " text default '', " +
                    CallRecords.COL_DURATION_REC + " integer default 0, "+
                    CallRecords.COL_DATE_TIME_REC + " text default '', "+
                    CallRecords.COL_CALL_TYPE + " integer not null, " +
                    CallRecords.COL_FAVORITE + " integer default 0, " +
                    CallRecords.COL_HIDE + " integer default 0, " +
                    CallRecords.COL_IS_EDITED + " integer default 0, " +
                    CallRecords.COL_COMMENT_SRC + " text default '', " +
                    CallRecords.COL_COMMENT + " text default ''" +
                ");";

    public static final String DB_DROP_TABLE_CALL_RECORDS = "DROP TABLE IF EXISTS " + CallRecords.NAME_TABLE;

    //endregion

    //region TABLE VOICE RECORDS

    public static class VoiceRecords{
        public static final String NAME_TABLE = "VOICE_RECORDS";
        public static final String NAME_TRIGGER_DEL_VR_COMMENTS = "tr_delete_vr_comments";

        public static final String COL_NAME_FILE = "NameFile";
        public static final String COL_PATH_FILE = "PathFile";
        public static final String COL_FILE_SIZE = "FileSize";
        public static final String COL_LABEL = "Label";
        public static final String COL_LABEL_SRC = "Label_SRC";
        public static final String COL_DURATION_REC = "DurationRec";
        public static final String COL_DATE_TIME_REC = "DateTimeRec";

        public static final String COL_FAVORITE = "Favorite";
        public static final String COL_HIDE = "Hide";
        public static final String COL_COMMENT = "Comment";
        public static final String COL_COMMENT_SRC = "Comment_SRC";
        public static final String COL_IS_RECORDED = "IsRecorded";
    }

    /**
     * This schema also takes the table name through %s. NameFile is not null and unique, and
     * PathFile and DateTimeRec are not null, so SQLite rejects an insert that omits any of these
     * or repeats a NameFile.
     */
    public static final String DB_CREATE_TABLE_VOICE_RECORDS =
                    "CREATE TABLE %s (" +
                            KEY_ID + " integer primary key autoincrement, " +
                            VoiceRecords.COL_NAME_FILE + " text not null unique, " +
                            VoiceRecords.COL_PATH_FILE + " text not null, " +
                            VoiceRecords.COL_FILE_SIZE + " integer default 0, " +
                            VoiceRecords.COL_LABEL + " text default '', " +
                            VoiceRecords.COL_LABEL_SRC + " text default '', " +
                            VoiceRecords.COL_DURATION_REC + " integer default 0, " +
                            VoiceRecords.COL_DATE_TIME_REC + " text not null, " +
                            VoiceRecords.COL_FAVORITE + " integer default 0, " +
                            VoiceRecords.COL_COMMENT + " text default '', " +
                            VoiceRecords.COL_COMMENT_SRC + " text default '', " +
                            VoiceRecords.COL_HIDE + " integer default 0, " +
                            VoiceRecords.COL_IS_RECORDED + " integer default 0" +
                            ");";


    public static final String DB_DROP_TABLE_VOICE_RECORDS = "DROP TABLE IF EXISTS " + VoiceRecords.NAME_TABLE;

    //endregion

    //region TABLE CALL RECORDS COMMENTS

    public static class CallRecordsComments{
        public static final String NAME_TABLE = "CALL_RECORDS_COMMENTS";

        public static final String COL_TIME = "TimeMark";
        public static final String COL_COMMENT = "Comment";
        public static final String COL_COMMENT_SRC = "Comment_SRC";
        public static final String COL_FK_ID_RECORD = "Fk_id_record";//Foreign key. Id in table call_records
    }

    /**
     * The FOREIGN KEY clause records the link to CALL_RECORDS._id, but removing a record's
     * comments is done by the trigger below.
     */
    private static final String DB_CREATE_TABLE_CALL_RECORDS_COMMENTS =
                    "CREATE TABLE "+ CallRecordsComments.NAME_TABLE + " (" +
                    KEY_ID + " integer primary key autoincrement, " +
                    CallRecordsComments.COL_TIME + " text default '', " +
                    CallRecordsComments.COL_COMMENT + " text default '', " +
                    CallRecordsComments.COL_COMMENT_SRC + " text default '', " +
                    CallRecordsComments.COL_FK_ID_RECORD + " integer not null, " +
                    "FOREIGN KEY (" + CallRecordsComments.COL_FK_ID_RECORD + ") REFERENCES " + CallRecords.NAME_TABLE + "(" + KEY_ID + ")"
                    + ");";

    /**
     * Fires once for each deleted CALL_RECORDS row, before that row goes, and removes every
     * comment whose Fk_id_record equals the row's _id; deleting record 7 therefore also deletes
     * all comments pointing at 7.
     */
    private static final String DB_CREATE_TRIGGER_BEFORE_DELETE_CR_COMMENTS =
                    "CREATE TRIGGER [" + CallRecords.NAME_TRIGGER_DEL_CR_COMMENTS+ "] BEFORE DELETE" +
                    " ON [" + CallRecords.NAME_TABLE + "]" +
                    " FOR EACH ROW" +
                    " BEGIN" +
                    " delete" +
                    " from " + CallRecordsComments.NAME_TABLE +
                    " where " + CallRecordsComments.NAME_TABLE + "." + CallRecordsComments.COL_FK_ID_RECORD + " = old._id;"+
                    "END";

    public static final String DB_DROP_TRIGGER_CALL_RECORDS = "DROP TRIGGER IF EXISTS " + CallRecords.NAME_TRIGGER_DEL_CR_COMMENTS;

    public static final String DB_DROP_TABLE_CALL_RECORDS_COMMENTS = "DROP TABLE IF EXISTS " + DBHelper.CallRecordsComments.NAME_TABLE;

    //endregion

    //region TABLE VOICE RECORDS COMMENTS

    public static class VoiceRecordsComments{
        public static final String NAME_TABLE = "VOICE_RECORDS_COMMENTS";

        public static final String COL_TIME = "TimeMark";
        public static final String COL_COMMENT = "Comment";
        public static final String COL_COMMENT_SRC = "Comment_SRC";
        public static final String COL_FK_ID_RECORD = "Fk_id_record";//Foreign key. Id in table voice_records
    }

    /**
     * Mirrors the call record comments table, with Fk_id_record pointing at VOICE_RECORDS._id.
     */
    private static final String DB_CREATE_TABLE_VOICE_RECORDS_COMMENTS =
                    "CREATE TABLE " + VoiceRecordsComments.NAME_TABLE + " (" +
                    KEY_ID + " integer primary key autoincrement, " +
                    VoiceRecordsComments.COL_TIME + " text default '', " +
                    VoiceRecordsComments.COL_COMMENT + " text default '', " +
                    VoiceRecordsComments.COL_COMMENT_SRC + " text default '', " +
                    VoiceRecordsComments.COL_FK_ID_RECORD + " integer not null, " +
                    "FOREIGN KEY (" + VoiceRecordsComments.COL_FK_ID_RECORD + ") REFERENCES " + VoiceRecords.NAME_TABLE + "(" + KEY_ID + ")"
                    + ");";

    /**
     * Same per-row cleanup as the call records trigger, but for VOICE_RECORDS and its comments.
     */
    private static final String DB_CREATE_TRIGGER_BEFORE_DELETE_VR_COMMENTS =
                    "CREATE TRIGGER [" + VoiceRecords.NAME_TRIGGER_DEL_VR_COMMENTS + "] BEFORE DELETE" +
                    " ON [" + VoiceRecords.NAME_TABLE + "]" +
                    " FOR EACH ROW" +
                    " BEGIN" +
                    " delete" +
                    " from " + VoiceRecordsComments.NAME_TABLE +
                    " where " + VoiceRecordsComments.NAME_TABLE + "." + VoiceRecordsComments.COL_FK_ID_RECORD + " = old._id;"+
                    "END";

    public static final String DB_DROP_TRIGGER_VOICE_RECORDS = "DROP TRIGGER IF EXISTS " + VoiceRecords.NAME_TRIGGER_DEL_VR_COMMENTS;

    public static final String DB_DROP_TABLE_VOICE_RECORDS_COMMENTS = "DROP TABLE IF EXISTS " + DBHelper.VoiceRecordsComments.NAME_TABLE;

    //endregion

    public DBHelper(Context context, String dbPath) {
        // The database file name is appended directly to whatever Utils.normalDir returns for
        // dbPath; the null factory means the default cursor factory is used.
        super(context, Utils.normalDir(dbPath) + DB_NAME, null, DBHelper.DB_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Runs on every open, before onCreate or onUpgrade; here it adds nothing to the base
        // behaviour.
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both records tables are created before the triggers, because CREATE TRIGGER needs the
        // table named after ON to exist already; String.format fills in the table name.
        db.execSQL(String.format(DB_CREATE_TABLE_CALL_RECORDS, CallRecords.NAME_TABLE));
        db.execSQL(String.format(DB_CREATE_TABLE_VOICE_RECORDS, VoiceRecords.NAME_TABLE));
        db.execSQL(DB_CREATE_TABLE_BLACK_WHITE_LIST);
        db.execSQL(DB_CREATE_TABLE_CALL_RECORDS_COMMENTS);
        db.execSQL(DB_CREATE_TABLE_VOICE_RECORDS_COMMENTS);
        db.execSQL(DBHelper.DB_CREATE_TRIGGER_BEFORE_DELETE_CR_COMMENTS);
        db.execSQL(DBHelper.DB_CREATE_TRIGGER_BEFORE_DELETE_VR_COMMENTS);
        db.execSQL(DB_CREATE_TABLE_GENERAL_SETTINGS);
        db.execSQL(DB_CREATE_TABLE_CALL_RECORDER_SETTINGS);
        db.execSQL(DB_CREATE_TABLE_VOICE_RECORDER_SETTINGS);
    }

    /**
     * Only the comment tables and their triggers are rebuilt; their rows are read first and put
     * back. Records and settings rows keep their data, whatever oldVersion is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both comment tables are read before any DROP, since the drop would lose their rows. Each
        // ContentValues holds every column, _id and Fk_id_record included, so reinserted comments
        // keep their ids and stay linked to their records.
        ArrayList<ContentValues> crComments = readRows(db, CallRecordsComments.NAME_TABLE);
        ArrayList<ContentValues> vrComments = readRows(db, VoiceRecordsComments.NAME_TABLE);
        db.execSQL(DB_DROP_TABLE_CALL_RECORDS_COMMENTS);
        db.execSQL(DB_CREATE_TABLE_CALL_RECORDS_COMMENTS);
        // Rows go back one at a time into the recreated table; SQLiteDatabase.insert returns -1
        // for a row the new schema rejects, so such a row is skipped instead of stopping the
        // upgrade.
        for (ContentValues cv : crComments) db.insert(CallRecordsComments.NAME_TABLE, null, cv);

        // The old trigger is dropped first because CREATE TRIGGER without IF NOT EXISTS fails when
        // a trigger of that name is already there.
        db.execSQL(DB_DROP_TRIGGER_CALL_RECORDS);
        db.execSQL(DB_CREATE_TRIGGER_BEFORE_DELETE_CR_COMMENTS);

        db.execSQL(DB_DROP_TABLE_VOICE_RECORDS_COMMENTS);
        db.execSQL(DB_CREATE_TABLE_VOICE_RECORDS_COMMENTS);
        // Same read, drop, create and reinsert cycle as for the call record comments, using the
        // rows captured before any change.
        for (ContentValues cv : vrComments) db.insert(VoiceRecordsComments.NAME_TABLE, null, cv);

        db.execSQL(DB_DROP_TRIGGER_VOICE_RECORDS);
        // Same drop-then-create order for the voice records trigger.
        db.execSQL(DB_CREATE_TRIGGER_BEFORE_DELETE_VR_COMMENTS);
    }

    /**
     * Reads every row of a table with all its columns, so that onUpgrade can put them back. A
     * table that does not exist yet gives no rows.
     */
    private ArrayList<ContentValues> readRows(SQLiteDatabase db, String table) {
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        // sqlite_master lists the schema. A count of zero for this name with type 'table' means
        // the table is absent, so the empty list is returned instead of letting the query throw.
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' and name = ?", new String[]{table}) == 0)
            return rows;
        // A null column list selects all columns, so every stored value is captured.
        Cursor c = db.query(table, null, null, null, null, null, null);
        while (c.moveToNext()) {
            ContentValues cv = new ContentValues();
            // Copies each column of the current row into cv under its column name.
            DatabaseUtils.cursorRowToContentValues(c, cv);
            rows.add(cv);
        }
        c.close();
        return rows;
    }

    /**
     * Rebuilds CALL_RECORDS under the current schema. The new table is created and filled first,
     * and only then is the old one dropped and the new one renamed into its place, so the rows
     * exist in both tables until the drop.
     */
    private void migrationTableCallRecords(SQLiteDatabase db) {
        String schemaNewCallRecords = DB_CREATE_TABLE_CALL_RECORDS;
        String prefixNewTable = "_new";
        // The format fills %s with CALL_RECORDS_new, the temporary name this method later renames.
        db.execSQL(String.format(schemaNewCallRecords, DBHelper.CallRecords.NAME_TABLE + prefixNewTable));
        Cursor c = null;
        try {
            String table = DBHelper.CallRecords.NAME_TABLE;
            c = db.query(table, null, null, null, null, null, null);
            while (c.moveToNext()) {
                  // Each row is read through CRCHelper's column readers and turned back into
                  // insert values; any column missing from the returned ContentValues takes its
                  // schema default in the new table.
                  ContentValues cv = CRCHelper.createContentValues(
                        CRCHelper.getNameFile(c),
                        CRCHelper.getPathFile(c),
                        CRCHelper.getFileSize(c),
                        CRCHelper.getNameSubscr(c),
                        CRCHelper.getPhoneSubscr(c),
                        CRCHelper.getCallType(c),
                        CRCHelper.getDuration(c),
                        CRCHelper.getDateTime(c),
                        CRCHelper.getFavorite(c),
                        CRCHelper.getHide(c),
                        CRCHelper.getIsEdited(c),
                        CRCHelper.getComment(c));
                db.insert(DBHelper.CallRecords.NAME_TABLE + prefixNewTable,null, cv);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The drop has to come after the copy and before the rename, since CALL_RECORDS is still a
        // taken name until this point.
        db.execSQL(DBHelper.DB_DROP_TABLE_CALL_RECORDS);

        db.execSQL(String.format("alter table %s rename to %s", DBHelper.CallRecords.NAME_TABLE + prefixNewTable, DBHelper.CallRecords.NAME_TABLE));
    }

    /**
     * Performs the same rebuild for VOICE_RECORDS through VRCHelper. Because NameFile is unique in
     * the new schema, a second old row with the same file name fails to insert and is not carried
     * over.
     */
    private void migrationTableVoiceRecords(SQLiteDatabase db) {
        String schemaNewCallRecords = DB_CREATE_TABLE_VOICE_RECORDS;
        String prefixNewTable = "_new";
        db.execSQL(String.format(schemaNewCallRecords, DBHelper.VoiceRecords.NAME_TABLE + prefixNewTable));
        Cursor c = null;
        try {
            String table = DBHelper.VoiceRecords.NAME_TABLE;
            c = db.query(table, null, null, null, null, null, null);
            while (c.moveToNext()) {
                ContentValues cv = VRCHelper.createContentValues(
                      VRCHelper.getNameFile(c),
                      VRCHelper.getPathFile(c),
                      VRCHelper.getFileSize(c),
                      VRCHelper.getLabel(c),
                      VRCHelper.getDuration(c),
                      VRCHelper.getDateTime(c),
                      VRCHelper.getFavorite(c),
                      VRCHelper.getComment(c),
                      VRCHelper.getHide(c),
                      VRCHelper.getIsRecorded(c));
                db.insert(DBHelper.VoiceRecords.NAME_TABLE + prefixNewTable,null, cv);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // The old table is dropped only after every row has been copied, freeing the name for the
        // rename below.
        db.execSQL(DBHelper.DB_DROP_TABLE_VOICE_RECORDS);

        db.execSQL(String.format("alter table %s rename to %s", DBHelper.VoiceRecords.NAME_TABLE + prefixNewTable, DBHelper.VoiceRecords.NAME_TABLE));
    }
}
