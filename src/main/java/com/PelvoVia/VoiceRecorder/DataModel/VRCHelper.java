/*
 * Maps rows of the recordings table (file name, path, size, label, duration, date, favourite,
 * comment, hide and recorded flags) to Java values and back. Each one-argument getter reads a
 * single column from the cursor's current row. Each three-argument overload wraps its getter with
 * the same pattern: with checkMoveToFirst true it moves to the first row and returns a sentinel
 * when the cursor is empty (-1 for int columns, "" for strings). With cursorClose true it closes
 * the cursor in a finally block. createContentValues builds the column set, leaving out every
 * argument marked as absent.
 */
package com.PelvoVia.VoiceRecorder.DataModel;

import android.content.ContentValues;
import android.database.Cursor;

public class VRCHelper {

	/**
	 * getColumnIndex returns -1 when the cursor has no _id column, so the query that produced the
	 * cursor must select it.
	 */
	public static int getId(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("_id"));
	}

	/**
	 * A null checkMoveToFirst or cursorClose throws NullPointerException on unboxing. If cur
	 * itself is null, the read throws before the finally block, and the null check there only
	 * prevents a second exception.
	 */
	public static int getId(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getId(cur);
				}
				else {
					return -1;
				}
			}
			else {
				// With checkMoveToFirst false, the cursor must already be positioned on a row;
				// this path makes no position check.
				return getId(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	public static String getNameFile(Cursor cur) {
		return cur.getString(cur.getColumnIndex("NameFile"));
	}

	public static String getNameFile(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getNameFile(cur);
				}
				else {
					return "";
				}
			}
			else {
				return getNameFile(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	public static String getLabel(Cursor cur) {
		return cur.getString(cur.getColumnIndex("Label"));
	}

	public static String getLabel(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getLabel(cur);
				}
				else {
					return "";
				}
			}
			else {
				return getLabel(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Label_SRC holds the lower-cased, trimmed copy of Label that createContentValues writes
	 * alongside it.
	 */
	public static String getLabel_SRC(Cursor cur) {
		return cur.getString(cur.getColumnIndex("Label_SRC"));
	}

	public static String getLabel_SRC(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getLabel_SRC(cur);
				}
				else {
					return "";
				}
			}
			else {
				return getLabel_SRC(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	public static String getPathFile(Cursor cur) {
		return cur.getString(cur.getColumnIndex("PathFile"));
	}

	public static String getPathFile(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getPathFile(cur);
				}
				else {
					return "";
				}
			}
			else {
				return getPathFile(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * DurationRec holds the durationsMS value passed to createContentValues.
	 */
	public static int getDuration(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("DurationRec"));
	}

	public static int getDuration(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getDuration(cur);
				}
				else {
					return -1;
				}
			}
			else {
				return getDuration(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	public static String getDateTime(Cursor cur) {
		return cur.getString(cur.getColumnIndex("DateTimeRec"));
	}

	public static String getDateTime(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getDateTime(cur);
				}
				else {
					return "";
				}
			}
			else {
				return getDateTime(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	public static int getFavorite(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("Favorite"));
	}

	public static int getFileSize(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("FileSize"));
	}

	public static int getFileSize(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getFileSize(cur);
				}
				else {
					return -1;
				}
			}
			else {
				return getFileSize(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}
	
	/**
	 * Same pattern as its siblings, placed after getFileSize: -1 for an empty cursor when
	 * checkMoveToFirst is set.
	 */
	public static int getFavorite(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getFavorite(cur);
				}
				else {
					return -1;
				}
			}
			else {
				return getFavorite(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	public static String getComment(Cursor cur) {
		return cur.getString(cur.getColumnIndex("Comment"));
	}

	public static String getComment(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getComment(cur);
				}
				else {
					return "";
				}
			}
			else {
				return getComment(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	public static int getHide(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("Hide"));
	}

	public static int getHide(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getHide(cur);
				}
				else {
					return -1;
				}
			}
			else {
				return getHide(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	public static int getIsRecorded(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("IsRecorded"));
	}

	public static int getIsRecorded(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getIsRecorded(cur);
				}
				else {
					return -1;
				}
			}
			else {
				return getIsRecorded(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * Each argument has an absent marker, null for strings and a negative number for numeric ones,
	 * and absent arguments are not put. The same call therefore serves a full insert or a partial
	 * update. For example, passing only favorite=1, with nulls and -1 elsewhere, yields a single
	 * Favorite column. Label and Comment also fill Label_SRC and Comment_SRC with lower-cased
	 * trimmed copies. dateTime is stored as given, without trimming.
	 */
	public static ContentValues createContentValues(String nameFile, String pathFile, long fileSize, String label, int durationsMS, String dateTime,
			int favorite, String comment, int hide, int isRecorded) {
		ContentValues values = new ContentValues();
		
		if (nameFile != null) {
			values.put("NameFile", nameFile.trim());
		}
		
		if (pathFile != null) {
			values.put("PathFile", pathFile.trim());
		}
		
		if (fileSize >= 0) {
			values.put("FileSize", fileSize);
		}

		if (label != null) {
			values.put("Label", label.trim());
			values.put("Label_SRC", label.toLowerCase().trim());
		}
		
		if (durationsMS >= 0) {
			values.put("DurationRec", durationsMS);
		}
		
		if (dateTime != null) {
			values.put("DateTimeRec", dateTime);
		}
		if (favorite >= 0) {
			values.put("Favorite", favorite);
		}
		
		if (comment != null) {
			values.put("Comment", comment.trim());
			values.put("Comment_SRC", comment.toLowerCase().trim());
		}
		if (hide >= 0) {
			values.put("Hide", hide);
		}
		if (isRecorded >= 0) {
			values.put("IsRecorded", isRecorded);
		}
		

		return values;
	}
}
