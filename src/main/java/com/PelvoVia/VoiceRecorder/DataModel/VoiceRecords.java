/*
 * Reads and writes the VOICE_RECORDS table through the SQLiteDatabase that DBConnect supplies.
 * Each lookup builds a WHERE text and passes it to getData, while insert, update and delete bind
 * the row id as an argument. parseRecord derives a row's ContentValues from a recording's file
 * name, file size and duration. cursorToObject wraps the current cursor row in a VoiceRecordItem.
 * The Context is used only for the duration lookup in parseRecord.
 */
package com.PelvoVia.VoiceRecorder.DataModel;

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

public class VoiceRecords{

    private Context context;
    private DBConnect dbConnect;

    private String tableName = "VOICE_RECORDS";

    //region Constuctors
    public VoiceRecords(Context ctx, DBConnect dataBase) {
        context = ctx;
        dbConnect = dataBase;
    }
    //endregion

    //region Data
    public Cursor getData(String selection, String sortOrder) {
        // Blank selection or sort text is turned into null, so the query has no WHERE clause or
        // uses the default order. Null columns select every column, and no selection arguments are
        // passed because values are written into the selection text.
        if (selection != null && selection.trim().isEmpty())
            selection = null;
        if (sortOrder != null && sortOrder.trim().isEmpty())
            sortOrder = null;

        return dbConnect.getDB().query(tableName, null, selection,
                null, null, null, sortOrder);
    }

    public Cursor getOfId(int id) {
        // The id is an int, so it goes into the text unquoted.
        String selection = String.format("%s = %s", "_id", id);
        return getData(selection, null);
    }

    public Cursor getOfIds(int[] ids) {
        String selection = Utils.genSectionIn("_id", ids);
        return getData(selection, null);
    }

    public Cursor getOfIds(ArrayList<Integer> idCollection) {
        String selection = Utils.genSectionIn("_id", idCollection);
        return getData(selection, null);
    }

    public Cursor getOfNamesFiles(ArrayList<String> NameFiles) {
        String selection = Utils.genSectionInStr("NameFile", NameFiles);
        return getData(selection, null);
    }

    public Cursor getOfNamesFiles(String[] NameFiles) {
        String selection = Utils.genSectionInStr("NameFile", NameFiles);
        return getData(selection, null);
    }

    public Cursor getOfNameFile(String NameFile) {
        // double quotes inside the quoted value are escaped by doubling them
        String safeNameFile = NameFile != null ? NameFile.replace("\"", "\"\"") : null;
        String selection = String.format("%s = \"%s\"", "NameFile", safeNameFile);
        return getData(selection, null);
    }
    //endregion

    //region CRUD
    public long insertRecord(ContentValues contentValues) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return dbConnect.getDB().insert(tableName, null, contentValues);
    }

    public long updateRecord(ContentValues contentValues, int id) {
        // Returns the number of rows changed, which is 0 when no row has that id. deleteRecord
        // reports deleted rows the same way.
        return dbConnect.getDB().update(tableName, contentValues, "_id=?",
                new String[] { String.valueOf(id) });
    }

    public long deleteRecord(int id) {
        return dbConnect.getDB().delete(tableName, "_id=?",
                new String[] { String.valueOf(id) });
    }
    //endregion

    //region converters

    public VoiceRecordItem cursorToObject(Cursor curVR){
        // Reads only the cursor's current row, so the caller must position the cursor and close
        // it.
        VoiceRecordItem vri = new VoiceRecordItem(curVR);
        return vri;
    }

    public ContentValues parseRecord(String path, Boolean computeDurations, int isFavorite, String comment, int isHide, int isRecorded) throws ParseException{
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyyHHmmss");
        ContentValues cv = null;

        String nameFile = Utils.getNameLastElemOfPath(path);

        String label = "";
        String oldDatetime = "";

        // file name layout: [label]_date_time.ext
        String strParse = nameFile;
        String strDel = "";
        int indxChar = -1;
        // Layout example: "[Memo]_<date>_<time>.ext" loses its brackets, and the label runs up to
        // the first "_", so a label cannot contain "_". A name with no "_" or "." makes substring
        // throw.
        strParse = strParse.replace("[", "").replace("]", "");
        indxChar = strParse.indexOf("_");
        label = strParse.substring(0, indxChar);

        strParse = strParse.substring(indxChar+1);
        indxChar = strParse.indexOf("_");
        strDel = strParse.substring(0, indxChar);
        strDel = strDel.replace("-", "");
        // The date part is the text between the first and second "_". Its hyphens are dropped so
        // it joins the time part as one digit string.
        oldDatetime = strDel;

        strParse = strParse.substring(indxChar+1);
        indxChar = strParse.indexOf(".");
        strDel = strParse.substring(0, indxChar);
        strDel = strDel.replace("-", "");
        oldDatetime += strDel;

        // The joined digits must fit ddMMyyyyHHmmss, otherwise the ParseException reaches the
        // caller.
        Date dateRecord = format.parse(oldDatetime);

        // The same formatter is reused: once the file-name date is parsed, the pattern switches to
        // the database layout for writing it back.
        format.applyPattern(Const.DateTimeFormatDB);
        // The row stores -1 when durations are not computed.
        int unixDuration = -1;
        if (computeDurations) {
            // A lookup by file name through the system comes first. A result of 0 or less falls
            // back to computing the duration from the file at path.
            unixDuration = Utils.getDurationOfSystem(context, nameFile);
            if (unixDuration <= 0)
                unixDuration = Utils.calculateDuration(path);
        }

        File file = new File(path);
        // File.length returns 0 when the file does not exist, so a missing file gets size 0
        // instead of an error.
        long fileSize = file.length();

        cv = VRCHelper.createContentValues(nameFile, path, fileSize, label, unixDuration, format.format(dateRecord), isFavorite, comment, isHide, isRecorded);
        return cv;
    }
    //endregion
}
