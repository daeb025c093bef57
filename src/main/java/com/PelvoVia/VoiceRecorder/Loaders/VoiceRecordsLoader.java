package com.PelvoVia.VoiceRecorder.Loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.PelvoVia.General.DataModel.DataHelper;

/**
 * Loader of the voice record lists: runs the given SQL on the app database.
 */
public class VoiceRecordsLoader extends CursorLoader {
	private DataHelper mDataHelper;
	private String mRawSql;
	private String[] mSelectionsArgs;

	public VoiceRecordsLoader(Context ctx, DataHelper dataHelper, String rawsql, String[] selectionsArgs) {
		super(ctx);
		mDataHelper = dataHelper;
		mRawSql = rawsql;
		mSelectionsArgs = selectionsArgs;
	}

	@Override
	public Cursor loadInBackground() {
		// Runs on the loader's worker thread, or on the caller's when called directly; the caller
		// owns the returned cursor.
		return mDataHelper.getDB().rawQuery(mRawSql, mSelectionsArgs);
	}
}
