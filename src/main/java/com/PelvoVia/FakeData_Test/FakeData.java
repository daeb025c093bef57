/*
 * Fills the call-record table with five sample calls. The constructor registers a DataHelper
 * client id first and removes it after the last insert. Each row comes from createContentValues,
 * which first creates an empty file for the call on disk and then builds the row values through
 * CRCHelper. Any failure there throws RecorderException and stops the remaining inserts.
 */
package com.PelvoVia.FakeData_Test;

import android.content.ContentValues;
import android.content.Context;

import com.PelvoVia.CallRecorder.DataModel.CRCHelper;
import com.PelvoVia.General.Const;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.MelroTec.RecorderException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * CallDB пример наполнения тестовыми данными
 */
public class FakeData {
    private Context mContext;
    private DataHelper mDataHelper;
    /**
     * Client id from generateIdNextClient; the same id must be passed to removeClientDB at the
     * end.
     */
    private int idClientDB = 0;

    /**
     * Inserts the rows in a fixed order, because every timestamp is built by changing fields of
     * one shared Calendar.
     */
    public FakeData(Context cntx, DataHelper dh) throws RecorderException {
        mContext = cntx;
        mDataHelper = dh;
        // создаем нового клиента в DataHelper
        idClientDB = mDataHelper.generateIdNextClient();
        mDataHelper.addClientDB(idClientDB);

        Calendar c = Calendar.getInstance();
        // Calendar is lenient by default, so a negative hour rolls back into the previous day; -3
        // becomes 21:00 the day before, with minutes and seconds kept from the current time.
        c.set(Calendar.HOUR_OF_DAY, -3);
        ContentValues cv = createContentValues(Const.TypeCall.OUT, "Angelina", "+70000000001", c.getTime(), 40000, 70000, "agreed to meet");
        mDataHelper.getDB().insert("CALL_RECORDS", null, cv);


        // The calendar was normalized by getTime() above, so this -1 hour counts back from the
        // already shifted day, giving 23:10 one day earlier still.
        c.set(Calendar.HOUR_OF_DAY, -1);
        c.set(Calendar.MINUTE, 10);
        // The size is in bytes and the duration in milliseconds, e.g. 94000 is 94 s.
        cv = createContentValues(Const.TypeCall.OUT, "Jessica", "80000000002", c.getTime(), 60000, 94000, "");
        mDataHelper.getDB().insert("CALL_RECORDS", null, cv);


        c.set(Calendar.HOUR_OF_DAY, -5);
        c.set(Calendar.MINUTE, 35);
        cv = createContentValues(Const.TypeCall.INC, "Jessica", "80000000002", c.getTime(), 30000, 55000, "");
        mDataHelper.getDB().insert("CALL_RECORDS", null, cv);


        // Moves the shared calendar back one more day before the Johnny records are built.
        c.add(Calendar.DATE, -1);

        c.set(Calendar.HOUR_OF_DAY, 2);
        c.set(Calendar.MINUTE, 15);
        cv = createContentValues(Const.TypeCall.INC, "Johnny", "+70000000003", c.getTime(), 35000, 32000, "");
        mDataHelper.getDB().insert("CALL_RECORDS", null, cv);


        c.set(Calendar.HOUR_OF_DAY, -2);
        c.set(Calendar.MINUTE, 17);
        cv = createContentValues(Const.TypeCall.OUT, "Johnny", "+70000000003", c.getTime(), 300000, 83000, "");
        mDataHelper.getDB().insert("CALL_RECORDS", null, cv);

        // закрываем клиента
        mDataHelper.removeClientDB(idClientDB);
    }

    /**
     * Creates an empty file named after the call in the outgoing directory, for every record
     * including incoming ones, and returns the row values that point at it. It throws
     * RecorderException if the directory can't be made or the file can't be created.
     */
    private ContentValues createContentValues(int inTypeCall, String inNameCaller, String inNum, Date callDate, long inFileSize, int inDuration, String inComment) throws RecorderException {
        // Путь к папке
        String path_Capture = mDataHelper.CallRecSettings().getOutputDirOut();

        // Существует ли папка
        File dir = new File(path_Capture);
        // The directory is created only when missing; if mkdirs fails, the call stops before any
        // file name is built.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new RecorderException(mContext.getString(R.string.txt_ErrCreateDir, dir.getAbsolutePath()), RecorderException.CodeError.ERROR_CREATE_FOLDER);
            }
        }

        // Полное имя файла
        SimpleDateFormat sdf = new SimpleDateFormat(Const.DateTimeFormatForFileRealTime);
        // The name has the form "[caller]_[number]_[dd-MM-yyyy]_[HH-mm-ss].ext", where ext comes
        // from getFormatFile(). Two calls with the same caller, number and second therefore get
        // the same name.
        String nameFile = String.format(Const.FormatFileCallRecords, inNameCaller, inNum, sdf.format(callDate), mDataHelper.CallRecSettings().getFormatFile());

        String path_File = Utils.normalDir(dir.getAbsolutePath()) + nameFile;
        File fileTest = new File(path_File);
        try {
            // createNewFile returns false when the file already exists, so a duplicate name ends
            // the run with ERROR_FILE_IS_EXIST.
            if (!fileTest.createNewFile()) {
                throw new RecorderException(mContext.getString(R.string.txt_FileIsExist, path_File), RecorderException.CodeError.ERROR_FILE_IS_EXIST);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RecorderException(mContext.getString(R.string.txt_ErrCreateFile, path_File), RecorderException.CodeError.ERROR_CREATE_FILE);
        }

        // The date is stored in the database's own format, separate from the date text used in the
        // file name.
        return CRCHelper.createContentValues(nameFile, path_File, inFileSize, inNameCaller, inNum, inTypeCall, inDuration, Utils.convertDateToDateDB(callDate), 0, 0, 0, inComment);

    }
}
