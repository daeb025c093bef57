/*
 * Reads and writes rows of the CALL_RECORDS table through the shared DBConnect: lookups by id or
 * file name return cursors, while insert, update and delete work by _id. parseRecord turns a
 * recording file path into the ContentValues for a new row, taking name, phone and date from the
 * file name and, when asked, the duration from the recording.
 */
package com.PelvoVia.CallRecorder.DataModel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.PelvoVia.General.Const;
import com.PelvoVia.General.DataModel.DBConnect;
import com.PelvoVia.General.Utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CallRecords {
    private DBConnect dbConnect;
    private String tableName = "CALL_RECORDS";
    private Context context;

    public CallRecords(Context c, DBConnect dbConnect) {
        this.context = c;
        this.dbConnect = dbConnect;
    }

    public Cursor getData(String sWhere, String sOrder) {
        // A blank string becomes null so the query carries no WHERE or ORDER BY clause at all;
        // null columns select every column.
        if (sWhere != null && sWhere.trim().isEmpty())
            sWhere = null;
        if (sOrder != null && sOrder.trim().isEmpty())
            sOrder = null;

        String[] cols = null;
        String groupBy = null;
        String having = null;
        return dbConnect.getDB().query(tableName, cols, sWhere, null,
                groupBy, having, sOrder);
    }

    public Cursor getOfId(int id) {
        // The id is written into the clause as a number, giving for example _id = 5.
        String sWhere = String.format("%s = %s", "_id", id);
        return getData(sWhere, null);
    }

    public Cursor getOfIds(int[] ids) {
        String sWhere = Utils.genSectionIn("_id", ids);
        return getData(sWhere, null);
    }

    public Cursor getOfIds(ArrayList<Integer> ids) {
        String sWhere = Utils.genSectionIn("_id", ids);
        return getData(sWhere, null);
    }

    public Cursor getOfNamesFiles(ArrayList<String> aNamesFiles) {
        String sSel = Utils.genSectionInStr("NameFile", aNamesFiles);
        return getData(sSel, null);
    }

    public Cursor getOfNamesFiles(String[] aNamesFiles) {
        String sSel = Utils.genSectionInStr("NameFile", aNamesFiles);
        return getData(sSel, null);
    }

    public Cursor getOfNameFile(String nameFile) {
        // Double quotes inside the value are escaped for the SQL literal
        String selection = String.format("%s = \"%s\"", "NameFile",
                nameFile == null ? null : nameFile.replace("\"", "\"\""));
        return getData(selection, null);
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
     */
    public long insertRecord(ContentValues newValues) {
        return dbConnect.getDB().insert(tableName, null, newValues);
    }

    /**
     * Returns the number of rows changed; the id is bound as an argument, so 0 means no row had
     * it.
     */
    public long updateRecord(ContentValues newValues, int id) {
        return dbConnect.getDB().update(tableName, newValues, "_id=?",
                new String[]{String.valueOf(id)});
    }

    public long deleteRecord(int id) {
        return dbConnect.getDB().delete(tableName, "_id=?",
                new String[]{String.valueOf(id)});
    }

    public CallRecordItem cursorToObject(Cursor c) {
        return new CallRecordItem(c);
    }

    public ContentValues parseRecord(String path, int typeCall,
                                     Boolean getDuration, int favorite, int hide, int isEditable, String comment) throws ParseException {

        // Reused at the end through applyPattern, so this one formatter both parses the date from
        // the name and formats it for the database.
        SimpleDateFormat dtf = new SimpleDateFormat("ddMMyyyyHHmmss");

        String filename = Utils.getNameLastElemOfPath(path);
        String tmp = filename;
        // Brackets are dropped first so a name like [A]_[B]_[C]_[D].ext splits the same way as
        // A_B_C_D.ext.
        tmp = tmp.replace("[", "").replace("]", "");

        String nameSubscr = "";
        String phoneSubscr = "";
        String dateTime = "";

        Date dateTimeRec;

        // The name must hold at least three underscores and a dot after the third; otherwise
        // indexOf gives -1 and substring throws. The first underscore ends the subscriber name, so
        // a name that itself contains an underscore is cut there.
        int pos = tmp.indexOf("_");
        nameSubscr = tmp.substring(0, pos);// Name

        tmp = tmp.substring(pos + 1);
        pos = tmp.indexOf("_");
        phoneSubscr = tmp.substring(0, pos);// Phone

        tmp = tmp.substring(pos + 1);
        pos = tmp.indexOf("_");
        dateTime = tmp.substring(0, pos);// Date of Record
        // Dashes are removed from the date and time parts so together they form the fourteen
        // digits of the ddMMyyyyHHmmss pattern.
        dateTime = dateTime.replace("-", "");

        tmp = tmp.substring(pos + 1);
        pos = tmp.indexOf(".");
        dateTime += tmp.substring(0, pos);// Time of Record
        dateTime = dateTime.replace("-", "");

        // Throws ParseException when the joined digits do not fit ddMMyyyyHHmmss.
        dateTimeRec = dtf.parse(dateTime);

        dtf.applyPattern(Const.DateTimeFormatDB);
        // -1 is stored when no duration was requested.
        int duration = -1;

        // The system lookup by file name is tried first; only a result of 0 or less falls back to
        // measuring the file at path.
        if (getDuration) {
            duration = Utils.getDurationOfSystem(context, filename);
            if (duration <= 0) {
                duration = Utils.calculateDuration(path);
            }
        }
        // File.length() gives 0 for a missing file, so the stored size is 0 when the path does not
        // exist.
        return CRCHelper.createContentValues(filename, path, new File(path).length(), nameSubscr, phoneSubscr,
                typeCall, duration, dtf
                        .format(dateTimeRec), favorite, hide,isEditable,comment);
    }
}
