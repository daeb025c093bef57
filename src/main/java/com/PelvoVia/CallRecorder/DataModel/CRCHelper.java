package com.PelvoVia.CallRecorder.DataModel;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Static readers for the call record cursor columns and a builder of ContentValues for them.
 */
public class CRCHelper {

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return id item
     */
    public static int getId(Cursor cur) {
        // The cursor must contain "_id" and be positioned on a row; getColumnIndex gives -1 for a
        // missing column.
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
        // The finally block closes the cursor when cursorClose is true, on return and on exception
        // alike.
        try {
            // Unboxing a null checkMoveToFirst or cursorClose throws NullPointerException.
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

        // Reached only when checkMoveToFirst is true and the cursor is empty; -1 stands for "no
        // row".
        return -1;
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return name item
     */
    public static String getNameFile(Cursor cur) {
        return cur.getString(cur.getColumnIndex("NameFile"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return name item
     */
    public static String getNameFile(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getNameFile(cur);
                }

            } else {
                return getNameFile(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        // Empty string stands for "no row" for the String readers, so a stored empty name cannot
        // be told apart from no row.
        return "";
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return path item
     */
    public static String getPathFile(Cursor cur) {
        return cur.getString(cur.getColumnIndex("PathFile"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return path item
     */
    public static String getPathFile(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getPathFile(cur);
                }

            } else {
                return getPathFile(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        return "";
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return name subscriber
     */
    public static String getNameSubscr(Cursor cur) {
        return cur.getString(cur.getColumnIndex("NameSubscr"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return name subscriber
     */
    public static String getNameSubscr(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getNameSubscr(cur);
                }

            } else {
                return getNameSubscr(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        return "";
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return lower-case name subscriber for searching
     */
    public static String getNameSubscr_SRC(Cursor cur) {
        // Column holds the lower-cased, trimmed copy written by createContentValues.
        return cur.getString(cur.getColumnIndex("NameSubscr_SRC"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return lower-case name subscriber for searching
     */
    public static String getNameSubscr_SRC(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getNameSubscr_SRC(cur);
                }

            } else {
                return getNameSubscr_SRC(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        return "";
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return phone number subscriber
     */
    public static String getPhoneSubscr(Cursor cur) {
        return cur.getString(cur.getColumnIndex("PhoneSubscr"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return phone number subscriber
     */
    public static String getPhoneSubscr(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getPhoneSubscr(cur);
                }

            } else {
                return getPhoneSubscr(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        return "";
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return call type
     */
    public static int getCallType(Cursor cur) {
        return cur.getInt(cur.getColumnIndex("CallType"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return call type
     */
    public static int getCallType(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getCallType(cur);
                }

            } else {
                return getCallType(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        // -1 is a "no row" value, so callers should not treat -1 as a real call type.
        return -1;
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return duration record
     */
    public static int getDuration(Cursor cur) {
        return cur.getInt(cur.getColumnIndex("DurationRec"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return duration record
     */
    public static int getDuration(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getDuration(cur);
                }

            } else {
                return getDuration(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        // An empty cursor gives -1, which a duration column never receives through
        // createContentValues since negatives are skipped there.
        return -1;
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return date of call
     */
    public static String getDateTime(Cursor cur) {
        return cur.getString(cur.getColumnIndex("DateTimeRec"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return date of call
     */
    public static String getDateTime(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getDateTime(cur);
                }

            } else {
                return getDateTime(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        return "";
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return favorite flag
     */
    public static int getFavorite(Cursor cur) {
        return cur.getInt(cur.getColumnIndex("Favorite"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return favorite flag
     */
    public static int getFavorite(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getFavorite(cur);
                }

            } else {
                return getFavorite(cur);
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
     * @return file size
     */
    public static int getFileSize(Cursor cur) {
        // Read as int although createContentValues stores a long, so sizes above Integer.MAX_VALUE
        // do not read back intact.
        return cur.getInt(cur.getColumnIndex("FileSize"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return file size
     */
    public static int getFileSize(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getFileSize(cur);
                }

            } else {
                return getFileSize(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        // -1 also is the value createContentValues uses to skip the column, so it never collides
        // with a stored size.
        return -1;
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @return file hide status
     */
    public static int getHide(Cursor cur) {
        return cur.getInt(cur.getColumnIndex("Hide"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return file hide status
     */
    public static int getHide(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getHide(cur);
                }

            } else {
                return getHide(cur);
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
     * @return item is edited or not
     */
    public static int getIsEdited(Cursor cur) {
        return cur.getInt(cur.getColumnIndex("IsEdited"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return item is edited or not
     */
    public static int getIsEdited(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getIsEdited(cur);
                }

            } else {
                return getIsEdited(cur);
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
     * To get cursor item data
     * @param cur - cursor
     * @return lower-case comment for searching
     */
    public static String getComment_SRC(Cursor cur) {
        return cur.getString(cur.getColumnIndex("Comment_SRC"));
    }

    /**
     * To get cursor item data
     * @param cur - cursor
     * @param checkMoveToFirst - need check move to first or not
     * @param cursorClose - if value true, that cursor will be closed
     * @return lower-case comment for searching
     */
    public static String getComment_SRC(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
        try {
            if (checkMoveToFirst) {
                if (cur.moveToFirst()) {
                    return getComment_SRC(cur);
                }

            } else {
                return getComment_SRC(cur);
            }

        } finally {
            if (cursorClose && cur != null) {
                cur.close();
            }
        }

        // Empty string when checkMoveToFirst is true and no row exists.
        return "";
    }

    /**
     * To collect item data in ContentValues; null strings and negative numbers are skipped
     * @param fileName - file name
     * @param filePath - file path
     * @param fileSize - file size
     * @param nameSubscr - subscriber name
     * @param phoneNumber - phone number
     * @param callType - call type
     * @param durationsMS - call duration, in ms
     * @param dateTime - date of call
     * @param favorite - favorite flag
     * @param hide - hide flag
     * @param isEditable - edited flag
     * @param comment - comments
     * @return ContentValues with data
     */
    public static ContentValues createContentValues(String fileName, String filePath, long fileSize,
            String nameSubscr, String phoneNumber, int callType, int durationsMS, String dateTime,
            int favorite, int hide, int isEditable, String comment)
    {
        // Only fields given a value are put, so the same builder serves both inserts and partial
        // updates.
        ContentValues values = new ContentValues();
        if (fileName != null) {
            // Names and paths are trimmed; "  a.3gp " is stored as "a.3gp".
            values.put("NameFile", fileName.trim());
        }

        if (filePath != null) {
            values.put("PathFile", filePath.trim());
        }

        // A negative fileSize means "leave unchanged"; zero is still written.
        if (fileSize >= 0) {
            values.put("FileSize", fileSize);
        }

        if (nameSubscr != null) {
            values.put("NameSubscr", nameSubscr.trim());
            // NameSubscr_SRC keeps the lower-cased form for searching, trimmed like the display
            // form.
            values.put("NameSubscr_SRC", nameSubscr.toLowerCase().trim());
        }

        if (phoneNumber != null) {
            values.put("PhoneSubscr", phoneNumber.trim());
        }

        // Every int field uses a negative value to mean "skip", so 0 is a real value and -1 is the
        // usual skip.
        if (callType >= 0) {
            values.put("CallType", callType);
        }

        if (durationsMS >= 0) {
            values.put("DurationRec", durationsMS);
        }

        if (dateTime != null) {
            // dateTime is stored as given, without trimming, unlike the other strings.
            values.put("DateTimeRec", dateTime);
        }

        if (favorite >= 0) {
            values.put("Favorite", favorite);
        }

        if (hide >= 0) {
            values.put("Hide", hide);
        }

        if (isEditable >= 0) {
            values.put("IsEdited", isEditable);
        }

        if (comment != null) {
            values.put("Comment", comment.trim());
            // Comment and Comment_SRC are written together so the search copy never drifts from
            // the shown text.
            values.put("Comment_SRC", comment.toLowerCase().trim());
        }

        return values;
    }
}
