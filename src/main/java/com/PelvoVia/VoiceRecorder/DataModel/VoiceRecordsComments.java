/*
 * Reads and writes the VOICE_RECORDS_COMMENTS table, whose rows are time marks linked to a
 * recording through Fk_id_record. Every lookup builds a WHERE text and calls getData, which sends
 * blank selection or sort text as null. All the specific lookups order by TimeMark. The
 * time-window queries convert millisecond offsets into TimeMark text with
 * Utils.convertTimeToTimeDB_MS and compare them as quoted strings. Insert, update and delete bind
 * the row id as an argument and return what SQLiteDatabase reports.
 */
package com.PelvoVia.VoiceRecorder.DataModel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.PelvoVia.General.DataModel.DBConnect;
import com.PelvoVia.General.Utils.Utils;

import java.util.ArrayList;

public class VoiceRecordsComments{

    private Context context;
    private DBConnect dbConnect;

    private String tableName = "VOICE_RECORDS_COMMENTS";

    //region Constuctors
    public VoiceRecordsComments(Context ctx, DBConnect dataBase) {
        context = ctx;
        dbConnect = dataBase;
    }
    //endregion

    //region Data
    public Cursor getData(String selection, String sortOrder) {
        if (selection != null && selection.trim().isEmpty())
            selection = null;
        if (sortOrder != null && sortOrder.trim().isEmpty())
            sortOrder = null;

        return dbConnect.getDB().query(tableName, null, selection,
                null, null, null, sortOrder);
    }

    public Cursor getOfId(int id) {
        String selection = String.format("%s = %s", "_id", id);
        return getData(selection, "TimeMark asc");
    }

    public Cursor getOfIds(int[] ids) {
        String selection = Utils.genSectionIn("_id", ids);
        return getData(selection, "TimeMark asc");
    }

    public Cursor getOfIds(ArrayList<Integer> idCollection) {
        String selection = Utils.genSectionIn("_id", idCollection);
        return getData(selection, "TimeMark asc");
    }

    public Cursor getOfVoiceRecordId(int id) {
        // Selects every mark of one recording, not one mark by its own id.
        String selection = String.format("%s = %s", "Fk_id_record", id);
        return getData(selection, "TimeMark asc");
    }

    public Cursor getOfVoiceRecordIds(int[] ids) {
        String selection = Utils.genSectionIn("Fk_id_record", ids);
        return getData(selection, "TimeMark asc");
    }

    public Cursor getOfVoiceRecordIds(ArrayList<Integer> idCollection) {
        String selection = Utils.genSectionIn("Fk_id_record", idCollection);
        return getData(selection, "TimeMark asc");
    }



    public Cursor getData(int id_record, int timeStart, int timeEnd) {
        // Both bounds are strict, so a mark exactly at timeStart or timeEnd is left out. TimeMark
        // is compared against the converted values as text.
        String selection =
                String.format("%s = %s and %s > '%s' and %s < '%s'",
                        "Fk_id_record", id_record,
                        "TimeMark", Utils.convertTimeToTimeDB_MS(timeStart),
                        "TimeMark", Utils.convertTimeToTimeDB_MS(timeEnd));
        return getData(selection, "TimeMark asc");
    }

    public Cursor getDataAfterTime(int id_record, int timeStart) {
        String selection =
                String.format("%s = %s and %s > '%s'",
                        "Fk_id_record", id_record,
                        "TimeMark", Utils.convertTimeToTimeDB_MS(timeStart));
        // Ascending order puts the first mark after timeStart at the top.
        return getData(selection, "TimeMark asc");
    }

    public Cursor getDataBeforeTime(int id_record, int timeEnd) {
        String selection =
                String.format("%s = %s and %s < '%s'",
                        "Fk_id_record", id_record,
                        "TimeMark", Utils.convertTimeToTimeDB_MS(timeEnd));
        // Descending order makes the first row the latest mark before timeEnd.
        return getData(selection, "TimeMark desc");
    }
    //endregion

    //region CRUD
    public long insertRecord(ContentValues contentValues) {
        return dbConnect.getDB().insert(tableName, null, contentValues);
    }

    public long updateRecord(ContentValues contentValues, int id) {
        return dbConnect.getDB().update(tableName, contentValues, "_id=?",
                new String[] { String.valueOf(id) });
    }

    public long deleteRecord(int id) {
        return dbConnect.getDB().delete(tableName, "_id=?",
                new String[] { String.valueOf(id) });
    }
    //endregion
}
