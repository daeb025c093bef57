/*
 * Shows voice records as an expandable list whose groups are the distinct values of a grouping
 * column taken from the voice-record settings. Each group's children come from a separate SQL
 * query on VOICE_RECORDS, filtered by that group value and, on the favourites page, by Favorite =
 * 1. The grouping column and sort order are read lazily from the activity's data helper and cached
 * in fields. An invalidation, or a notify with releaseCursors, clears that cache so the next query
 * or bind rereads the settings. Checkbox clicks on child rows keep a list of selected record ids,
 * which the selection methods expose and the listener is told about.
 */
package com.PelvoVia.VoiceRecorder.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.Fragmens.VoiceRecordsFragment;
import com.PelvoVia.VoiceRecorder.Loaders.VoiceRecordsLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VoiceRecordsAdapter_old extends CursorTreeAdapter  {

	private static final String TAG=VoiceRecordsAdapter_old.class.getName();
	
	private MainActivity mActivity;
	private LayoutInflater mInflater;
	
	private int mTypeFragment;
	private String mWhereSection="";	
	private String mColGroup="";
	private String mColSort="";
		
    /**
     * Selected record ids. The checkboxes are rebuilt from this list on every bind, so a selection
     * follows the record rather than a recycled row view.
     */
    private ArrayList<Integer> mSelectedIds =new ArrayList<Integer>();
    private OnVoiceRecordsAdapterListener mListener;
    
    /**
     * Parses the DateTimeRec text of a row (database format) into a Date for the display
     * formatting in both bind methods.
     */
    private SimpleDateFormat dtf=new SimpleDateFormat(Const.DateTimeFormatDB);

	
	public VoiceRecordsAdapter_old(Cursor c, Context context, int typeFragment) {
		super(c, context);

		// The context must be a MainActivity, or this cast throws ClassCastException; the adapter
		// needs it for getDataHelper and for string lookups.
		mActivity=(MainActivity) context;
		mInflater=LayoutInflater.from(context);
		mTypeFragment=typeFragment;
		
		StringBuilder sb=new StringBuilder();
		// The favourites type restricts children to favourites (Favorite = 1). All records or any
		// other value adds no filter.
		switch(typeFragment){
			case VoiceRecordsFragment.TypeFragment.D_Fav: sb.append("Favorite").append(" = ").append(1); break;
			case VoiceRecordsFragment.TypeFragment.D_All_Rec: sb.append(""); break;
		}
		mWhereSection=sb.toString();
	}
	
	public void setOnVoiceRecordsAdapterListener(OnVoiceRecordsAdapterListener listener){
		this.mListener=listener;
	}
	
	//============= CursorTreeAdapter ====================

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		Cursor cursor=null;		
		StringBuilder sb=new StringBuilder();
		// Both cached columns must be resolved before the WHERE and ORDER BY clauses are built
		// below.
		setColGroup();
		
		setColSort();
		
		if(!mWhereSection.equals("")) sb.append(mWhereSection).append(" and ");
		// Children match their group on the same column, so the group cursor must contain
		// mColGroup; its value goes to the query as a parameter.
		sb.append(mColGroup).append(" = ?");
		// The group cursor must contain the mColGroup column; its value, read as text, becomes the
		// single ? argument.
		String[] groupValue = {String.valueOf(groupCursor.getString(groupCursor.getColumnIndex(mColGroup)))};
		try {
			String table="VOICE_RECORDS";
			// The strftime patterns are passed as format arguments, so String.format does not
			// treat them as its own specifiers. For the favourites page grouped by day, this gives
			// "Select *, strftime('%Y-%m-%d', DateTimeRec) as value_1 from VOICE_RECORDS where
			// Favorite = 1 and value_1 = ? order by <sort column> <sort type>".
			String sql=String.format("Select *, strftime('%s-%s-%s', %s) as %s from %s where %s order by %s","%Y","%m","%d","DateTimeRec","value_1",table,sb.toString(), mColSort);
			// The loader is run directly on the calling thread rather than through a
			// LoaderManager.
			cursor=new VoiceRecordsLoader(mActivity, mActivity.getDataHelper(), sql, groupValue).loadInBackground();
			cursor.moveToFirst();
		}
		catch (Exception e) {			
			e.printStackTrace();
			Log.e(TAG,e.getMessage());
		}
					
		return cursor;
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor,
			boolean isExpanded, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.layout_data_group_list, parent, false);
		
		ViewHolderGroup vhGroup = new ViewHolderGroup();
		vhGroup.tvListHeader = (TextView) view.findViewById(R.id.lgm_tvListHeader);

	    view.setTag(vhGroup);
		return view;
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
		ViewHolderGroup vhGroup = (ViewHolderGroup) view.getTag();
		setColGroup();
		// When grouping by day, the header shows a Today or Yesterday prefix when one applies,
		// then the weekday and the date. The date is parsed from the row's DateTimeRec, not from
		// the value_1 text.
		if(mColGroup.equals("value_1")) {
			Date date;
			StringBuilder sb=new StringBuilder();
			try {
				date = dtf.parse(VRCHelper.getDateTime(cursor));
				if(DateUtils.isToday(date.getTime())){
					sb.append(mActivity.getString(R.string.cr_txt_IsToday)).append(", ");
				}
				else {
					if(Utils.isYesterDay(date.getTime())){
						sb.append(mActivity.getString(R.string.cr_txt_IsYesterday)).append(", ");
					}
				}				
				sb.append(DateUtils.formatDateTime(mActivity, date.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY
							|DateUtils.FORMAT_SHOW_DATE)
				);
				vhGroup.tvListHeader.setText(sb.toString());
			} catch (ParseException e) {
				// If parsing fails, the raw group value is shown instead.
				vhGroup.tvListHeader.setText(cursor.getString(cursor.getColumnIndex(mColGroup)));
				e.printStackTrace();
			}
		}
		else{
			// Any other grouping column is shown as its raw text.
			vhGroup.tvListHeader.setText(cursor.getString(cursor.getColumnIndex(mColGroup)));	
		}		
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		return super.getGroupView(groupPosition, isExpanded, convertView, parent);
	}
	
	@Override
	protected View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.layout_vr_item_list, parent, false);
		ViewHolderChild vhChild = new ViewHolderChild();
		vhChild.tvDateTime=(TextView) view.findViewById(R.id.vrlim_tvDateTime);
		vhChild.tvDuration=(TextView)view.findViewById(R.id.vrlim_tvDuration);
		vhChild.ivFavorite=(ImageView) view.findViewById(R.id.vrlim_ivFavorite);
		vhChild.ivPlayStatus=(ImageView) view.findViewById(R.id.vrlim_ivPlayStatus);
		vhChild.cbChecked=(CheckBox) view.findViewById(R.id.vrlim_cbChecked);
		vhChild.tvComment=(TextView) view.findViewById(R.id.vrlim_tvComment);
		view.setTag(vhChild);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
	}
	
	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {
		ViewHolderChild vhChild=(ViewHolderChild)view.getTag();
		
		final int idRecord=VRCHelper.getId(cursor);
		//Date of record
		setColGroup();
		Date dateTime;
		try {
			dateTime = dtf.parse(VRCHelper.getDateTime(cursor));
			// When grouped by day, the header already carries the weekday and the Today/Yesterday
			// prefix, so the child shows only the abbreviated date and time. Otherwise the child
			// carries the full prefixed form itself.
			if(mColGroup.equals("value_1")) vhChild.tvDateTime.setText(DateUtils.formatDateTime(mActivity, dateTime.getTime(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL));
			else {
				StringBuilder sb=new StringBuilder();
				if(DateUtils.isToday(dateTime.getTime())){
					sb.append(mActivity.getString(R.string.cr_txt_IsToday)).append(", ");
				}
				else {
					if(Utils.isYesterDay(dateTime.getTime())){
						sb.append(mActivity.getString(R.string.cr_txt_IsYesterday)).append(", ");
					}
				}
				
				sb.append(DateUtils.formatDateTime(mActivity, dateTime.getTime(), DateUtils.FORMAT_SHOW_TIME
							|DateUtils.FORMAT_SHOW_WEEKDAY
							|DateUtils.FORMAT_SHOW_DATE
							|DateUtils.FORMAT_ABBREV_ALL));
							
				vhChild.tvDateTime.setText(sb.toString());
			}
		} catch (ParseException e) {
			// On a parse failure, the row's grouping-column value is shown in place of the time.
			vhChild.tvDateTime.setText(cursor.getString(cursor.getColumnIndex(mColGroup)));
			e.printStackTrace();
		}
		
		//Duration
		vhChild.tvDuration.setText(Utils.convertTimeUnixToNormal(VRCHelper.getDuration(cursor)));
		
		//Favorite
		switch (VRCHelper.getFavorite(cursor)){
			// 0 hides the icon and clears its image; 1 shows the favourite drawable.
			case 0: vhChild.ivFavorite.setImageResource(0); vhChild.ivFavorite.setVisibility(View.GONE);break;
			case 1: vhChild.ivFavorite.setImageResource(R.drawable.ic_favorit_color_small); vhChild.ivFavorite.setVisibility(View.VISIBLE);break;
		}
		
		//Selected
		Boolean selected=mSelectedIds.indexOf(idRecord)!=-1;
		// The checked state is restored from the id list, because a recycled view may still show
		// the state of another record.
		vhChild.cbChecked.setChecked(selected);
		// The click listener is replaced on each bind so that it captures this row's idRecord.
		vhChild.cbChecked.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox cb=(CheckBox)v;
				if(cb!=null){
					// The cast to Object on removal selects remove(Object), which removes the id's
					// value, instead of remove(int), which would treat the id as an index.
					if(cb.isChecked()) mSelectedIds.add(idRecord);
					else mSelectedIds.remove((Object)idRecord);
					// The listener is called after the list is updated, so it can read the new
					// count.
					if(mListener!=null) mListener.OnCheck(v);
				}
			}
		});		
		
		
		//Comment
		String comment=VRCHelper.getComment(cursor);
		// An empty comment hides the view, so the row takes no space for it.
		if(comment.equals("")) vhChild.tvComment.setVisibility(View.GONE);
		else{
			vhChild.tvComment.setVisibility(View.VISIBLE);
			vhChild.tvComment.setText(comment);
	    }		
	}
	
	@Override
	public void notifyDataSetChanged(boolean releaseCursors) {
		// Clearing the cached columns makes the next getChildrenCursor or bind reread the grouping
		// and sort settings; a notify with false keeps them.
		if(releaseCursors){
			mColGroup="";
			mColSort="";			
		}		
		super.notifyDataSetChanged(releaseCursors);
	}

	@Override
	public void notifyDataSetInvalidated() {
		// An invalidation always drops the cached columns before the base class handles it.
		mColGroup="";
		mColSort="";		
		super.notifyDataSetInvalidated();
	}

	public class ViewHolderGroup{
		public TextView tvListHeader;
	}	

	public class ViewHolderChild{
		public TextView tvDateTime;
	    public TextView tvDuration;
	    public ImageView ivFavorite;
	    public ImageView ivPlayStatus;
	    public CheckBox cbChecked;
	    public TextView tvComment;
	}


	//============== Selection ===========================
	
	public int getIdFirstSelected(){
		// Throws IndexOutOfBoundsException when nothing is selected, so check getCountSelected
		// first.
		return mSelectedIds.get(0);
	}
	
	public int getCountSelected(){
		return mSelectedIds.size();
	}
	
	public ArrayList<Integer> getSelectedListId(){
		// Returns the adapter's own list, so changes a caller makes to it change the selection.
		return mSelectedIds;
	}
	
	public void addSelectedListId(ArrayList<Integer> listId){
		// Duplicates are not filtered. Since removal drops only the first occurrence, an id added
		// twice needs two unchecks to disappear.
		mSelectedIds.addAll(listId);
		this.notifyDataSetChanged(false);
	}
	
	public void clearSelectedList(Boolean notifyDataSetChanged){
		synchronized (mSelectedIds) {
			mSelectedIds.clear();
		}
		if(notifyDataSetChanged) this.notifyDataSetChanged(false);
	}
	
	/**
	 * Rereads the setting only while the cache is empty.
	 */
	private void setColGroup(){
		if(mColGroup.equals("")) mColGroup=mActivity.getDataHelper().VoiceRecSettings().getGroupCol();
		// group by day (value_1 alias) instead of the full timestamp
		if(mColGroup.equals("DateTimeRec")) mColGroup="value_1";
	}
	
	private void setColSort(){
		// Builds the ORDER BY text as the sort column followed by the sort type, cached until
		// cleared.
		if(mColSort.equals("")) mColSort=String.format("%s %s", mActivity.getDataHelper().VoiceRecSettings().getSortCol(),mActivity.getDataHelper().VoiceRecSettings().getSortType());	
	}

	/**
	 * Called with the clicked checkbox after each selection change.
	 */
	public interface OnVoiceRecordsAdapterListener {
		public void OnCheck(View v);
	}
	
}
