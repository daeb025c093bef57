/*
 * Records audio into one file at a time through a process-wide singleton. A prepare call opens
 * either a MediaRecorder or an AudioRecord together with the output file, and startRecord starts
 * whichever is open. stopRecord or any failure runs release, which tears both down and rewrites
 * the WAV header with the final data size. Calls must go prepare, then startRecord, then
 * stopRecord. mState turns RECORD only after a successful start, and a new prepare is refused
 * while it holds. For WAV, the caller's thread and a writer thread share mAudioRecord, mWavFile
 * and the volatile mWavWriting flag.
 */
package com.MelroTec;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The one recorder of the process, shared by the dictaphone and the call recorder. AMR and AAC go
 * through MediaRecorder; WAV goes through AudioRecord, whose 16-bit PCM a thread of its own writes
 * after a RIFF/WAVE header that stopRecord completes. Every failure releases what was opened,
 * leaves the state STOP and is thrown as a RecorderException with a RecorderException.CodeError.
 */
public class DVAMediaRecorder {

    public enum State {
        STOP,
        RECORD
    }

    /**
     * Size of the PCM header that wavHeader builds: 12 bytes of RIFF chunk, 24 of fmt chunk and 8
     * of data chunk header, so the samples start at this offset.
     */
    private static final int WAV_HEADER_SIZE = 44;
    private static DVAMediaRecorder mInstance;

    private State mState = State.STOP;
    private String mOutputFile;
    private MediaRecorder mMediaRecorder;
    private AudioRecord mAudioRecord;
    private RandomAccessFile mWavFile;
    private Thread mWavThread;
    /**
     * Written by the caller in startRecord and release and read by the writer thread's loop;
     * volatile so the writer sees the stop.
     */
    private volatile boolean mWavWriting;
    /**
     * These three are set by prepareForWavFormat and read by wavHeader and writeWavData; a
     * MediaRecorder prepare leaves them as they were.
     */
    private int mBufferSize;
    private int mChannels;
    private int mSampleRate;

    /**
     * Creates the instance lazily; synchronized so two first callers cannot create two.
     */
    public static synchronized DVAMediaRecorder getInstance() {
        if (mInstance == null)
            mInstance = new DVAMediaRecorder();
        return mInstance;
    }

    public State getState() {
        return mState;
    }

    public String getOutputFile() {
        return mOutputFile;
    }

    /**
     * Passes zero channels, rate and bit rate, so prepareMediaRecorder skips those setters and the
     * MediaRecorder keeps its own values for the format.
     */
    public void prepareForAmrFormat(int audioSource, int outputFormat, int audioEncoder, String outputFile) throws RecorderException {
        prepareMediaRecorder(audioSource, outputFormat, audioEncoder, 0, 0, 0, outputFile);
    }

    public void prepareForMp4Format(int audioSource, int outputFormat, int audioEncoder, int numChannels,
                                    int samplingRate, int encodingBitRate, String outputFile) throws RecorderException {
        prepareMediaRecorder(audioSource, outputFormat, audioEncoder, numChannels, samplingRate, encodingBitRate, outputFile);
    }

    /**
     * channelConfig is an AudioFormat channel mask (mono, or stereo as left plus right); the file
     * holds 16-bit samples, so audioFormat is ENCODING_PCM_16BIT.
     */
    public void prepareForWavFormat(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, String outputFile) throws RecorderException {
        prepareBegin(outputFile);
        // The mask has one bit per channel, so bitCount gives 1 for mono and 2 for stereo; this
        // count feeds the header's channel field, byte rate and block align.
        mChannels = Integer.bitCount(channelConfig);
        mSampleRate = sampleRateInHz;
        // getMinBufferSize returns a negative error code for unsupported parameters, hence the
        // check for zero or less; the error code reported depends on the channel count.
        mBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        if (mBufferSize <= 0)
            throw new RecorderException("Unsupported buffer size for " + outputFile,
                    mChannels > 1 ? RecorderException.CodeError.ERROR_BUFFER_SIZE_STEREO : RecorderException.CodeError.ERROR_BUFFER_SIZE);
        try {
            mAudioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, mBufferSize);
            // The constructor does not throw on bad parameters but leaves the object
            // uninitialized, so the state is checked here and sent down the failure path.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("AudioRecord is not initialized");
            // The services create the file empty just before; it is opened and overwritten.
            mWavFile = new RandomAccessFile(outputFile, "rw");
            mWavFile.setLength(0);
            // A header with data size 0 goes first so the PCM data starts at byte 44; release
            // rewrites it with the real size.
            mWavFile.write(wavHeader(0));
        } catch (IOException | RuntimeException e) {
            throw failure(e);
        }
    }

    public void startRecord() throws RecorderException {
        try {
            // A prepared MediaRecorder is checked first; at most one of the two exists, since
            // prepareBegin releases both before either prepare opens its own.
            if (mMediaRecorder != null) {
                mMediaRecorder.start();
            } else if (mAudioRecord != null) {
                mAudioRecord.startRecording();
                // startRecording does not report failure by exception, so the recording state is
                // checked.
                if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                    throw new IllegalStateException("AudioRecord did not start");
                // Set before the thread starts so its loop does not end at once.
                mWavWriting = true;
                mWavThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        writeWavData();
                    }
                }, "DVAMediaRecorder");
                mWavThread.start();
            } else {
                throw new IllegalStateException("Recorder is not prepared");
            }
        } catch (RuntimeException e) {
            throw failure(e);
        }
        // Reached only when nothing was thrown; on failure release has already set STOP.
        mState = State.RECORD;
    }

    public void stopRecord() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // Stopping right after the start leaves no valid data; the file is kept as it is.
                e.printStackTrace();
            }
        }
        // Runs whether or not stop threw, so the WAV writer, the recorders and the file are
        // released and the state returns to STOP.
        release();
    }

    private void prepareMediaRecorder(int audioSource, int outputFormat, int audioEncoder, int numChannels,
                                      int samplingRate, int encodingBitRate, String outputFile) throws RecorderException {
        prepareBegin(outputFile);
        try {
            mMediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then output format, then encoder, with
            // the output file set before prepare.
            mMediaRecorder.setAudioSource(audioSource);
            mMediaRecorder.setOutputFormat(outputFormat);
            mMediaRecorder.setAudioEncoder(audioEncoder);
            // Zero channels, as the AMR path passes, skips all three settings.
            if (numChannels > 0) {
                mMediaRecorder.setAudioChannels(numChannels);
                mMediaRecorder.setAudioSamplingRate(samplingRate);
                mMediaRecorder.setAudioEncodingBitRate(encodingBitRate);
            }
            mMediaRecorder.setOutputFile(outputFile);
            mMediaRecorder.prepare();
        } catch (IOException | RuntimeException e) {
            throw failure(e);
        }
    }

    /**
     * A recording in progress belongs to the other recorder and is left running; otherwise what
     * an earlier prepare left open is released.
     */
    private void prepareBegin(String outputFile) throws RecorderException {
        if (mState == State.RECORD)
            throw new RecorderException("Recorder is busy with " + mOutputFile, RecorderException.CodeError.ERROR_INITIALIZE_RECORDER);
        release();
        // Also what getOutputFile returns after the recording has stopped, since release does not
        // clear it.
        mOutputFile = outputFile;
    }

    private RecorderException failure(Exception e) {
        // mOutputFile survives release, so the message still names the file.
        release();
        return new RecorderException("Cannot record to " + mOutputFile, e, RecorderException.CodeError.ERROR_INITIALIZE_RECORDER);
    }

    private void writeWavData() {
        // One buffer of the minimum size found in prepare; read may return fewer bytes, zero or a
        // negative error code, and only a positive count is written.
        byte[] buffer = new byte[mBufferSize];
        try {
            while (mWavWriting) {
                int read = mAudioRecord.read(buffer, 0, buffer.length);
                if (read > 0)
                    mWavFile.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A write error ends the writer thread; release still sizes the header from whatever
            // was written.
            e.printStackTrace();
        }
    }

    private void release() {
        // Order matters: the flag ends the writer's loop, stop unblocks a read waiting for audio,
        // and join waits for the last write, so that the AudioRecord is released and the header
        // rewritten only after the writer thread has finished with them.
        mWavWriting = false;
        if (mAudioRecord != null) {
            try {
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                // Never started.
            }
        }
        if (mWavThread != null) {
            try {
                mWavThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mWavThread = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mWavFile != null) {
            try {
                mWavFile.seek(0);
                // The data size is everything after the header. For example, one second of 44100
                // Hz mono is 88200 bytes, giving a data size of 88200 and a RIFF size of 88236. A
                // file that was prepared but never started gets 0.
                mWavFile.write(wavHeader((int) (mWavFile.length() - WAV_HEADER_SIZE)));
                mWavFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mWavFile = null;
        }
        mState = State.STOP;
    }

    private byte[] wavHeader(int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(WAV_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // Worked for 44100 Hz stereo: byte rate 44100 × 2 × 2 = 176400 and block align 4, at 16
        // bits per sample. Format tag 1 is uncompressed PCM, and 16 is the size of the fmt chunk
        // body.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes())
              .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) mChannels)
              .putInt(mSampleRate).putInt(mSampleRate * mChannels * 2).putShort((short) (mChannels * 2)).putShort((short) 16)
              .put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
