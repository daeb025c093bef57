/*
 * Interface for classes that expose an SQLiteDatabase through getDB().
 */
package com.PelvoVia.General.DataModel;

import android.database.sqlite.SQLiteDatabase;

public interface DBConnect {

    public SQLiteDatabase getDB();

}
