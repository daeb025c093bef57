package com.PelvoVia.CallRecorder.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

/**
 * Help on the call recorder: how calls are recorded and what to try when a record stays silent.
 */
public class CRHelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.cr_label_activity_Help);

        TextView tvHelp = new TextView(this);
        int px = Utils.convertDpToPixel(16, this);
        tvHelp.setPadding(px, px, px, px);
        tvHelp.setText(R.string.cr_txt_Help);
        CVRApplication.setTypeFace(tvHelp);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(tvHelp);
        setContentView(scrollView);
    }
}
