package com.lanvobex.jabraconnect.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.lanvobex.jabraconnect.utils.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records mono PCM from AudioRecord into a WAV file on its own thread. States go INITIALIZING,
 * then READY after prepare(), RECORDING after start(), STOPPED after stop(). A call in the wrong
 * state sets ERROR instead of throwing.
 */
public class ExtRecorder implements Runnable
{
    public static final String CLASS_NAME = "ExtRecorder";
        
    public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED};

    //Sampleing const
    private static final int[] sampleRates = {48000, 44100, 22050, 11025, 8000};
    /**
     * Milliseconds of audio per read. framePeriod = sampleRate * 128 / 1000, e.g. 44100 gives 5644
     * frames.
     */
    private static final int TIMER_INTERVAL = 128;

    //Recorder libs
    private AudioRecord audioRecord = null;
    private RandomAccessFile fileWriter;
    private int framePeriod;
    private byte[] buffer;

    //Recorder state data
    private volatile State state;
    volatile boolean mRecordingInProgress = false;
    private int payloadSize;

    //File params
    private String outputPath = null;
    private short channelCount;
    private short bitsPerSample;
    private int sampleRate;

    //Init params
    private int recordSource;
    private int recordRate;
    private int recordFormat;
    private int bufferSize;

    private float bufferClearSpeed = 1.0f;
    
    public ExtRecorder(int audioSource, int sampleRate,
            int channelConfig, int audioFormat)
    {

        this.sampleRate = sampleRate;       
        
        try
        {
            if (audioFormat == AudioFormat.ENCODING_PCM_16BIT)
                bitsPerSample = 16;
            else bitsPerSample = 8;

            channelCount = 1;

            recordSource = audioSource;
            recordRate = sampleRate;
            recordFormat = audioFormat;
                       
            // Calculate buffersize for record
            framePeriod = sampleRate * TIMER_INTERVAL / 1000; // Expected data per second * ms time / 1000 ms
            // Twice the data of one interval: 5644 frames * 2 * 16 bits * 1 channel / 8 = 22576
            // bytes at 44100 Hz.
            bufferSize = framePeriod * 2 * bitsPerSample * channelCount / 8;
            AppLog.msg(CLASS_NAME, "Buffer size", bufferSize);
            if (bufferSize < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat))
            { // Check to make sure buffer size is not smaller than the smallest allowed one
                bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                // Set frame period and timer interval accordingly
                framePeriod = bufferSize / (2 * bitsPerSample * channelCount / 8);
                AppLog.msg(CLASS_NAME, "Increasing buffer size to " + Integer.toString(bufferSize));
            }

            // The internal buffer is eight times bufferSize. Each read in run() takes only
            // framePeriod frames, which leaves slack if the writer thread falls behind.
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig,
                        audioFormat, bufferSize * 8); // We use extended buffer

            // Failures are caught below and leave the state ERROR, so callers must check
            // getState() and not expect an exception.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            {
                throw new Exception("AudioRecord initialization failed");
            }
            outputPath = null;
            state = State.INITIALIZING;
        } catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                AppLog.msg(CLASS_NAME, e.getMessage());
            } else
            {
                AppLog.msg(CLASS_NAME, "Unknown error occured while initializing recording");
            }
            state = State.ERROR;
        }
    }

    /**
     * Obtains ExtRecorder instanse and adjusts its baud rate to the first supported value,
     * returns state ERROR if no suitable baud can be found
     * @param reverse  should baud searching be done in reversive order (i.e. from min to max value)?
     * @return mappped instance of ExtRecorder
     */
    public static ExtRecorder getInstanse(boolean reverse)
    {
        // Tries rates from 48000 down, or from 8000 up when reverse is set. If every rate fails,
        // the last recorder tried is returned in state ERROR.
        int i = (reverse) ? sampleRates.length - 1 : 0;
        ExtRecorder rec;
        do
        {
            // Try with some valid configuration
            rec = new ExtRecorder(AudioSource.MIC, sampleRates[i], AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // In this class, INITIALIZING after construction means the AudioRecord came up.
            if (rec.getState() == ExtRecorder.State.INITIALIZING)
                break;
            i += (reverse) ? -1 : 1;
        } while (i < sampleRates.length && i > -1);

        // After a successful break, i still indexes the chosen rate. After exhausting the list, i
        // is out of range, so sampleRates[i] is read only on the success branch.
        if (rec.getState() == ExtRecorder.State.INITIALIZING)
            AppLog.msg(CLASS_NAME, "Selected sampleRate: "+sampleRates[i]);
        else
            AppLog.msg(CLASS_NAME, "No bauds found :(");

        return rec;
    }

    /**
     * Reads recorded audio and writes it to the output file while recording
     */ 
    public void run()
    {
        AppLog.msg(CLASS_NAME, "Starting to notify buffer changes");

        mRecordingInProgress = true;
        int noReadCount = 0;

        // Ends when stop() on another thread moves the state to STOPPED.
        while (getState() == State.RECORDING)
        {
            int buffers = audioRecord.read(buffer, 0, buffer.length);
            if (buffers < 1)
            {
                AppLog.msg(CLASS_NAME, "No bytes available", ++noReadCount);
                // After 25 empty reads in a row (about 5 s with the 200 ms sleeps), the recording
                // is abandoned.
                if (noReadCount > 24)
                {
                    // Cleared before stop() so that stop(), running on this same thread, does not
                    // wait on itself. stop() still patches the header before the state is forced
                    // to ERROR.
                    mRecordingInProgress = false;
                    stop();
                    state = State.ERROR;
                    return;
                }

                //Wait for enought data for write
                try { Thread.sleep(200);  } catch (InterruptedException e) { e.printStackTrace(); }

            }
            else noReadCount = 0; //Bytes are available

            //Write all data
            try
            {
                // read() may return a negative error code
                if (buffers > 0)
                {
                    fileWriter.write(buffer, 0, buffers);
                    // Counts audio bytes only. stop() writes this value into the header.
                    payloadSize += buffers;
                }
            }
            catch (IOException e)
            {
                AppLog.msg(CLASS_NAME, "Error occurred in updateListener, recording is aborted");
                // As above: stop() runs on this thread and must not wait on itself.
                mRecordingInProgress = false;
                stop();
            }
        }
        // Releases stop()'s wait loop, so the header is patched only after the last write.
        mRecordingInProgress = false;
    }

    /**
     * Method used to return sample rate
     * @return  sample rate
     */
    public int getSampleRate()
    {
        return sampleRate;
    }

    public State getState()
    {
        return state;
    }

    /**
     * Sets output path for wav file
     * @param outputFile 
     */
    public void setOutputFile(String outputFile)
    {
        try
        {
            // In any other state, the path is silently ignored.
            if (state == State.INITIALIZING)
            {
                outputPath = outputFile;
            }
        } catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                AppLog.msg(CLASS_NAME, e.getMessage());
            } else
            {
                AppLog.msg(CLASS_NAME, "Unknown error occured while setting output path");
            }
            state = State.ERROR;
        }
    }

    /**
     * Prepare for recording
     */
    public void prepare()
    {
        AppLog.msg(CLASS_NAME, "Prepare");
        try
        {
            if (state == State.INITIALIZING)
            {//Check status of recorder

                //Check recording devise
                boolean okReady = (audioRecord.getState() == AudioRecord.STATE_INITIALIZED);

                //Check path
                okReady &= (outputPath == null ? false : true);              
               
                if (okReady)
                {
                    //Open file
                    fileWriter = new RandomAccessFile(outputPath, "rw");
                    // Truncates an existing file so that old bytes after the new header cannot end
                    // up in the audio data.
                    fileWriter.setLength(0);

                    // Builds a 44-byte header. writeInt and writeShort are big-endian, so numbers
                    // go through reverseBytes to get the little-endian order WAV needs.
                    fileWriter.writeBytes("RIFF");  // Write RIFF
                    // Placeholder RIFF size at offset 4. stop() patches it.
                    fileWriter.writeInt(0);         // No data yet for BOF 
                    fileWriter.writeBytes("WAVE");  // Now "WAVE" block 
                    fileWriter.writeBytes("fmt ");  // Now "format "
                    fileWriter.writeInt(Integer.reverseBytes(16));          // always 16
                    fileWriter.writeShort(Short.reverseBytes((short)1));    //PCM mode is 1 (i.e. pure PCM)
                    fileWriter.writeShort(Short.reverseBytes(channelCount));   // Mono (1 channel) or stereo (2 channels)
                    fileWriter.writeInt(Integer.reverseBytes(recordRate));                         // write sample rate again
                    // Byte rate, e.g. 44100 * 16 * 1 / 8 = 88200.
                    fileWriter.writeInt(Integer.reverseBytes(recordRate * bitsPerSample *
                            channelCount / 8)); // write byterate                    
                    // Bytes per frame: 1 channel * 16 / 8 = 2.
                    fileWriter.writeShort(Short.reverseBytes((short) (channelCount * bitsPerSample / 8))); // block align bps / 8 * #channels
                    fileWriter.writeShort(Short.reverseBytes(bitsPerSample));

                    fileWriter.writeBytes("data");   // "data " chunk 
                    // Placeholder data size at offset 40. stop() patches it.
                    fileWriter.writeInt(0);          // data size to be filled in later
                    // One interval of audio per read, e.g. 5644 frames * 2 bytes = 11288 bytes,
                    // half of bufferSize.
                    buffer = new byte[framePeriod * bitsPerSample / 8 * channelCount];

                    state = State.READY;
                } else
                {
                    AppLog.msg(CLASS_NAME, "prepare() method called on uninitialized recorder");
                    state = State.ERROR;
                }
            } else
            {
                AppLog.msg(CLASS_NAME, "prepare() method called on illegal state");
                // A repeated or misplaced prepare() releases the AudioRecord, so this instance
                // cannot record afterwards.
                release();
                state = State.ERROR;
            }
        } catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                AppLog.msg(CLASS_NAME, e.getMessage());
            } else
            {
                AppLog.msg(CLASS_NAME, "Unknown error occured in prepare()");
            }
            // release() does not close the file from ERROR, so a file opened here is closed now.
            if (fileWriter != null) try { fileWriter.close(); } catch (IOException ignored) { }
            state = State.ERROR;
        }
    }

    /**
     * Method used to release devices and file descriptors
     */
    public void release()
    {
        AppLog.msg(CLASS_NAME, "Releasing audio link");
        
        // While recording, stop() finalizes and keeps the file. When only prepared, the
        // header-only file is deleted. In both cases the AudioRecord is released.
        if (state == State.RECORDING)
        {
            stop();
        } else if (state == State.READY)
        {
            try
            {
                AppLog.msg(CLASS_NAME, "Dropping file!");
                fileWriter.getFD().sync(); //Ensure that all data was written to disk
                fileWriter.close();
            } catch (IOException e)
            {
                AppLog.msg(CLASS_NAME, "I/O exception occured while closing output file");
            }
            (new File(outputPath)).delete();
        }

        if (audioRecord != null)
            audioRecord.release();
    }

    public void reset()
    {
        try
        {
            if (state != State.ERROR)
            {
                release();

                outputPath = null; // Reset file path if any present
                // Does nothing from ERROR. It rebuilds the AudioRecord from the stored init
                // parameters and clears the path, so setOutputFile() and prepare() are needed
                // again.
                audioRecord = new AudioRecord(recordSource, recordRate, channelCount + 1,
                        recordFormat, bufferSize);
                state = State.INITIALIZING;
            }
        } catch (Exception e)
        {
            AppLog.msg(CLASS_NAME, e.getMessage());
            state = State.ERROR;
        }
    }

    /**
     * Method used to start audio recording
     */
    public void start()
    {
        AppLog.msg(CLASS_NAME, "Starting record");
        if (state == State.READY)
        {          
            // Resets the count so the header sizes cover only this take.
            payloadSize = 0;
            audioRecord.startRecording();
                                    
            state = State.RECORDING;
            // The state must already be RECORDING here, or run() would leave its loop at once.
            new Thread(this).start();
            
        } else
        {
            AppLog.msg(CLASS_NAME, "start() called on illegal state");
            state = State.ERROR;
        }
    }

    /**
     * Method used to stop audio recording
     */
    public void stop()
    {
        AppLog.msg(CLASS_NAME, "Stop called");
        if (state == State.RECORDING)
        {                     
            // STOPPED ends run()'s loop. The wait below lets its last write finish before seek()
            // moves the file pointer.
            audioRecord.stop();
            state = State.STOPPED;

            while (mRecordingInProgress)
            {              
                try
                {
                    Thread.sleep(200);
                    AppLog.msg(CLASS_NAME, "Waiting for recording end...");
                } catch (InterruptedException iee) { }
            }

            try
            {          
                AppLog.msg(CLASS_NAME, "Writing data back to header");

                // Data size update
                fileWriter.seek(4); // Write overall size
                // RIFF size is the file length minus the 8 bytes of "RIFF" and this field: 36 +
                // payload, e.g. 88200 gives 88236.
                fileWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
                fileWriter.seek(40); // Write real payload size
                fileWriter.writeInt(Integer.reverseBytes(payloadSize));

                // Ensure data was written to disk
                fileWriter.getFD().sync();
                fileWriter.close();
                AppLog.msg(CLASS_NAME, "Recording end!");
            }
            catch (IOException e)
            {
                AppLog.msg(CLASS_NAME, "I/O exception occured while closing output file");
                // release() does not close the file from ERROR, so it is closed here.
                try { fileWriter.close(); } catch (IOException ignored) { }
                state = State.ERROR;
            }
        } 
        else
        {
            AppLog.msg(CLASS_NAME, "stop() called on illegal state");
            state = State.ERROR;
        }
    }

    /*
     * Converts bytes to short
     */
    private short getShort(byte argB1, byte argB2)
    {
        return (short) (argB2 << 8 | argB1);
    }
}
