/*
 * Reads and writes rows of the CALL_RECORDS_COMMENTS table through the database that DBConnect
 * supplies. Every read goes through getData(selection, order), which returns a cursor over all
 * columns; the other finders only format a WHERE clause on _id, Fk_id_record or TimeMark and
 * choose the sort order. Insert, update and delete hand their ContentValues or bound _id straight
 * to the database and return its result. Returned cursors are left open for the caller to close.
 */
package com.PelvoVia.CallRecorder.DataModel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.PelvoVia.General.DataModel.DBConnect;
import com.PelvoVia.General.Utils.Utils;

import java.util.ArrayList;

public class CallRecordsComments {

	private Context context;
	private DBConnect dbConnect;
	private String tableName;

	public CallRecordsComments(Context context, DBConnect dbConnect){		
		tableName = "CALL_RECORDS_COMMENTS";
		this.context = context;
		this.dbConnect = dbConnect;
	}
	
	/**
	 * A blank or whitespace-only clause would be invalid SQL, so it is replaced with null. A null
	 * selection reads the whole table and a null order leaves the database order.
	 */
	public Cursor getData(String selection, String order_by_cols){
		// Blank clauses are passed to the query as null
		if(selection != null && selection.trim().isEmpty()){ selection = null; }		
		if(order_by_cols != null && order_by_cols.trim().isEmpty()) { order_by_cols = null; }
		
		// Passing null columns returns every column. There are no selection arguments, so any
		// values must already be written into the selection text.
		return dbConnect.getDB().query(tableName, null, selection, null, null, null, order_by_cols);
	}
		
	public Cursor getOfId(int id){
		// Gives at most the one comment with this primary key, wrapped in a cursor.
		return getData(String.format("%s = %s", "_id", id), "TimeMark asc");
	}
	
	public Cursor getOfIds(int[] ids){
		// The condition that Utils.genSectionIn builds over _id is used as the selection, and the
		// rows come back in time order.
		return getData(Utils.genSectionIn("_id", ids), "TimeMark asc");
	}
	
	public Cursor getOfIds(ArrayList<Integer> ids){
		return getData(Utils.genSectionIn("_id", ids), "TimeMark asc");
	}
	
	public Cursor getOfCallRecordId(int idRecord){
		// Gives all comments attached to one call record, earliest mark first.
		return getData(String.format("%s = %s", "Fk_id_record", idRecord), "TimeMark asc");
	}
	
	public Cursor getOfCallRecordIds(int[] ids){
		return getData(Utils.genSectionIn("Fk_id_record", ids), "TimeMark asc");
	}
	
	public Cursor getOfCallRecordIds(ArrayList<Integer> ids){
		return getData(Utils.genSectionIn("Fk_id_record", ids), "TimeMark asc");
	}
	
	/**
	 * Both bounds are exclusive, and TimeMark is compared as quoted text in the form that
	 * Utils.convertTimeToTimeDB_MS produces. With start 1000 and end 5000, a mark stored exactly
	 * at the converted 1000 is left out.
	 */
	public Cursor getData(int id_record, int timeStart_ms, int timeEnd_ms){
		return this.getData(String.format("%s = %s and %s > '%s' and %s < '%s'", 
				"Fk_id_record", id_record, 
				"TimeMark", Utils.convertTimeToTimeDB_MS(timeStart_ms),
				"TimeMark", Utils.convertTimeToTimeDB_MS(timeEnd_ms)), "TimeMark asc");
	}
	
	public Cursor getDataAfterTime(int id_record, int timeStart_ms){
		return this.getData(String.format("%s = %s and %s > '%s'", 
				"Fk_id_record", id_record, 
				"TimeMark", Utils.convertTimeToTimeDB_MS(timeStart_ms)), "TimeMark asc");
	}
	
	/**
	 * Sorted descending so the first row is the mark closest before timeEnd_ms.
	 */
	public Cursor getDataBeforeTime(int id_record, int timeEnd_ms){
		return this.getData(String.format("%s = %s and %s < '%s'", 
				"Fk_id_record", id_record, 
				"TimeMark", Utils.convertTimeToTimeDB_MS(timeEnd_ms)), "TimeMark desc");
	}
	
	public long insertRecord(ContentValues values){
		return dbConnect.getDB().insert(tableName, null, values);
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when no row has this _id.
	 */
	public long updateRecord(ContentValues values, int id_record){
	    return dbConnect.getDB().update(tableName, values, "_id" + "=?", new String[] {String.valueOf(id_record)});
	}
	
	public long deleteRecord(int id_record){
	    return dbConnect.getDB().delete(tableName, "_id" + "=?", new String[] {String.valueOf(id_record)});  
	}
	
}
