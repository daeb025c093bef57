/*
 * Configures an app widget by pre-filling a theme spinner and four button-visibility checkboxes
 * from GeneralSettings on the shared DataHelper. When the add button is pressed, it writes them
 * back, broadcasts an update action carrying the widget ID, and returns RESULT_OK with that ID.
 * onCreate registers a client ID with the DataHelper and onDestroy removes it, so the two calls
 * must stay paired. The result is set to canceled up front, so leaving without pressing the button
 * cancels placement of the widget. A launch without a valid widget ID finishes at once.
 */
package com.PelvoVia.General.Activity;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.R;

public class GeneralWidgetConfigureActivity extends Activity implements OnItemSelectedListener {

	Spinner mSpnTheme;
	CheckBox mBtnEditVisible;
	CheckBox mBtnAddMarkVisible;
	CheckBox mBtnFavVisible;
	CheckBox mBtnAppVisible;
	/**
	 * Shared model obtained from CVRApplication.Model(); every setting read and written here goes
	 * through its GeneralSettings().
	 */
	private DataHelper mDh;
    /**
     * ID generated and registered with addClientDB in onCreate; onDestroy passes the same value to
     * removeClientDB.
     */
    private int idClientDB;
	
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching Intent carries EXTRA_APPWIDGET_ID, which
     * onCreate checks before going on.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        CVRApplication app = ((CVRApplication) getApplication());
        mDh = app.Model();
        idClientDB = mDh.generateIdNextClient();
        mDh.addClientDB(idClientDB);

        // Set before anything else so that a back press, or the early finish below, reports the
        // configuration as canceled to the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.general_widget_configure);

        mSpnTheme = (Spinner)  findViewById(R.id.gwc_SpnTheme);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.pref_ArrTheme_t, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnTheme.setAdapter(adapter);
    	mSpnTheme.setOnItemSelectedListener(this);

        // Stored theme keys map to spinner positions Blue 0, Dark 1, Light 2, and these index
        // entries of pref_ArrTheme_t, so the click listener's reverse mapping and that array's
        // order must agree. A value matching no key leaves the spinner at its default first
        // position.
        String s = mDh.GeneralSettings().getWidgetTheme();
        if (s.equals(getString(R.string.pref_WidgetTheme_Blue_k))) {
            mSpnTheme.setSelection(0);
        } else if (s.equals(getString(R.string.pref_WidgetTheme_Dark_k))) {
            mSpnTheme.setSelection(1);
        } else if (s.equals(getString(R.string.pref_WidgetTheme_Light_k))) {
            mSpnTheme.setSelection(2);
        }

        mBtnEditVisible = (CheckBox) findViewById(R.id.gwc_BtnEditVisible);
        mBtnEditVisible.setChecked(mDh.GeneralSettings().getWidgetBtnEditVisible());

        mBtnFavVisible = (CheckBox) findViewById(R.id.gwc_BtnFavVisible);
        mBtnFavVisible.setChecked(mDh.GeneralSettings().getWidgetBtnFavVisible());

        mBtnAddMarkVisible = (CheckBox) findViewById(R.id.gwc_BtnAddMarkVisible);
        mBtnAddMarkVisible.setChecked(mDh.GeneralSettings().getWidgetBtnAddMarkVisible());

        mBtnAppVisible = (CheckBox) findViewById(R.id.gwc_BtnAppVisible);
        mBtnAppVisible.setChecked(mDh.GeneralSettings().getWidgetBtnAppVisible());

        findViewById(R.id.gwc_AddWidget).setOnClickListener(mOnClickListener);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // finish() does not end onCreate early; the method still returns normally with the result
        // left canceled, and onDestroy still removes the client ID.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

    }
    
    @Override
    protected void onDestroy() {
   		mDh.removeClientDB(idClientDB);
        super.onDestroy();
    }
    
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = GeneralWidgetConfigureActivity.this;

            // When the button is clicked, store the selected settings

            String s = "";
            // Position 0 saves the Blue key, 1 Dark and 2 Light; any other position leaves s
            // empty, and that empty string is what gets saved as the theme.
            switch( mSpnTheme.getSelectedItemPosition() ) {
                case 0:
                    s = getString(R.string.pref_WidgetTheme_Blue_k);
                    break;
                case 1:
                    s = getString(R.string.pref_WidgetTheme_Dark_k);
                    break;
                case 2:
                    s = getString(R.string.pref_WidgetTheme_Light_k);
                    break;
            }
            mDh.GeneralSettings().setWidgetTheme(s);

            mDh.GeneralSettings().setWidgetBtnEditVisible(mBtnEditVisible.isChecked());

            mDh.GeneralSettings().setWidgetBtnAddMarkVisible(mBtnAddMarkVisible.isChecked());

            mDh.GeneralSettings().setWidgetBtnFavVisible(mBtnFavVisible.isChecked());

            mDh.GeneralSettings().setWidgetBtnAppVisible(mBtnAppVisible.isChecked());

            // It is the responsibility of the configuration activity to update the app widget
            Intent intent = new Intent("com.PelvoVia.VoiceRecorder.Service.action.ACTION_UPDATE_WIDGET");
        	// The widget is updated by a broadcast carrying its ID, sent after all settings are
        	// saved so that whatever handles it reads the new values.
        	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        	sendBroadcast(intent);
            
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            // The host reads EXTRA_APPWIDGET_ID from this result to tell which widget finished
            // configuring.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };
    
    static String loadTitlePref(Context context, int appWidgetId) {
        // Returns the same resource string whatever widget ID is passed.
        return context.getString(R.string.label_activity_SettingsWidget);
    }



	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch( position ) {
			case 0:
					break;
			case 1:
	    			break;
			case 2:  
	    			break;
		}
	}



	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
}
