package com.PelvoVia.CallRecorder.Loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.PelvoVia.General.DataModel.DataHelper;

// Класс загрузчика списка записей звонков
public class CallRecordsLoader extends CursorLoader {
	/**
	 * Selects which query loadInBackground runs; only the raw-SQL constructor sets it to true.
	 */
	private Boolean mRawQuery = false;
	private DataHelper mDataHelper;
	private String mRawSql;
	private String[] mSelectionsArgs;
	private String[] mColumns;
	private String mWhere;
	private String mSort;
	private String mGroup;
	
	// Конструктор для запроса без make query
	public CallRecordsLoader(Context ctx, DataHelper dataHelper, String rawsql, String[] selectionsArgs) {
		super(ctx);
		mRawQuery = true;
		mDataHelper = dataHelper;
		mRawSql = rawsql;
		mSelectionsArgs = selectionsArgs;
	}
	
	// Конструктор для запроса с make query
	public CallRecordsLoader(Context ctx, DataHelper dataHelper, String[] columns, String where, String sort, String group) {
		super(ctx);
		mDataHelper = dataHelper;
		mWhere = where;
		// A null sort falls back to the user's saved sort column and direction, e.g. a column and
		// "DESC" joined by one space; a non-null sort is used as given.
		mSort = sort != null ? sort : 	dataHelper.CallRecSettings().getSortCol() + " " + 
										dataHelper.CallRecSettings().getSortType();
		mGroup = group;
		mColumns = columns;
	}
	
	// Исполнение запроса
	@Override
	public Cursor loadInBackground() {
		// Runs on the loader's worker thread; the caller owns the returned cursor. The structured
		// query has no selection args and no HAVING clause, so the where text must hold its values
		// inline.
		return mRawQuery ? 
			// Запрос без формирования с помощью make query
			mDataHelper.getDB().rawQuery(mRawSql, mSelectionsArgs) :
			// Запрос с формирования с помощью make query
			mDataHelper.getDB().query("CALL_RECORDS", mColumns, mWhere, null, mGroup, null, mSort);
	}
}
