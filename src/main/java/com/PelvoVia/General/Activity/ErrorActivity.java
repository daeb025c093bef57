/*
 * Shows an error message and comment passed in the launching Intent's extras, and lets the user
 * email a report about it. initialize reads the extras into views and into the pathReport and
 * textReport fields, which sendMessage later uses. If a report file path is given, the file is
 * attached; otherwise the report text goes inline in the email body. Back and the action-bar up
 * button both end the activity and then make the same Utils.startMainActivityIfRoot call.
 */
package com.PelvoVia.General.Activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.PelvoVia.CallRecorder.Activity.CRHelpActivity;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.io.File;

public class ErrorActivity extends Activity {
	private Context cntx;
	private TextView tvErrorMessage;
	private TextView tvComment;
	/**
	 * Both fields are overwritten in initialize with the Intent extras, so either can be null when
	 * the extra is absent; sendMessage checks only pathReport for null or blank.
	 */
	private String pathReport = "";
	private String textReport = "";

	public static final String EXT_MESSAGE = "EXT_MESSAGE";
	public static final String EXT_COMMENT = "EXT_COMMENT";
	public static final String EXT_PATH_REPORT = "EXT_PATH_REPORT";
	public static final String EXT_TEXT_REPORT = "EXT_TEXT_REPORT";
	public static final String EXT_STACK_TRACE = "EXT_STACK_TRACE";
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		// The application context is kept for building the help Intent and for reading string
		// resources in sendMessage.
		cntx = getApplicationContext();
		
		initialize();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        int id = item.getItemId();
        switch (id) {
          case android.R.id.home:
        	  finish();
        	  // finish() runs first; the Utils call then gets an empty string, exactly as
        	  // onBackPressed does.
        	  Utils.startMainActivityIfRoot(this, "");
        	  retValue = true;
        	  break;
          default:
        	  retValue= super.onOptionsItemSelected(item);
	    }
        return retValue;
	 }
    
    
    @Override
    public void onBackPressed() {
      	super.onBackPressed();
  		Utils.startMainActivityIfRoot(this, "");
    }
	
	private void initialize() {

        // The up button enabled here arrives in onOptionsItemSelected as android.R.id.home.
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    actionBar.setDisplayHomeAsUpEnabled(true);		
	    actionBar.setHomeButtonEnabled(true);
	    actionBar.setTitle(getString(R.string.cr_label_activity_Error));
	    
	    
		Button btnSendEmail = (Button) findViewById(R.id.era_btnSendEmail);
		btnSendEmail.setOnClickListener(new View.OnClickListener() {
	    	public void onClick( View v ) {
	    		sendMessage();
	    	}
	     });
		
		Button btnClose = (Button) findViewById(R.id.era_btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
	    	public void onClick( View v ) {
	    		finish();
	    	}
	     });
		
		Button btnHelp = (Button) findViewById(R.id.era_btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
	    	public void onClick( View v ) {
	            Intent intent;
	    		intent = new Intent(cntx, CRHelpActivity.class);
	    		startActivity(intent);
	    	}
	     });
		
	
		tvErrorMessage = (TextView) findViewById(R.id.era_tvErrorMessage);
		tvComment = (TextView) findViewById(R.id.era_tvComment);
		
		String message = getIntent().getStringExtra(EXT_MESSAGE);
		String comment = getIntent().getStringExtra(EXT_COMMENT);
		pathReport = getIntent().getStringExtra(EXT_PATH_REPORT);
		textReport = getIntent().getStringExtra(EXT_TEXT_REPORT);
		
		// A missing extra is shown as empty text instead of being passed to setText as null.
		tvErrorMessage.setText(message == null ? "" : message);
		tvComment.setText(comment == null ? "" : comment);
		
	}

	private void sendMessage() {
		Intent emailIntent;
		Uri u;  
		
		String msgE = cntx.getString(R.string.txt_MessageEMail)+ " bugreports@mail.example.";
		emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
		// set the type to 'email'  
		emailIntent.setType("plain/text");  
		String to[] = {"bugreports@mail.example"};  
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, cntx.getString(R.string.txt_SubjectEMail));
		
		// A null or whitespace-only path means there is no file, so the report text is appended to
		// the body after the message and a blank line; otherwise the file is attached through
		// Uri.fromFile and the body holds only the message.
		if (pathReport == null || pathReport.trim().isEmpty()){
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgE + "\n" + " \n" + textReport);
		} else {
			// the attachment
			u = Uri.fromFile(new File(pathReport)); 
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, u);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgE);
			// This replaces the type set earlier, so with an attachment the chooser offers apps
			// that accept any text type.
			emailIntent.setType("text/*");  
	   }
		startActivity(Intent.createChooser( emailIntent, cntx.getString(R.string.dialog_title_Chooser)));
	}
	
}
