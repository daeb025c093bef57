/*
 * Maps rows of a cursor over time-mark records to Java values, and values back to columns. The
 * one-argument getters read one named column from the cursor's current row. The three-argument
 * overloads wrap them so they can first move to row one and close the cursor afterwards.
 * createContentValues builds the columns for an insert or update and puts only the arguments that
 * carry a value.
 */
package com.PelvoVia.VoiceRecorder.DataModel;

import android.content.ContentValues;
import android.database.Cursor;

import com.PelvoVia.General.Utils.Utils;

public class VRCCHelper {

	public static int getId(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("_id"));
	}

	/**
	 * Both flags are boxed, so a null flag throws NullPointerException when unboxed. With
	 * checkMoveToFirst true, an empty cursor yields -1. With cursorClose true, the finally block
	 * closes the cursor on every exit, thrown exceptions included.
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
				return getId(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	public static int getIdRecord(Cursor cur) {
		return cur.getInt(cur.getColumnIndex("Fk_id_record"));
	}

	public static int getIdRecord(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getIdRecord(cur);
				}
				else {
					return -1;
				}
			}
			else {
				return getIdRecord(cur);
			}
		}
		finally {
			if (cursorClose && cur != null) {
				cur.close();
			}
		}
	}

	public static String getTimeMark(Cursor cur) {
		return cur.getString(cur.getColumnIndex("TimeMark"));
	}

	public static String getTimeMark(Cursor cur, Boolean checkMoveToFirst, Boolean cursorClose) {
		try {
			if (checkMoveToFirst) {
				if (cur.moveToFirst()) {
					return getTimeMark(cur);
				}
				else {
					return "";
				}
			}
			else {
				return getTimeMark(cur);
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

	/**
	 * A negative idRecord or timeMark, or a null comment, leaves that column out, so an update
	 * touches only the given fields. Comment_SRC gets a lower-cased trimmed copy, e.g. " Intro "
	 * becomes "intro". timeMark goes through Utils.convertTimeToTimeDB_MS.
	 */
	public static ContentValues createContentValues(int idRecord, int timeMark, String comment) {
		ContentValues values = new ContentValues();
		
		if (idRecord >= 0) {
			values.put("Fk_id_record", idRecord);
		}

		if (comment != null) {
			values.put("Comment", comment.trim());
			values.put("Comment_SRC", comment.toLowerCase().trim());
		}

		if (timeMark >= 0) {
			values.put("TimeMark", Utils.convertTimeToTimeDB_MS(timeMark));
		}

		return values;
	}
}
