/*
 * Stores typed settings as KEY/VALUE rows in a caller-named table of the database supplied by
 * DBConnect. Each typed getter queries rows whose KEY equals the trimmed key and reads VALUE from
 * the first row. It falls back to the caller's default when nothing matches. Each typed setter
 * builds a ContentValues with the trimmed key and value, then upserts it through
 * updateOrInsertValuesSettings. Overloads exist for int, long, String and Boolean.
 */
package com.PelvoVia.General.DataModel;

import android.content.ContentValues;
import android.database.Cursor;

public class Repository {

    public Repository(DBConnect dbConnect) {
        this.dbConnect = dbConnect;
    }

    /**
     * getDB() is called afresh for every query, update and insert rather than being held.
     */
    private DBConnect dbConnect;

    /**
     * Returns defValue when the cursor is null or empty; otherwise it reuses defValue to hold the
     * first row's VALUE. The finally block closes the cursor on both paths.
     */
    public int getValueSettings(String tableName, String key, int defValue) {
        Cursor c = null;
        try {
            c = getCursorSettings(tableName, key);
            if ((c == null) || (!c.moveToFirst())) {
                return defValue;
            }
            defValue = c.getInt(c.getColumnIndex("VALUE"));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return defValue;
    }

    public void setValueSettings(String tableName, String key, int value) {
        String mKey = key.trim();
        ContentValues values = new ContentValues();
        values.put("KEY", mKey);
        values.put("VALUE", value);
        updateOrInsertValuesSettings(tableName, mKey, values);
    }

    public long getValueSettings(String tableName, String key, long defValue) {
        Cursor c = null;
        try {
            c = getCursorSettings(tableName, key);
            if ((c == null) || (!c.moveToFirst())) {
                return defValue;
            }
            defValue = c.getLong(c.getColumnIndex("VALUE"));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return defValue;
    }

    public void setValueSettings(String tableName, String key, long value) {
        String mKey = key.trim();
        ContentValues values = new ContentValues();
        values.put("KEY", mKey);
        values.put("VALUE", value);
        updateOrInsertValuesSettings(tableName, mKey, values);
    }

    public String getValueSettings(String tableName, String key, String defValue) {
        Cursor c = null;
        try {
            c = getCursorSettings(tableName, key);
            if (!c.moveToFirst()) {
                return defValue;
            }
            defValue = c.getString(c.getColumnIndex("VALUE"));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return defValue;
    }

    public void setValueSettings(String tableName, String key, String value) {
        String mKey = key.trim();
        ContentValues values = new ContentValues();
        values.put("KEY", mKey);
        values.put("VALUE", value);
        updateOrInsertValuesSettings(tableName, mKey, values);
    }

    public Boolean getValueSettings(String tableName, String key, Boolean defValue) {
        Cursor c = null;
        try {
            c = getCursorSettings(tableName, key);
            if (!c.moveToFirst()) {
                return defValue;
            }
            // Booleans come back as integers: any value above zero gives true, and zero or below
            // gives false, so a stored 1 reads as true.
            int val = c.getInt(c.getColumnIndex("VALUE"));
            if (val > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void setValueSettings(String tableName, String key, Boolean value) {
        String mKey = key.trim();
        ContentValues values = new ContentValues();
        values.put("KEY", mKey);
        values.put("VALUE", value);
        updateOrInsertValuesSettings(tableName, mKey, values);
    }

    /**
     * Selects KEY and VALUE where KEY equals the trimmed key, passed as a bound argument; the
     * caller owns the returned cursor and must close it.
     */
    public Cursor getCursorSettings(String tableName, String key) {
        String mKey = key.trim();
        return dbConnect.getDB().query(
                tableName,
                new String[]{"KEY", "VALUE"},
                String.format("%s=?", "KEY"),
                new String[]{mKey},
                null,
                null,
                null);
    }

    /**
     * Updates every row whose KEY matches and inserts only when none changed. For example, the
     * first setValueSettings for key " k " trims it to "k", update returns 0 and a row is
     * inserted; a second call updates that row and returns 1, so no insert follows.
     */
    public void updateOrInsertValuesSettings(String tableName, String key, ContentValues values) {
        // изменяем значение по ключу
        String mKey = key.trim();
        int updateRow = dbConnect.getDB().update(
                tableName, values,
                String.format("%s=?", "KEY"),
                new String[]{mKey});
        // если такого ключа не было, добавляем его
        if (updateRow < 1) {
            dbConnect.getDB().insert(
                    tableName,
                    null,
                    values);
        }
    }
}
