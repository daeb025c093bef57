/*
 * Backs a two-level expandable list of voice records: group rows come from the cursor passed in,
 * and each group's children are fetched with a SQL query built from that group's value in the
 * grouping column plus an optional filter. The child query joins the comments table, counts the
 * joined rows per record and adds a day column, value_1, so records can be grouped by date. The
 * adapter keeps a selection of record ids with per-group counts, plus a map from record id to
 * group position that is filled each time a group's children load. Group and child checkboxes
 * update this selection, redraw the list and notify an optional listener. setColGroup and
 * setColSort should be called before groups are bound, because both values go straight into the
 * SQL and into column lookups.
 */
package com.PelvoVia.VoiceRecorder.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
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
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Interface.IViewHolder;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;
import com.PelvoVia.VoiceRecorder.Loaders.VoiceRecordsLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class VoiceRecordsAdapter extends CursorTreeAdapter {

    //region Field
    private static final String TAG = VoiceRecordsAdapter.class.getName();

    private LayoutInflater mInflater;
    private String mQueryChildrenPattern;
    private String mWhereFilter = "";
    /**
     * Ids of the checked records, in the order they were checked; putSelectedId keeps it free of
     * duplicates.
     */
    private ArrayList<Integer> mSelectedIds = new ArrayList<>();
    /**
     * Group position mapped to how many of that group's children are currently selected. It drives
     * the "(selected/total)" header text and the group checkbox state.
     */
    private HashMap<Integer, Integer> mSelectedGroupCount = new HashMap<>();
    /**
     * Record id mapped to the position of the group it was loaded under. It is filled only by
     * getChildrenCursor, so it covers just the groups whose children have been loaded.
     */
    private HashMap<Integer, Integer> mId_Group = new HashMap<>();
    /**
     * The constructor casts the context, so this adapter can only be created from a MainActivity.
     */
    private MainActivity mActivity;
    private OnVoiceRecordsAdapterListener mListener;
    /**
     * Parses DateTimeRec strings from both cursors into Dates for DateUtils formatting.
     */
    private SimpleDateFormat dtf = new SimpleDateFormat(Const.DateTimeFormatDB);
    /**
     * Column name used to split records into groups. The value "value_1" switches the group and
     * child views to date-style text.
     */
    private String mColGroup = "";
    private String mColSort = "";
    /**
     * Localized size unit labels from bytes up to terabytes, passed to Utils.getFileSizeForView.
     */
    private String[] mConstSize;
    /**
     * While true, child rows show a processing placeholder instead of date and size, and their
     * checkbox click listener is not set.
     */
    private boolean mBusy = false;
    private String colNameCountMarks = "CountMarks";

    // Column indexes of the child cursor
    private int mChildIndID = -1;
    private int mChildIndFileName = -1;
    private int mChildIndFilePath = -1;
    private int mChildIndLabel = -1;
    private int mChildIndDuration = -1;
    private int mChildIndDateTime = -1;
    private int mChildIndFavorite = -1;
    private int mChildIndCountMark = -1;
    private int mChildIndFileSize = -1;
    private int mChildIndHide = -1;
    private int mChildIndComment = -1;

    /**
     * Group column indexes are cached like the child ones, but they are cleared on invalidation or
     * cursor release because the group cursor can be replaced.
     */
    private int mGrIndID = -1;
    private int mGrDateTime = -1;
    //endregion Field

    //region Constructor

    public VoiceRecordsAdapter(Cursor cursor, Context context) {
        super(cursor, context);
        mActivity = (MainActivity)context;
        mInflater = LayoutInflater.from(context);

        // The order of these labels must match the unit steps that Utils.getFileSizeForView
        // expects.
        mConstSize = new String[] {context.getString(R.string.size_b), context.getString(R.string.size_Kb),
                context.getString(R.string.size_Mb), context.getString(R.string.size_Gb), context.getString(R.string.size_Tb)};

        StringBuilder selCol = new StringBuilder();
        selCol.append("VOICE_RECORDS").append(".").append("_id").append(",")
                .append("NameFile").append(",")
                .append("PathFile").append(",")
                .append("FileSize").append(",")
                .append("Label").append(",")
                .append("Label_SRC").append(",")
                .append("DurationRec").append(",")
                .append("DateTimeRec").append(",")
                .append("Favorite").append(",")
                .append("Hide").append(",")
                .append("IsRecorded").append(",")
                .append("VOICE_RECORDS").append(".").append("Comment")
                .append(",").append("VOICE_RECORDS").append(".").append("Comment_SRC")
                .append(",").append("count(").append("Fk_id_record").append(") as ").append(colNameCountMarks);

        // The strftime codes are passed as format arguments rather than written into the pattern,
        // so that String.format emits '%Y-%m-%d' literally. The result reads "Select <cols>,
        // strftime('%Y-%m-%d', DateTimeRec) as value_1 from VOICE_RECORDS LEFT OUTER JOIN
        // VOICE_RECORDS_COMMENTS ON VOICE_RECORDS._id = Fk_id_record where ". getQueryChildren
        // then appends the condition, the grouping and the ordering.
        mQueryChildrenPattern = String.format("Select %s, " + "strftime('%s-%s-%s', %s) as %s from %s LEFT OUTER JOIN %s ON %s = %s where ",
                selCol.toString(), "%Y", "%m", "%d", "DateTimeRec", "value_1", "VOICE_RECORDS",
                "VOICE_RECORDS_COMMENTS", "VOICE_RECORDS" + "." +
                        "_id", "Fk_id_record");
    }
    //endregion Constructor

    //region Method

    public void setOnVoiceRecordsAdapterListener(OnVoiceRecordsAdapterListener listener){
        mListener = listener;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Builds the child condition. With filter F and a group whose grouping value is X, it
        // yields: F and <mColGroup> = "X". An empty filter leaves just the equality.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(mWhereFilter)){
            sb.append(mWhereFilter).append(" and ");
        }
        sb.append(mColGroup).append(" = \"").append(groupCursor.getString(groupCursor.getColumnIndex(mColGroup))).append('"');

        Cursor childCursor = null;
        try {
            // The loader query runs synchronously on the calling thread through loadInBackground,
            // not through a LoaderManager.
            childCursor = new VoiceRecordsLoader(mActivity, mActivity.getDataHelper(), getQueryChildren(sb.toString(), mColSort), null).loadInBackground();
            fillChildColumnsIndex(childCursor);
            // Walks every child row once to record which group position each record id belongs to.
            // Checkbox clicks and selectAll need this map to update group counts.
            while (childCursor.moveToNext()) {
                mId_Group.put(childCursor.getInt(mChildIndID), groupCursor.getPosition());
            }
            // Rewinds the cursor after the mapping loop has left it past the last row.
            childCursor.moveToFirst();
        } catch (Exception e){
            Log.e(TAG, e.getMessage());
        }

        return childCursor;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup viewGroup) {
        View view = mInflater.inflate(R.layout.layout_data_group_list, viewGroup, false);

        ViewHolderGroup vhg = new ViewHolderGroup();

        vhg.tvListHeader = (TextView) view.findViewById(R.id.lgm_tvListHeader);
        CVRApplication.setTypeFace(vhg.tvListHeader);

        vhg.cbCheckedGroup = (CheckBox) view.findViewById(R.id.lgm_cbCheckGroup);

        view.setTag(vhg);

        return view;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        ViewHolderGroup vhg = (ViewHolderGroup) view.getTag();

        String textHeader;

        // Indexes are resolved lazily here because the group cursor is only guaranteed to be
        // positioned once binding starts.
        fillGroupColumnsIndex(cursor);

        // When grouping by day, the header is built from the group's DateTimeRec, prefixed with
        // Today or Yesterday where that applies, and followed by the weekday and date. If parsing
        // fails, the raw grouping value is shown instead.
        if (mColGroup.equals("value_1")){
            StringBuilder sb = new StringBuilder();
            try {
                Date date = dtf.parse(cursor.getString(mGrDateTime));
                long dateLong = date.getTime();

                if (DateUtils.isToday(dateLong)) {

                    sb.append(mActivity.getString(R.string.cr_txt_IsToday));
                    sb.append(", ");

                } else if (Utils.isYesterDay(dateLong)){
                    sb.append(mActivity.getString(R.string.cr_txt_IsYesterday));
                    sb.append(", ");
                }
                sb.append(DateUtils.formatDateTime(mActivity, dateLong, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
                textHeader = sb.toString();
            } catch (ParseException e){
                textHeader = cursor.getString(cursor.getColumnIndex(mColGroup));
                e.printStackTrace();
            }
        } else {
            textHeader = cursor.getString(cursor.getColumnIndex(mColGroup));
        }

        int groupPos = cursor.getPosition();
        int childCount = getChildrenCount(groupPos);

        // While anything is selected, the header shows "selected/total": for example, 2 of 5
        // children selected gives "Header (2/5)". Otherwise it shows just the child count, as in
        // "Header (5)".
        if (getCountSelected() > 0){
            textHeader = String.format("%s (%s/%s)", textHeader, (mSelectedGroupCount.containsKey(groupPos) ? mSelectedGroupCount.get(groupPos) : 0), childCount);
        } else {
            textHeader = String.format("%s (%s)", textHeader, childCount);
        }

        vhg.tvListHeader.setText(textHeader);


        Boolean isChecked = false;

        // The group box is ticked only when the group has children and its selected count equals
        // the child count. Because == binds tighter than &, the expression compares the count
        // first and then combines the two booleans.
        if (mSelectedGroupCount.containsKey(groupPos)){
            isChecked = (childCount > 0) & mSelectedGroupCount.get(groupPos) == childCount;
        }

        vhg.cbCheckedGroup.setChecked(isChecked);

        // OnClick
        vhg.cbCheckedGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox tmp = (CheckBox)v;
                if (tmp != null){

                    Cursor childCursor = null;
                    try {
                        // Loads a fresh child cursor for the group, which also refreshes
                        // mId_Group, and then walks every row. Each row adds or removes one id,
                        // depending on the state the checkbox has just taken. The cursor is closed
                        // afterwards because this copy belongs to the click handler, not to the
                        // adapter.
                        childCursor = getChildrenCursor(getGroup(groupPos));
                        childCursor.moveToPosition(-1);
                        while (childCursor.moveToNext()){
                            if(tmp.isChecked()) {
                                putSelectedId(groupPos, childCursor.getInt(mGrIndID));
                            } else {
                                removeSelectedId(groupPos, childCursor.getInt(mGrIndID));
                            }
                        }
                    } finally {
                        if(childCursor != null) {
                            childCursor.close();
                        }
                    }

                    // Passing false keeps the cached group indexes and the current cursors, so
                    // only the checkmarks and header counts are redrawn.
                    notifyDataSetChanged(false);
                    if (mListener != null){
                        mListener.OnCheck(v);
                    }
                }
            }
        });
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return super.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup viewGroup) {
        View view = mInflater.inflate(R.layout.layout_vr_item_list, viewGroup, false);

        ViewHolderChild vhc = new ViewHolderChild();

        vhc.tvLabel = (TextView) view.findViewById(R.id.vrlim_tvTitle);
        CVRApplication.setTypeFace(vhc.tvLabel);

        vhc.tvDateTime = (TextView) view.findViewById(R.id.vrlim_tvDateTime);
        CVRApplication.setTypeFace(vhc.tvDateTime);

        vhc.tvDuration = (TextView) view.findViewById(R.id.vrlim_tvDuration);
        CVRApplication.setTypeFace(vhc.tvDuration);

        vhc.ivFavorite = (ImageView) view.findViewById(R.id.vrlim_ivFavorite);
        vhc.ivMark = (ImageView) view.findViewById(R.id.vrlim_ivMarks);
        vhc.ivPlayStatus = (ImageView) view.findViewById(R.id.vrlim_ivPlayStatus);
        vhc.cbChecked = (CheckBox)view.findViewById(R.id.vrlim_cbChecked);
        vhc.tvComment = (TextView) view.findViewById(R.id.vrlim_tvComment);
        CVRApplication.setTypeFace(vhc.tvComment);

        vhc.tvFileSize = (TextView) view.findViewById(R.id.vrlim_tvFileSize);
        CVRApplication.setTypeFace(vhc.tvFileSize);

        view.setTag(vhc);

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    protected void bindChildView(View view, Context context, final Cursor cursor, boolean isLastChild) {
         ViewHolderChild vhc = (ViewHolderChild) view.getTag();

        final int idRecord = cursor.getInt(mChildIndID);

        vhc.tvLabel.setText(cursor.getString(mChildIndLabel));

        // 0 hides the favorite icon and 1 shows it.
        switch (cursor.getInt(mChildIndFavorite)){
            case 0:
                vhc.ivFavorite.setImageResource(0);
                vhc.ivFavorite.setVisibility(View.GONE);
                break;
            case 1:
                vhc.ivFavorite.setImageResource(R.drawable.ic_favorit_color_small);
                vhc.ivFavorite.setVisibility(View.VISIBLE);
                break;
        }

        // CountMarks is the number of joined comment rows for the record. A count above zero shows
        // the marks icon.
        if (cursor.getInt(mChildIndCountMark) > 0){
            vhc.ivMark.setImageResource(R.drawable.ic_menu_label_small);
            vhc.ivMark.setVisibility(View.VISIBLE);
        } else {
            vhc.ivMark.setImageResource(0);
            vhc.ivMark.setVisibility(View.GONE);
        }

        // The checkbox state comes from mSelectedIds rather than from the view, so recycled rows
        // show the correct state.
        Boolean isChecked = mSelectedIds.indexOf(idRecord) != -1;
        vhc.cbChecked.setChecked(isChecked);

        String comment = cursor.getString(mChildIndComment);
        if (comment.equals("")){
            vhc.tvComment.setVisibility(View.GONE);
        } else {
            vhc.tvComment.setVisibility(View.VISIBLE);
            vhc.tvComment.setText(comment);
        }

        // Highlight the record selected in the activity
        if (mActivity.getIdSelectedElementVR() == idRecord){
            view.setBackgroundResource(R.drawable.cvrdefault_list_selector_select_holo_light);
        } else {
            vhc.ivPlayStatus.setImageResource(0);
            vhc.ivPlayStatus.setVisibility(View.GONE);
            view.setBackgroundResource(R.drawable.cvrdefault_list_selector_holo_light);
        }

        vhc.tvDuration.setText(Utils.convertTimeUnixToNormal(cursor.getInt(mChildIndDuration)));

        if (mBusy){
            vhc.tvDateTime.setText(context.getString(R.string.txt_Processing));
            vhc.tvFileSize.setText(context.getString(R.string.txt_Processing));
        } else {
            vhc.tvFileSize.setText(Utils.getFileSizeForView(mActivity, cursor.getInt(mChildIndFileSize), mConstSize, true));

            try {
                Date date = dtf.parse(cursor.getString(mChildIndDateTime));
                long dateLong = date.getTime();
                // When groups are already days, the header carries the date, so the row shows only
                // an abbreviated date and time. In other groupings, the row adds a Today or
                // Yesterday prefix and the weekday.
                if (mColGroup.equals("value_1")){
                    vhc.tvDateTime.setText(DateUtils.formatDateTime(mActivity, dateLong, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                }
                else {
                    StringBuilder sb = new StringBuilder();
                    if (DateUtils.isToday(dateLong)) {
                        sb.append(mActivity.getString(R.string.cr_txt_IsToday));
                        sb.append(", ");

                    }
                    else if (Utils.isYesterDay(dateLong)){
                        sb.append(mActivity.getString(R.string.cr_txt_IsYesterday));
                        sb.append(", ");
                    }
                    sb.append(DateUtils.formatDateTime(mActivity, dateLong, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME));
                    vhc.tvDateTime.setText(sb.toString());
                }
            } catch (ParseException e) {
                // If parsing fails, the row falls back to the raw value of the grouping column.
                vhc.tvDateTime.setText(cursor.getString(cursor.getColumnIndex(mColGroup)));
                e.printStackTrace();
            }

            vhc.cbChecked.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox tmp = (CheckBox)v;
                    if (tmp != null){
                        if(tmp.isChecked()) {
                            // The group position is taken from mId_Group, so the record's group
                            // must have been loaded through getChildrenCursor for this lookup to
                            // produce a value to unbox.
                            putSelectedId(mId_Group.get(idRecord), idRecord);
                        } else {
                            removeSelectedId(mId_Group.get(idRecord), idRecord);
                        }
                        notifyDataSetChanged(false);
                        if (mListener != null){
                            mListener.OnCheck(v);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void notifyDataSetChanged(boolean releaseCursor) {
        // Releasing the cursor can bring in a group cursor with a different column layout, so the
        // cached group indexes are cleared first.
        if (releaseCursor) {
            clearGroupColumnsIndex();
        }
        super.notifyDataSetChanged(releaseCursor);
    }

    @Override
    public void notifyDataSetInvalidated() {
        clearGroupColumnsIndex();
        super.notifyDataSetInvalidated();
    }

    public int getIdFirstSelected(){
        // Returns 0 when nothing is selected, unlike getIdFirst, which returns -1.
        return mSelectedIds.size() > 0 ? mSelectedIds.get(0): 0;
    }

    public int getCountSelected(){
        return mSelectedIds.size();
    }

    public ArrayList<Integer> getSelectedListId(){
        // Returns the adapter's own list rather than a copy, so changes made by callers change the
        // selection directly.
        return mSelectedIds;
    }


    /** Возвращает идентификатор первой записи
     *
     * @return если список не пуст вернет id записи, иначе -1
     */
    public int getIdFirst(){
        // Both checks are needed: there may be no groups at all, or the first group may have no
        // children.
        return getGroupCount() > 0 && getChildrenCount(0) > 0 ? (int)getChildId(0, 0): -1;
    }

    public void addSelectedListId(ArrayList<Integer> ids){
        // Appends straight to mSelectedIds rather than going through putSelectedId, so per-group
        // counts are left as they were.
        mSelectedIds.addAll(ids);
        notifyDataSetChanged(false);
    }

    public void clearSelectedList(Boolean notify){
        // Both collections are cleared together so that header counts cannot outlive the ids they
        // counted.
        mSelectedIds.clear();
        mSelectedGroupCount.clear();
        if (notify) {
            notifyDataSetChanged(false);
        }
    }

    /** Проверяем список веделннх записе и удаляем записи которые уже нет
     *
     *
     */
    public void checkSelectedList(){
        Cursor cursor = null;
        try {
            // The query is made before clearSelectedList, which empties the very list passed to
            // getOfIds here. Only records still returned by the query are selected again.
            cursor = mActivity.getDataHelper().VoiceRecords().getOfIds(getSelectedListId());
            clearSelectedList(false);
            while (cursor.moveToNext()) {
                // Each returned id is expected to have an entry in mId_Group so it can be unboxed
                // into a group position.
                putSelectedId(mId_Group.get(VRCHelper.getId(cursor)), VRCHelper.getId(cursor));
            }
        }
        finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    public void selectAll(Boolean notify){
        Cursor cursor = null;
        try {
            // Selects every record that matches the current filter across all groups, whether or
            // not those groups are expanded. Group positions come from mId_Group.
            cursor = mActivity.getDataHelper().VoiceRecords().getData(mWhereFilter, null);
            clearSelectedList(false);
            while (cursor.moveToNext()) {
                putSelectedId(mId_Group.get(VRCHelper.getId(cursor)), VRCHelper.getId(cursor));
            }
            if (notify) {
                notifyDataSetChanged(false);
            }
        }
        finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    public void setBusy(boolean isBusy){
        // Only changes the flag; visible rows keep their text until the list is redrawn.
        mBusy = isBusy;
    }

    public void setWhereFilter(String whereFilter){
        // Takes a raw SQL condition that is inserted into each child query. An empty string means
        // no filter.
        mWhereFilter = whereFilter;
    }

    public String getWhereFilter(){
        return mWhereFilter;
    }

    public void setColGroup(String colGroup){
        mColGroup = colGroup;
    }

    public void setColSort(String colSort){
        mColSort = colSort;
    }

    //endregion Method

    //region Service

    private void putSelectedId(int groupId, int id){
        // A duplicate id is ignored, so a group's count rises only for new ids. For example, a
        // group at count 3 goes to 4 on a new id and stays at 3 on a repeated one.
        if (mSelectedIds.indexOf(id) <= -1){
            mSelectedIds.add(id);
            mSelectedGroupCount.put(groupId, mSelectedGroupCount.containsKey(groupId) ? mSelectedGroupCount.get(groupId) + 1 : 1);
        }
    }

    private void removeSelectedId(int groupId, int id){
        if (mSelectedIds.indexOf(id) > -1){
            // The group count drops only if the id was actually selected, and a group with no
            // entry is set to 0.
            mSelectedGroupCount.put(groupId, mSelectedGroupCount.containsKey(groupId) ? mSelectedGroupCount.get(groupId) - 1 : 0);
        }
        // The Integer cast picks remove(Object), which removes by value; without it, remove(int)
        // would treat the id as a list index.
        mSelectedIds.remove((Integer)id);
    }

    private String getQueryChildren(String whereSeq, String colSort){
        // Grouping by record id is what makes count(Fk_id_record) a per-record comment count. With
        // the left join, a record that has no comments still appears, with a count of 0.
        return mQueryChildrenPattern + whereSeq + " group by " + "VOICE_RECORDS" + "." + "_id" + " order by " + colSort;
    }

    private void fillChildColumnsIndex(Cursor cursor){
        // An index of -1 means the cache is empty; once it is filled, it is never reset.
        if (mChildIndID < 0){
            mChildIndID = cursor.getColumnIndex("_id");
            mChildIndFileName = cursor.getColumnIndex("NameFile");
            mChildIndFilePath = cursor.getColumnIndex("PathFile");
            mChildIndLabel = cursor.getColumnIndex("Label");
            mChildIndDuration = cursor.getColumnIndex("DurationRec");
            mChildIndDateTime = cursor.getColumnIndex("DateTimeRec");
            mChildIndFavorite = cursor.getColumnIndex("Favorite");
            mChildIndCountMark = cursor.getColumnIndex(colNameCountMarks);
            mChildIndFileSize = cursor.getColumnIndex("FileSize");
            mChildIndHide = cursor.getColumnIndex("Hide");
            mChildIndComment = cursor.getColumnIndex("Comment");
        }
    }

    /**
     * This uses the same caching rule as the child indexes, but clearGroupColumnsIndex resets it.
     */
    private void fillGroupColumnsIndex(Cursor cursor){
        if (mGrIndID < 0){
            mGrIndID = cursor.getColumnIndex("_id");
            mGrDateTime = cursor.getColumnIndex("DateTimeRec");
        }
    }

    private void clearGroupColumnsIndex(){
        mGrIndID = -1;
        mGrDateTime = -1;
    }

    //endregion Service

    //region Class

    public class ViewHolderChild implements IViewHolder {

        /**
         * The type lets code that holds a generic IViewHolder tell a record row from a group
         * header.
         */
        private TypeView mTypeView = TypeView.ITEM;

        @Override
        public TypeView getTypeView() {
            return mTypeView;
        }

        public TextView tvLabel;
        public TextView tvDateTime;
        public TextView tvDuration;
        public ImageView ivMark;
        public ImageView ivFavorite;
        public ImageView ivPlayStatus;
        public CheckBox cbChecked;
        public TextView tvComment;
        public TextView tvFileSize;
    }

    public class ViewHolderGroup implements IViewHolder {

        private TypeView mTypeView = TypeView.GROUP;

        @Override
        public TypeView getTypeView() {
            return mTypeView;
        }

        public TextView tvListHeader;
        public CheckBox cbCheckedGroup;
    }

    /**
     * Called after any group or child checkbox click has changed the selection and the list has
     * been redrawn, with the clicked view as the argument.
     */
    public interface OnVoiceRecordsAdapterListener{
        void OnCheck(View view);
    }

    //endregion Class
}
