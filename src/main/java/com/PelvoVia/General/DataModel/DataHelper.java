/*
 * Holds one shared set of data-access objects over a single DBHelper and tracks which callers are
 * using the database, so the connection closes when the last one leaves. prepareModel must run
 * first: it builds the helper and each model object, passing this instance as their DBConnect, and
 * getDB then opens the file on demand. Callers take an id from generateIdNextClient, register it
 * with addClientDB, and release it with removeClientDB.
 */
package com.PelvoVia.General.DataModel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.PelvoVia.CallRecorder.DataModel.CallRecSettings;
import com.PelvoVia.CallRecorder.DataModel.CallRecords;
import com.PelvoVia.CallRecorder.DataModel.CallRecordsComments;
import com.PelvoVia.VoiceRecorder.DataModel.VoiceRecSettings;
import com.PelvoVia.VoiceRecorder.DataModel.VoiceRecords;
import com.PelvoVia.VoiceRecorder.DataModel.VoiceRecordsComments;

import java.util.ArrayList;

public class DataHelper implements DBConnect {
    private DBHelper dbHelper;

    private Context context;

    /**
     * Ids start at 1 and are never reset, even by prepareModel.
     */
    private int countClient = 0;

    private ArrayList<Integer> listClient;

    private VoiceRecords voiceRecords;

    private VoiceRecordsComments voiceRecordsComments;

    private CallRecords callRecords;

    private CallRecordsComments callRecordsComments;

    private CallRecSettings callRecSettings;

    private VoiceRecSettings voiceRecorderSettings;

    private GeneralSettings generalSettings;

    /**
     * Created eagerly, but its fields stay null until prepareModel runs.
     */
    private static DataHelper ourInstance = new DataHelper();

    public static DataHelper getInstance() {
        return ourInstance;
    }

    private DataHelper() {
    }

    public void prepareModel(Context context, String dirDB){
        // The helper being replaced closes its connection first.
        if (this.dbHelper != null) this.dbHelper.close();
        this.context = context;
        // A fresh list discards every registration made against the previous helper.
        this.listClient = new ArrayList<Integer>();
        this.dbHelper = new DBHelper(context, dirDB);
        this.voiceRecords = new VoiceRecords(context, this);
        this.voiceRecordsComments = new VoiceRecordsComments(context, this);
        this.callRecords = new CallRecords(context, this);
        this.callRecordsComments = new CallRecordsComments(context, this);
        this.callRecSettings = new CallRecSettings(this, context, this);
        this.voiceRecorderSettings = new VoiceRecSettings(this, context, this);
        this.generalSettings = new GeneralSettings(context, this);
    }

    public int generateIdNextClient(){ return ++countClient; }

    public void addClientDB(int idClient){ listClient.add(idClient); }

    public void removeClientDB(int idClient){
        // The Integer cast selects remove(Object). For the list [3, 5], removing 5 drops the value
        // 5, not the element at index 5. Only the first copy of a repeated id is removed.
        listClient.remove((Integer)idClient);
        if(listClient.size() == 0)
            dbHelper.close();
    }

    public void removeAllClientDB(){
        listClient.clear();
        if(listClient.size() == 0)
            dbHelper.close();
    }

    public VoiceRecords VoiceRecords(){
        return voiceRecords;
    }

    public VoiceRecordsComments VoiceRecordsComments(){
        return voiceRecordsComments;
    }

    public CallRecords CallRecords(){
        return callRecords;
    }

    public CallRecordsComments CallRecordsComments(){
        return callRecordsComments;
    }

    public CallRecSettings CallRecSettings(){
        return this.callRecSettings;
    }

    public VoiceRecSettings VoiceRecSettings(){
        return this.voiceRecorderSettings;
    }

    public GeneralSettings GeneralSettings(){
        return this.generalSettings;
    }

    @Override
    public SQLiteDatabase getDB() {
        // getWritableDatabase reopens the connection after a close, and on the first open it runs
        // onCreate or onUpgrade.
        return dbHelper.getWritableDatabase();
    }


}
