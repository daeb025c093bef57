/*
 * Checks the data layer the application builds at start: the database file in the output folder
 * with its five tables, settings kept in tables and in preferences, the file-name parsers, the
 * schema upgrade, the IN-clause builders and the fake data generator. Each test takes the
 * application Robolectric creates for it and reaches the database only through its Model(), so
 * every test starts from the state the application start leaves.
 */
package com.PelvoVia.General;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.PelvoVia.CallRecorder.DataModel.CRCCHelper;
import com.PelvoVia.FakeData_Test.FakeData;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DBHelper;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCCHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The data layer as the application start prepares it (the manifest's VRFreeApplication). */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private CVRApplication app() {
        return (CVRApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void applicationStartPreparesDatabaseInOutputFolder() {
        CVRApplication app = app();
        assertEquals(CVRApplication.TypeApplication.VoiceRecFree, app.getTypeApplication());
        String outDir = new Settings(app).getOutputDir();
        // The output folder ends in the default folder name and a slash, which is why the database
        // path below can be formed by plain concatenation.
        assertTrue(outDir.endsWith("/" + Const.DefaultFolder + "/"));

        SQLiteDatabase db = app.Model().getDB();
        assertEquals(outDir + "PelvoVia.db", db.getPath());
        for (String table : new String[]{"CALL_RECORDS", "VOICE_RECORDS", "GENERAL_SETTINGS",
                "CALL_RECORDER_SETTINGS", "VOICE_RECORDER_SETTINGS"}) {
            // sqlite_master lists the schema objects; filtering on type 'table' and the bound name
            // gives exactly one row when that table exists.
            Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name=?", new String[]{table});
            assertEquals(table, 1, c.getCount());
            c.close();
        }
    }

    @Test
    public void settingsRoundTripThroughTablesAndPreferences() {
        CVRApplication app = app();
        DataHelper dh = app.Model();
        // Before any change the call recorder's default format is amr; switching the voice
        // recorder to WAV by its preference key must report a 44100 Hz sampling rate.
        assertEquals("amr", dh.CallRecSettings().getFormatFile());
        dh.VoiceRecSettings().setFormatFile(app.getString(R.string.pref_TF_WAV_k));
        assertEquals(44100, dh.VoiceRecSettings().getAudioSamplingRate());

        dh.CallRecSettings().setPower(false);
        // WAV is set through its preference key string and must read back as the plain extension
        // wav.
        dh.CallRecSettings().setFormatFile(app.getString(R.string.pref_TF_WAV_k));
        dh.VoiceRecSettings().setStorageDayRecords(5);
        dh.GeneralSettings().setLogs(true);
        assertEquals(false, dh.CallRecSettings().getPower());
        assertEquals("wav", dh.CallRecSettings().getFormatFile());
        assertEquals(5, dh.VoiceRecSettings().getStorageDayRecords());
        assertEquals(true, dh.GeneralSettings().getLogs());

        // Fresh Settings objects read the values back, so they must come from stored preferences
        // rather than from fields of the instance that wrote them.
        Settings settings = new Settings(app);
        settings.setPhoneNumber("+100200300");
        settings.setFlagNewOutgoingEvent(true);
        assertEquals("+100200300", new Settings(app).getPhoneNumber());
        assertTrue(new Settings(app).getFlagNewOutgoingEvent());
    }

    @Test
    public void parsersReadTheNamesTheRecordersWrite() throws Exception {
        CVRApplication app = app();
        // The date goes through the recorders' own file-name timestamp format, so the parsers see
        // names as the recorders write them; both parsers hand the time back in yyyy-MM-dd
        // HH:mm:ss form.
        Date date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse("05.03.2024 14:07:09");
        String stamp = new SimpleDateFormat(Const.DateTimeFormatForFileRealTime).format(date);
        String dir = new Settings(app).getOutputDir();

        String callName = String.format(Const.FormatFileCallRecords, "Bob Smith", "+123456", stamp, "amr");
        // The full path goes in while NameFile must hold only the file name, so the parser drops
        // the folder part.
        ContentValues call = app.Model().CallRecords().parseRecord(dir + callName, Const.TypeCall.OUT, false, 0, 0, 0, "");
        assertEquals("Bob Smith", call.getAsString("NameSubscr"));
        assertEquals("+123456", call.getAsString("PhoneSubscr"));
        assertEquals("2024-03-05 14:07:09", call.getAsString("DateTimeRec"));
        assertEquals(callName, call.getAsString("NameFile"));

        String voiceName = String.format(Const.FormatFileVoiceRecords, "Note 1", stamp, "wav");
        ContentValues voice = app.Model().VoiceRecords().parseRecord(dir + voiceName, false, 0, "", 0, 0);
        assertEquals("Note 1", voice.getAsString("Label"));
        assertEquals("2024-03-05 14:07:09", voice.getAsString("DateTimeRec"));
    }

    @Test
    public void upgradeKeepsTheMarksComments() {
        DataHelper dh = app().Model();
        dh.CallRecordsComments().insertRecord(CRCCHelper.createContentValues(7, 1500, "price"));
        dh.VoiceRecordsComments().insertRecord(VRCCHelper.createContentValues(8, 2500, "idea"));
        // Lowering the stored schema version by one makes the file look one version old; after
        // removeAllClientDB the version must be DB_VERSION again and the comment rows for ids 7
        // and 8 must still be there.
        dh.getDB().setVersion(DBHelper.DB_VERSION - 1);
        dh.removeAllClientDB();
        assertEquals(DBHelper.DB_VERSION, dh.getDB().getVersion());
        Cursor c = dh.CallRecordsComments().getOfCallRecordId(7);
        assertTrue(c.moveToFirst());
        assertEquals("price", CRCCHelper.getComment(c));
        c.close();
        c = dh.VoiceRecordsComments().getOfVoiceRecordId(8);
        assertTrue(c.moveToFirst());
        assertEquals("idea", VRCCHelper.getComment(c));
        c.close();
    }

    @Test
    public void genSectionInRunsAsSqlPast998Items() {
        SQLiteDatabase db = app().Model().getDB();
        List<Integer> ids = new ArrayList<Integer>();
        int[] idArray = new int[2100];
        String[] names = new String[2100];
        for (int i = 0; i < 2100; i++) {
            ids.add(i);
            idArray[i] = i;
            names[i] = "f" + i;
        }
        // No count is checked: rawQuery compiles the statement, so each clause only has to be
        // valid SQL against CALL_RECORDS. 2100 items is more than twice 998, covering lists past
        // that size in the List, int array and both string forms.
        for (String where : new String[]{Utils.genSectionIn("_id", ids), Utils.genSectionIn("_id", idArray),
                Utils.genSectionInStr("NameFile", names), Utils.genSectionNotInStr("NameFile", names)}) {
            db.rawQuery("select count(*) from CALL_RECORDS where " + where, null).close();
        }
    }

    @Test
    public void fakeDataInsertsItsRecordsAndFiles() throws Exception {
        CVRApplication app = app();
        DataHelper dh = app.Model();
        // Constructing FakeData is what inserts the rows and writes their files; the instance
        // itself is not kept.
        new FakeData(app, dh);
        Cursor c = dh.CallRecords().getData(null, null);
        assertEquals(5, c.getCount());
        while (c.moveToNext()) {
            // Each row's PathFile must name a file that exists on disk, not only a row.
            assertTrue(new File(c.getString(c.getColumnIndex("PathFile"))).exists());
        }
        c.close();
    }
}
