/*
 * Checks that when WAV setup fails, the DVAMediaRecorder singleton throws RecorderException with
 * the initialise-error code, stays in STOP and still keeps the requested output path.
 */
package com.MelroTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.media.AudioFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DVAMediaRecorderTest {

    @Test
    public void recorderThatCannotBeInitialisedGivesCode3AndStaysStopped() {
        DVAMediaRecorder recorder = DVAMediaRecorder.getInstance();
        try {
            // This call must throw; fail() is reached only if it returns normally.
            recorder.prepareForWavFormat(999, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, "/tmp/x.wav");
            fail();
        } catch (RecorderException e) {
            assertEquals(RecorderException.CodeError.ERROR_INITIALIZE_RECORDER, e.getCodeError());
        }
        // After the failure the state is STOP, yet the output path given to the call is kept.
        assertEquals(DVAMediaRecorder.State.STOP, recorder.getState());
        assertEquals("/tmp/x.wav", recorder.getOutputFile());
    }
}
