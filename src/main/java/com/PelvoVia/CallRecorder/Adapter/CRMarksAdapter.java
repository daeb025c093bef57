package com.PelvoVia.CallRecorder.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.PelvoVia.CallRecorder.DataModel.CRCCHelper;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

/**
 * Marks of the selected call record in the main screen's marks layer: one row a mark with its time
 * and comment. The row id is the mark's _id, and each row's tag is its ViewHolder.
 */
public class CRMarksAdapter extends CursorAdapter {

    public CRMarksAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_marks_item_list, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.lm_tvTime = (TextView) view.findViewById(R.id.lm_tvTime);
        CVRApplication.setTypeFace(holder.lm_tvTime);
        holder.lm_tvTitle = (TextView) view.findViewById(R.id.lm_tvTitle);
        CVRApplication.setTypeFace(holder.lm_tvTitle);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.timeDB = CRCCHelper.getTimeMark(cursor);
        holder.idRecord = CRCCHelper.getIdRecord(cursor);
        holder.lm_tvTime.setText(Utils.convertTimeDbMsToNormal(holder.timeDB));
        holder.lm_tvTitle.setText(CRCCHelper.getComment(cursor));
    }

    public static class ViewHolder {
        public TextView lm_tvTime;
        public TextView lm_tvTitle;
        /** The mark's time as stored, HH:mm:ss.SSS. */
        public String timeDB;
        public int idRecord;
    }
}
