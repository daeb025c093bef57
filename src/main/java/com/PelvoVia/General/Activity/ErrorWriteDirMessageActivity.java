package com.PelvoVia.General.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

/**
 * Shown instead of the main screen when the records folder cannot be written: the folder error and
 * a button that closes it. The database is not prepared then, so this screen touches none.
 */
public class ErrorWriteDirMessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.dialog_title_ErrWriteDir);

        TextView tvMessage = new TextView(this);
        tvMessage.setText(R.string.dialog_msg_ErrWriteDir);
        CVRApplication.setTypeFace(tvMessage);

        Button btnClose = new Button(this);
        btnClose.setText(R.string.Close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int px = Utils.convertDpToPixel(16, this);
        layout.setPadding(px, px, px, px);
        layout.addView(tvMessage);
        layout.addView(btnClose);
        setContentView(layout);
    }
}
