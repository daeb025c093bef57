/*
 * Builds the confirmation and choice dialogs for MainActivity's call-record screens. The static
 * show helpers pack a dialog type, id list, record id, mark id and time into the fragment
 * arguments. onCreateDialog reads them back and dispatches on the type to one build method, which
 * fills an AlertDialog.Builder. Button handlers then change settings or database rows through the
 * activity's data helper and ask the activity to refresh its fragments. mIndxSort carries the sort
 * choice from the list click to the Asc or Desc button.
 */
package com.PelvoVia.CallRecorder.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.PelvoVia.CallRecorder.DataModel.CRCCHelper;
import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

import java.io.File;
import java.util.ArrayList;

public class CRDialogFragment extends DialogFragment{
		
	/**
	 * Keys for the fragment arguments. They are read back in onCreateDialog, and the arguments are
	 * kept if the system recreates the fragment.
	 */
	public static final String ARG_DIALOG_TYPE = "ARG_DIALOG_TYPE";
	public static final String ARG_IDS = "ARG_IDS";
	public static final String ARG_ID = "ARG_ID";
	public static final String ARG_ID_MARK = "ARG_ID_MARK";
	public static final String ARG_TIME_MARK = "ARG_TIME_MARK";
	
	/**
	 * Values for ARG_DIALOG_TYPE; each one selects a single build method in onCreateDialog.
	 */
	public class DialogType{
		public static final int DELETE = 1;
		public static final int CALL_SUBSC = 2;
		public static final int SORT = 3;
		public static final int GROUP = 4;
		public static final int DISABLED_CALL_RECORDER = 5;
		public static final int EDIT_MARK = 6;
	}

	/**
	 * Index into the sort items and the columns arrays. It is set from the saved sort column and
	 * then changed by list clicks.
	 */
	int mIndxSort = 0;
	int mDialogType = -1;
	
	MainActivity mActivity;
	
	/**
	 * Every value is written, even when unused, so helpers pass -1 and a null id list. getInt then
	 * reads back -1 instead of its default of 0.
	 */
	private static void showDialog(MainActivity activity, int dialogType, ArrayList<Integer> ids, int id, int id_mark, int timeMark_ms){
		CRDialogFragment CRDlgFragment = new CRDialogFragment();
		
		Bundle arguments = new Bundle();
		arguments.putInt(CRDialogFragment.ARG_DIALOG_TYPE, dialogType); 
		arguments.putIntegerArrayList(CRDialogFragment.ARG_IDS, ids);
		arguments.putInt(CRDialogFragment.ARG_ID, id);
		arguments.putInt(CRDialogFragment.ARG_ID_MARK, id_mark); 
		arguments.putInt(CRDialogFragment.ARG_TIME_MARK, timeMark_ms);
		
		CRDlgFragment.setArguments(arguments);
		CRDlgFragment.show(activity.getFragmentManager(), "dialog");		
	}
	
	public static void showDialogSort(MainActivity activity){
		CRDialogFragment.showDialog(activity, DialogType.SORT,null,-1,-1,-1);
	}
	
	public static void showDialogGroup(MainActivity activity){
		CRDialogFragment.showDialog(activity, DialogType.GROUP,null,-1,-1,-1);
	}
	
	public static void showDialogEditMark(MainActivity activity, int id_record, int id_mark, int timeMark_ms){
		CRDialogFragment.showDialog(activity, DialogType.EDIT_MARK, null, id_record, id_mark, timeMark_ms);
	}
	
	public static void showDialogCallSubscriber(MainActivity activity, int id){
		CRDialogFragment.showDialog(activity, DialogType.CALL_SUBSC, null, id, -1, -1);
	}
	
	public static void showDialogDelete(MainActivity activity, ArrayList<Integer> ids){	
		CRDialogFragment.showDialog(activity, DialogType.DELETE, ids, -1, -1, -1);
	}
			
	public static void showDialogDisabledCallRecorder(MainActivity activity){
		CRDialogFragment.showDialog(activity, DialogType.DISABLED_CALL_RECORDER, null, -1, -1, -1);
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
			
	    // getArguments is only set by showDialog, so this fragment has to be created through one
	    // of the static helpers.
	    mDialogType = this.getArguments().getInt(ARG_DIALOG_TYPE);
	    final ArrayList<Integer> ids = this.getArguments().getIntegerArrayList(ARG_IDS);
	    final int id = this.getArguments().getInt(ARG_ID);
	    final int id_mark = this.getArguments().getInt(ARG_ID_MARK);
	    final int timeMark_ms = this.getArguments().getInt(ARG_TIME_MARK);
	    	    	      	    	    
	    // mActivity has to be set before the switch, because every build method and click handler
	    // reaches it.
	    mActivity = (MainActivity)getActivity(); 	    	  
	    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());	    
	        
	    // A type outside DialogType matches no case and produces a dialog with no title, items or
	    // buttons.
	    switch(mDialogType){
	    	case DialogType.DELETE:	    		
	    		buildDialogDelete(dialog, ids);
	    		break;
	    	case DialogType.CALL_SUBSC:	  	    	    	  	    		  
		    	buildDialogCall(dialog, id);
	    		break;
	    	case DialogType.SORT:	
	    		buildDialogSort(dialog);
		        break;
	    	case DialogType.GROUP:
	    		buildDialogGroup(dialog);
	    		break;
	    	case DialogType.DISABLED_CALL_RECORDER:
	    		buildDialogDisableCallRecorder(dialog);
	    		break;
	    	case DialogType.EDIT_MARK:
	    		buildDialogEditMark(dialog, id, id_mark, timeMark_ms);
	    		break;
	    }	    
	      	    
	    return dialog.create();
	}
	
	private void buildDialogGroup(AlertDialog.Builder dialog){
		dialog.setIcon(R.drawable.ic_menu_group).setTitle(getString(R.string.dialog_title_Group));		
		
		final CharSequence[] itemsGroup = {getString(R.string.pref_GroupDate), 
        		getString(R.string.pref_GroupName), 
        		getString(R.string.pref_GroupPhone)};
		
		// Maps the saved group column to its list position, ignoring surrounding spaces. For
		// example, "NameSubscr" selects index 1, and an unrecognised value leaves index 0, the
		// date entry.
		String groupColName = mActivity.getDataHelper().CallRecSettings().getGroupCol();
    	int indxGroup = 0;
    	if(groupColName.trim().equals("DateTimeRec")){
    		indxGroup = 0;
    	}else if(groupColName.trim().equals("NameSubscr")){
    		indxGroup = 1;
    	}else if(groupColName.trim().equals("PhoneSubscr")){
    		indxGroup = 2;
    	}
    	
		dialog.setSingleChoiceItems( itemsGroup, indxGroup, 
            	new DialogInterface.OnClickListener() {              	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same order as itemsGroup, so the clicked index picks the matching column
						// key.
						String[] groupKey = {"DateTimeRec",
								"NameSubscr",
								"PhoneSubscr"};															
						mActivity.getDataHelper().CallRecSettings().setGroupCol(groupKey[which]);
						dialog.cancel();
						// When the activity reports a data scan in progress, the fragment refresh
						// is skipped; the new setting is still saved.
						if(!mActivity.isDataScanning()){
							mActivity.notifyCRFragmentsDataChanged(true);							    						        	       						        					        					
        				}
					}	        			
        		});		 
	}

	private void buildDialogSort(AlertDialog.Builder dialog){				
		dialog.setIcon(R.drawable.ic_menu_sorting).setTitle(getString(R.string.dialog_title_Sort)); 													
			    
		// These five labels must stay in the same order as the columns arrays in both button
		// handlers.
		final CharSequence[] items =new CharSequence[5];
		items[0] = getString(R.string.pref_SortDate);
		items[1] = getString(R.string.pref_SortNameSubscr);
		items[2] = getString(R.string.pref_SortPhone); 
		items[3] = getString(R.string.pref_SortDuration); 
		items[4] = getString(R.string.pref_SortFileSize); 
		
	    // If no column matches, mIndxSort keeps its current value, which is 0 in a new fragment.
	    String colSortName = mActivity.getDataHelper().CallRecSettings().getSortCol();
	    if(colSortName.trim().equals("DateTimeRec")){
        	mIndxSort=0;
        }else if(colSortName.trim().equals("NameSubscr")){
        	mIndxSort=1;
        }else if(colSortName.trim().equals("PhoneSubscr")){			        										
        	mIndxSort=2;			   
        }else if(colSortName.trim().equals("DurationRec")){
        	mIndxSort=3;
        }else if(colSortName.trim().equals("FileSize")){
        	mIndxSort=4;
        }
            
        dialog.setSingleChoiceItems( items, mIndxSort, 
        	new DialogInterface.OnClickListener() {              	
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					// Only remembers the choice; nothing is saved until Asc or Desc is pressed.
					mIndxSort = which;										 						      						       						        					
				}	        			
        });	

        dialog.setPositiveButton(getString(R.string.pref_SortAsc_t), new DialogInterface.OnClickListener(){                                           
        	public void onClick(DialogInterface dialog,int id) {
        		String[] columns = {"DateTimeRec", 
						"NameSubscr",
						"PhoneSubscr",
						"DurationRec",
						"FileSize"};
        			
        		// Stores the column chosen in the list along with ascending order, then closes the
        		// dialog and refreshes unless a scan is running.
        		mActivity.getDataHelper().CallRecSettings().setSortCol(columns[mIndxSort]);									
        		mActivity.getDataHelper().CallRecSettings().setSortType(getString(R.string.pref_SortAsc_k));
        								
        		dialog.cancel();
        			        							        							  						        							       		    							        							       
        		if(!mActivity.isDataScanning()){
        			mActivity.notifyCRFragmentsDataChanged(true);
				}
        				        							
             } 
        });
        dialog.setNeutralButton(getString(R.string.pref_SortDesc_t), new DialogInterface.OnClickListener() {                                          
        	public void onClick(DialogInterface dialog,int id) {	        								        								        									        								        								        								
        		String[] columns = {"DateTimeRec", 
						"NameSubscr",
						"PhoneSubscr",
						"DurationRec",
						"FileSize"};
        			        					    
        		// Same as the ascending button except for the sort type key.
        		mActivity.getDataHelper().CallRecSettings().setSortCol(columns[mIndxSort]);									
        		mActivity.getDataHelper().CallRecSettings().setSortType(getString(R.string.pref_SortDesc_k));		        							
							
        		dialog.cancel();
        			        							        							  						        							       										        							       
        		if(!mActivity.isDataScanning()){
        			mActivity.notifyCRFragmentsDataChanged(true);
        		}
        		
        	}
        });	
	}
		
	private void buildDialogCall(AlertDialog.Builder dialog, final int id){						
		dialog.setIcon(R.drawable.ic_menu_call).setTitle(getString(R.string.cr_title_dialog_Call));			
		Cursor cursorCR = null;
		// With no valid id, the dialog has no message and Yes does nothing.
		if(id > 0){
			try{		    				    							    								  								
				cursorCR = mActivity.getDataHelper().CallRecords().getOfId(id);
	    			
				if(cursorCR.moveToFirst()){							
					String nameSubscr = CRCHelper.getNameSubscr(cursorCR);
					// Compares case-insensitively against the localized unknown label. When they
					// match, the phone number is shown instead of the name.
					if(nameSubscr.toUpperCase().equals(getString(R.string.cr_txt_Unknown).toUpperCase())){
						nameSubscr = CRCHelper.getPhoneSubscr(cursorCR);
					}
						
					dialog.setMessage(String.format(getString(R.string.cr_msg_CallSubscriber), nameSubscr));									
				}
	    			
			}finally{
				if(cursorCR != null){
					cursorCR.close();
				}
			}
		}
		
		dialog.setPositiveButton(getString(R.string.Yes), 
			new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {						
					if(id > 0){									
						// The record is queried again here because the cursor used for the message
						// was already closed. The two true flags are passed on to
						// CRCHelper.getPhoneSubscr.
						String phoneSubscr = CRCHelper.getPhoneSubscr(mActivity.getDataHelper().CallRecords().getOfId(id), true, true);
						// ACTION_CALL dials the number directly, not through the dialer screen, so
						// it depends on the call permission.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ phoneSubscr));			      		      
			            startActivity(intent);
					}	  										
				}
		});

		dialog.setNegativeButton(getString(R.string.No), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}						
		});        
	}
	
	private void buildDialogDelete(AlertDialog.Builder dialog, final ArrayList<Integer> ids){
		dialog.setIcon(R.drawable.ic_menu_delete).setTitle(getString(R.string.dialog_title_Remove));
		
		// Stays empty if no ids are given, or if a single id has no matching row.
		String message = "";
		Cursor cursor = null;
		try{
			cursor = mActivity.getDataHelper().CallRecords().getOfIds(ids);
		    																		    
			if(ids.size() == 1){					
				if(cursor.moveToFirst()){
					String nameSubscr = CRCHelper.getNameSubscr(cursor);
					if(nameSubscr.toUpperCase().equals(getString(R.string.cr_txt_Unknown).toUpperCase())){
						nameSubscr = CRCHelper.getPhoneSubscr(cursor);
					}
										
					message = String.format(getString(R.string.cr_msg_RecOneDelete), nameSubscr);
				}									
			}
			
			if(ids.size() > 1){
				// For example, three selected ids format the message with "3".
				message = String.format(getString(R.string.cr_msg_DelSelectedRec), String.valueOf(ids.size()));
			}
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
				
		dialog.setMessage(message);
			    
	    dialog.setPositiveButton(getString(R.string.Yes), 
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {						
						// Playback is stopped before any recording file is removed.
						mActivity.stopPlay();				
						Cursor cursor_del = null;
						try{
							cursor_del = mActivity.getDataHelper().CallRecords().getOfIds(ids);										
							
							ArrayList<Integer> listDel = new ArrayList<Integer>();
							
							// Favorite records are kept; only the others are deleted
							Boolean flagFavorite = false;
							while(cursor_del.moveToNext()){
								if(CRCHelper.getFavorite(cursor_del) == 0){
									// The audio file is removed from storage before its row is
									// queued for deletion.
									File fileRec = new File(CRCHelper.getPathFile(cursor_del));
									fileRec.delete();							
									listDel.add(CRCHelper.getId(cursor_del));
								}else{
									flagFavorite = true;
								}
							}
														
							// Only non-favorite ids are in listDel, so favorite rows stay in the
							// table.
							String where = Utils.genSectionIn("_id", listDel);
							// The rows are deleted through the raw database, not the CallRecords
							// helper. countDelete is the number of rows removed and decides which
							// toast is shown.
							int countDelete = mActivity.getDataHelper().getDB().delete("CALL_RECORDS", where, null);
							mActivity.notifyCRFragmentsDataChanged(false);
								
							String messageDel = "";	
							int length = Toast.LENGTH_SHORT;
								
							// After one deletion the first non-favorite row, the deleted one, is named.
							if(countDelete == 1){								    		
								// The loop above left the cursor past its last row, so it is
								// rewound before searching for the deleted entry.
								cursor_del.moveToFirst();
								while (CRCHelper.getFavorite(cursor_del) != 0) cursor_del.moveToNext();
								String nameSubscr = CRCHelper.getNameSubscr(cursor_del).toUpperCase().equals(getString(R.string.cr_txt_Unknown).toUpperCase())?
										CRCHelper.getPhoneSubscr(cursor_del):CRCHelper.getNameSubscr(cursor_del);
								messageDel = getString(R.string.cr_msg_RecOneDeleted, nameSubscr);
							}else if(countDelete > 1){
								messageDel = getString(R.string.cr_msg_RecDeleted, countDelete);									
							}else if(countDelete == 0 & flagFavorite & cursor_del.getCount() <= 1){
								messageDel = getString(R.string.msg_ErrDeleteOneRecFavorite);
								length = Toast.LENGTH_LONG;
							}else if(cursor_del.getCount() > 1 & flagFavorite){
								messageDel = getString(R.string.msg_ErrDeleteRecordsFavorite);
								length = Toast.LENGTH_LONG;
							}
													
							Toast.makeText(mActivity, messageDel, length).show();			
								
						}finally{
							if(cursor_del != null){
								cursor_del.close();											
							}											
						}
						
						// Runs after every confirmed delete, whatever the result.
						mActivity.showInterstitialAd();
					}
				});
	
	    dialog.setNegativeButton(getString(R.string.No), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}						
	    });
	}
	
	private void buildDialogDisableCallRecorder(AlertDialog.Builder dialog){
		dialog.setIcon(R.drawable.ic_app)
		.setTitle(R.string.cr_dialog_title_DisableCallRecorder)
		.setMessage(R.string.cr_dialog_msg_InfoDisableCallRecorder)
		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {							
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes turns recording off and Cancel turns it back on. Both refresh the navigation
				// panel so it shows the new state.
				mActivity.getDataHelper().CallRecSettings().setPower(false);
				mActivity.updateNavPanelData();
				dialog.cancel();
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActivity.getDataHelper().CallRecSettings().setPower(true);
				mActivity.updateNavPanelData();
				dialog.cancel();
			}
		});			     							     							       	
	}
	
	private void buildDialogEditMark(AlertDialog.Builder dialog, final int id_record, final int id_mark, final int timeMark_ms){
		
		// A mark id of zero or less means a new mark is being created for id_record at
		// timeMark_ms.
		final boolean isNew = (id_mark <= 0);
			
		String dopTitleDlg = "";
			
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);									  
		View view = inflater.inflate(R.layout.layout_edit_mark, null);				    	    		    		
		final EditText commentMark = (EditText) view.findViewById(R.id.em_etCommentMark);
		
		if(isNew){			
			dialog.setIcon(R.drawable.ic_menu_new_label);
			// A new mark's title shows the time converted by Utils.convertTimeUnixToNormal, but
			// only when it is positive.
			if(timeMark_ms > 0){
			   dopTitleDlg = Utils.convertTimeUnixToNormal(timeMark_ms);
			}
		}else{
			dialog.setIcon(R.drawable.ic_menu_label);
		    		    	
			Cursor cursorMarks = null;
			try{
				// For an existing mark, the stored comment fills the edit field and its stored
				// TimeMark is used in the title.
				cursorMarks = mActivity.getDataHelper().CallRecordsComments().getOfId(id_mark);
			    	
			    if(cursorMarks.moveToFirst()){						
				   commentMark.setText(CRCCHelper.getComment(cursorMarks));
					    	    				    		
				   String time = CRCCHelper.getTimeMark(cursorMarks);
				   if(!TextUtils.isEmpty(time)){
					   dopTitleDlg = Utils.convertTimeDbMsToNormal(time);
				   }										    						    						    					
				}					    			
			}finally{
			    if(cursorMarks != null){
			    	cursorMarks.close();
			    }
			}
		}

		// Falls back to a default label when neither branch produced a time.
		if(TextUtils.isEmpty(dopTitleDlg)) {
			dopTitleDlg = getString(R.string.msg_timeDefForView);
		}
			    	    	    
	    // The title is the mark caption followed by one space and the time text.
	    dialog.setTitle(String.format("%s %s", getString(R.string.dialog_title_Mark), dopTitleDlg)).setView(view)							    			
		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {							
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    if(isNew){
			    	// A new mark is inserted with its record id, time and the typed comment.
			    	ContentValues values = CRCCHelper.createContentValues(id_record, timeMark_ms, commentMark.getText().toString());
			    	mActivity.getDataHelper().CallRecordsComments().insertRecord(values);			    			    		
			    }else{
			    	// The existing mark is updated by its own _id, with -1 passed in place of the
			    	// record id and time.
			    	ContentValues values = CRCCHelper.createContentValues(-1, -1, commentMark.getText().toString());
			    	mActivity.getDataHelper().CallRecordsComments().updateRecord(values, id_mark);	    							    	
			    }
			    	
			    // The list and the activity's marks are refreshed after saving, whether the mark
			    // was inserted or updated.
			    mActivity.notifyCRFragmentsDataChildSetChanged(true, false);
			    mActivity.updateCRMarks();
			    dialog.cancel();
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}
}
