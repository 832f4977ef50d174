/*
 * Runs one shared recording session on top of ExtRecorder. prepareRecorder gets a timestamped file
 * name from FileManager and the first working sample rate, startRecording starts the capture
 * thread, and stopRecording writes the WAV header and frees the device. The mRecording and
 * mPrepared flags enforce this call order, and stopRecording clears the session so the next
 * prepare builds a new ExtRecorder.
 */
package com.lanvobex.jabraconnect.audio;

import com.lanvobex.jabraconnect.utils.AppLog;

public class Recorder
{
    public static final String CLASS_NAME = "Recorder";
    private static final Recorder ourInstance = new Recorder();    
    private ExtRecorder mRecorder = null;

    private boolean mRecording = false;
    private boolean mPrepared = false;
    private String mFilename = "";

    public static Recorder getInstance() {
        return ourInstance;
    }
    
    private Recorder()
    {    
    }

    public boolean prepareRecorder(boolean reverse)
    {
        String filename = FileManager.getCurrentTimeFullFilename("wav");
        return prepareRecorder(filename, reverse);
    }
    
    /**
     * With reverse true, ExtRecorder.getInstanse tries sample rates from 8000 upward instead of
     * from 48000 downward. mPrepared becomes true even when preparation fails, so a false result
     * is the only sign of failure.
     */
    private boolean prepareRecorder(String filename, boolean reverse)
    {
        boolean result = true;

        AppLog.msg(CLASS_NAME, "OnPrepare");
        if (mRecording)
        {
            throw new IllegalStateException("Can't prepare recorder while recording");
        }
        if (mPrepared)
        {
            AppLog.msg(CLASS_NAME, "Recorder already prepared");
        }
        else
        {
            mRecorder = ExtRecorder.getInstanse(reverse);
            mRecorder.setOutputFile(filename);
            mRecorder.prepare();

            mPrepared = true;
            mFilename = filename;
            if (mRecorder.getState().equals(ExtRecorder.State.ERROR)) result = false;
        }
        return result;
    }
    
    public void startRecording()
    {
        AppLog.msg(CLASS_NAME, "OnStart");
        if (mRecording)
        {
            throw new IllegalStateException("Already recording");
        }
        
        if (!mPrepared)
        {
            // Prepare first, then start again
            prepareRecorder(false);
            startRecording();
        }
        else
        {
            mRecording = true;
            mPrepared = false;
                       
            while (mRecorder.getState() == ExtRecorder.State.INITIALIZING) 
            {
                AppLog.msg(CLASS_NAME, "Still initializing...");
                try { Thread.sleep(100); } catch (InterruptedException e) {}
            }

            AppLog.msg(CLASS_NAME, "Starting record");
            mRecorder.start();      
        }
    }

    public void stopRecording()
    {
        AppLog.msg(CLASS_NAME, "OnStop");
        if (!mRecording) 
        {
            AppLog.msg("Can't stop not running recording");
        }
        
        // stop waits for the capture thread to end, then patches the sizes into the header.
        // Afterwards the state is STOPPED or ERROR, so release only frees the AudioRecord.
        if (mRecorder != null)
            mRecorder.stop();
        if (mRecorder != null)
            mRecorder.release();

        mRecorder = null;
        mRecording = false;
        mPrepared = false;
    }

    public boolean isPrepared()
    {
        return mPrepared;
    }

    public boolean isRecording()
    {
        return mRecording;
    }

    public String getFileName()
    {
        return mFilename;
    }

    public ExtRecorder getRecorder()
    {
        return mRecorder;
    }

    public int getBaud()
    {
        // This only works while a recorder exists, because stopRecording sets mRecorder to null.
        return mRecorder.getSampleRate();
    }
}
