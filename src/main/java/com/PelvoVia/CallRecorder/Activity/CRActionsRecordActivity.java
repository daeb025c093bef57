/*
 * Shows a message built from the record's phone data, with a keep button and a delete button laid
 * out in code. Delete removes the record's file and its database row, then broadcasts that call
 * records changed; either button closes the screen. The activity holds a fresh database client id
 * from onCreate until onDestroy.
 */
package com.PelvoVia.CallRecorder.Activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.io.File;

/**
 * Offered after a call (when the "save record" setting is on): keeps the new record or deletes its
 * file and row.
 */
public class CRActionsRecordActivity extends Activity implements View.OnClickListener {
	private DataHelper mDataHelper;
	private int idClientDB = 0;
	private int mIdRecord;
	private Button btnDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.cr_title_SaveRecord);
		mDataHelper = ((CVRApplication) getApplication()).Model();
		idClientDB = mDataHelper.generateIdNextClient();
		mDataHelper.addClientDB(idClientDB);
		// Id of the record that both the message and the delete act on; 0 when the intent has no
		// such extra.
		mIdRecord = getIntent().getIntExtra("EXT_RECORD_ID", 0);

		// 16 dp of padding, converted to pixels for this screen's density.
		int px = Utils.convertDpToPixel(16, this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(px, px, px, px);
		TextView tvMessage = new TextView(this);
		tvMessage.setText(getString(R.string.cr_msg_SaveRecord,
				CRCHelper.getPhoneSubscr(mDataHelper.CallRecords().getOfId(mIdRecord), true, true)));
		CVRApplication.setTypeFace(tvMessage);
		layout.addView(tvMessage);
		Button btnKeep = new Button(this);
		btnKeep.setText(R.string.cr_btn_label_KeepRecord);
		btnKeep.setOnClickListener(this);
		layout.addView(btnKeep);
		btnDelete = new Button(this);
		btnDelete.setText(R.string.cr_btn_label_DeleteRecord);
		btnDelete.setOnClickListener(this);
		layout.addView(btnDelete);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		// Keep needs no work here; both buttons reach finish.
		if (v == btnDelete) {
			Cursor cursor = mDataHelper.CallRecords().getOfId(mIdRecord);
			try {
				// Nothing is deleted if the record no longer exists; the file goes first, then the
				// row.
				if (cursor.moveToFirst()) {
					new File(CRCHelper.getPathFile(cursor)).delete();
					mDataHelper.CallRecords().deleteRecord(mIdRecord);
				}
			} finally {
				// Closed in finally so the cursor is freed even if a delete throws.
				cursor.close();
			}
			// Sent whenever delete was pressed, even when no row was found.
			sendBroadcast(new Intent("com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS"));
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Pairs with addClientDB in onCreate.
		mDataHelper.removeClientDB(idClientDB);
		super.onDestroy();
	}
}
