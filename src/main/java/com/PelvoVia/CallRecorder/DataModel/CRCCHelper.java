package com.PelvoVia.CallRecorder.DataModel;

import android.content.ContentValues;
import android.database.Cursor;

import com.PelvoVia.General.Utils.Utils;

/**
 * Static readers for the call record comment cursor columns and a builder of ContentValues for
 * them.
 */
public class CRCCHelper {

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return id item
     */
    public static int getId(Cursor cur) {
        // getColumnIndex returns -1 for a missing column, so the cursor must include "_id" and sit
        // on a row.
        return cur.getInt(cur.getColumnIndex("_id"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return id item
     */
    public static int getId(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        // Whether a value is returned or an exception thrown, the finally block closes the cursor
        // when cursorClose is true.
        try {
            // Unboxing the Boolean arguments throws NullPointerException if either is null.
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getId(cur);
                }
            } else {
                return getId(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        // Reached only when checkMoveToFirst is true and the cursor has no rows; -1 marks "no
        // row".
        return -1;
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return id of the call record
     */
    public static int getIdRecord(Cursor cur) {
        return cur.getInt(cur.getColumnIndex("Fk_id_record"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return id of the call record
     */
    public static int getIdRecord(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getIdRecord(cur);
                }

            } else {
                return getIdRecord(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        return -1;
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return time mark
     */
    public static String getTimeMark(Cursor cur) {
        return cur.getString(cur.getColumnIndex("TimeMark"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return time mark
     */
    public static String getTimeMark(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getTimeMark(cur);
                }

            } else {
                return getTimeMark(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        // Empty string marks "no row" here, unlike the -1 of the int readers.
        return "";
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return comment
     */
    public static String getComment(Cursor cur) {
        return cur.getString(cur.getColumnIndex("Comment"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return comment
     */
    public static String getComment(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getComment(cur);
                }

            } else {
                return getComment(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        return "";
    }


    /**
     * To collect item data in ContentValues
     * @param idRecord - call record id, negative value is skipped
     * @param timeMark - time mark, negative value is skipped
     * @param comment - comment
     * @return ContentValues with data
     */
    public static ContentValues createContentValues(int idRecord, int timeMark, String comment) {
        ContentValues values = new ContentValues();

        // A negative idRecord leaves the column out, so an update keeps the stored value.
        if (idRecord >= 0) {
            values.put("Fk_id_record", idRecord);
        }

        if (comment != null) {
            // Comment_SRC keeps a lower-cased copy for searching; both copies are trimmed, so "
            // Hi " stores "Hi" and "hi".
            values.put("Comment", comment.trim());
            values.put("Comment_SRC", comment.toLowerCase().trim());
        }

        if (timeMark >= 0) {
            // timeMark is converted before storing; a negative value leaves the column out.
            values.put("TimeMark", Utils.convertTimeToTimeDB_MS(timeMark));
        }

        return values;
    }
}
