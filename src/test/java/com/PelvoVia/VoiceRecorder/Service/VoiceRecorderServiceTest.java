/*
 * Starts VoiceRecorderService with its start action and stops it by destroying the service,
 * letting Robolectric's audio shadows play the microphone. One test records WAV through a supplied
 * AudioRecord source and checks the file header and the row; one records m4a and checks the
 * MediaRecorder the service set up; one sends the notification's mark and favourite actions to a
 * bound recorder and checks the comment and favourite values.
 */
package com.PelvoVia.VoiceRecorder.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.os.Looper;

import com.MelroTec.DVAMediaRecorder;
import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.DataModel.DataHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The dictaphone started as its Rec button starts it, with the shadows standing for the microphone. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderServiceTest {

    /**
     * JUnit creates a new instance for each test, so these fields come from that test's
     * application.
     */
    private final CVRApplication app = (CVRApplication) RuntimeEnvironment.getApplication();
    private final DataHelper dh = app.Model();

    private ServiceController<VoiceRecorderService> startRecording() {
        Intent start = new Intent(app, VoiceRecorderService.class).setAction(VoiceRecorderService.ACTION_START_RECORD);
        // create then startCommand delivers the start intent as the system would; the returned
        // controller later ends the recording by destroy.
        return Robolectric.buildService(VoiceRecorderService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void wavRecordIsWrittenWithItsHeaderAndRow() throws Exception {
        // wav sends the recording through the AudioRecord source below, while m4a in the next test
        // goes through MediaRecorder.
        dh.VoiceRecSettings().setFormatFile("wav");
        // A microphone that delivers 10 ms of mono 44.1 kHz sound every 10 ms.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupted read returns zero bytes instead of throwing.
                    return 0;
                }
                // 882 bytes are 441 two-byte samples, which is 10 ms at 44100 samples per second;
                // a smaller request is filled only as far as asked.
                return Math.min(size, 882);
            }
        });
        ServiceController<VoiceRecorderService> controller = startRecording();
        // About 100 ms of recording, roughly ten reads, so the data part is not empty.
        Thread.sleep(100);
        // Destroying the service ends the recording; the file and its row are checked only after
        // this.
        controller.destroy();
        assertEquals(DVAMediaRecorder.State.STOP, DVAMediaRecorder.getInstance().getState());

        Cursor c = dh.VoiceRecords().getData(null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        File file = new File(VRCHelper.getPathFile(c));
        assertEquals(new File(dh.VoiceRecSettings().getOutputDirDict()), file.getParentFile());
        // The row's size must equal the finished file, so the row is written after the last bytes.
        assertEquals(file.length(), VRCHelper.getFileSize(c));
        assertEquals(0, VRCHelper.getHide(c));
        // Parsing the written file name must give back the label and time stored in the row.
        ContentValues parsed = dh.VoiceRecords().parseRecord(file.getPath(), false, 0, "", 0, 0);
        assertEquals(VRCHelper.getLabel(c), parsed.getAsString("Label"));
        assertEquals(VRCHelper.getDateTime(c), parsed.getAsString("DateTimeRec"));
        c.close();

        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // A WAV header is 44 bytes, so a longer file means some sound data was written.
        assertTrue(bytes.length > 44);
        assertEquals("RIFF", new String(bytes, 0, 4));
        // Offset 4 holds the RIFF size, the file length minus the 8 bytes of RIFF id and size
        // field; offset 24 the sample rate; offset 40 the data size, the length minus the 44-byte
        // header. A 1000-byte file, for example, must hold 992 and 956.
        assertEquals(bytes.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(bytes, 8, 8));
        assertEquals(44100, header.getInt(24));
        assertEquals("data", new String(bytes, 36, 4));
        assertEquals(bytes.length - 44, header.getInt(40));
    }

    @Test
    public void aacRecordGoesThroughMediaRecorder() {
        dh.VoiceRecSettings().setFormatFile("m4a");
        ServiceController<VoiceRecorderService> controller = startRecording();
        DVAMediaRecorder recorder = controller.get().getRecorder();
        // The MediaRecorder is a private field of DVAMediaRecorder, so reflection reads it to
        // check its shadow's state, encoder and output path.
        ShadowMediaRecorder mediaRecorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mediaRecorder.getState());
        assertEquals(MediaRecorder.AudioEncoder.AAC, mediaRecorder.getAudioEncoder());
        assertEquals(recorder.getOutputFile(), mediaRecorder.getOutputPath());
        assertTrue(recorder.getOutputFile().endsWith(".m4a"));
        controller.destroy();
        assertEquals(DVAMediaRecorder.State.STOP, recorder.getState());
    }

    @Test
    public void notificationMarkAndFavouriteChangeTheRecord() {
        ServiceController<VoiceRecorderService> controller = startRecording();
        VoiceRecorderService recorder = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VoiceRecorderService.class), recorder.onBind(null));
        VRNotifyIntService notify = Robolectric.buildService(VRNotifyIntService.class).create().get();
        // Two marks, as the free build allows one, then the favourite button.
        for (int action : new int[]{5, 5, 4}) {
            notify.onHandleIntent(new Intent(app, VRNotifyIntService.class).putExtra("ACTION", action));
            // Idling after each action runs the work it posted before the next action is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        int id = recorder.getIdRecord();
        Cursor marks = dh.VoiceRecordsComments().getOfVoiceRecordId(id);
        // Only one of the two marks is stored.
        assertEquals(1, marks.getCount());
        marks.close();
        // The favourite action must leave the record's favourite value at 1.
        assertEquals(1, VRCHelper.getFavorite(dh.VoiceRecords().getOfId(id), true, true));
        controller.destroy();
    }
}
