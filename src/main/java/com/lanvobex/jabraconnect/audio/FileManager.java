package com.lanvobex.jabraconnect.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lanvobex.jabraconnect.App;
import com.lanvobex.jabraconnect.utils.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Keeps recordings in a folder on external storage. A DATA_ID file there must match the id saved
 * in preferences for the folder to count as ready.
 */
public class FileManager
{
    public final static String CLASS_NAME = "FileManager";
    
    /**
     * Constants
     */
    // Data
    private static final String PATH_DATA = "/Jabra/audio";
    private static final String DATA_ID_FILE = "DATA_ID";
    
    public static final int DATA_STATUS_UNKNOWN = -1;
    public static final int DATA_STATUS_OK = 0;
    public static final int DATA_STATUS_NO_SD = 1;
    public static final int DATA_STATUS_BAD_ID = 2;

    private static File sDataDirectory;
    
    //Shared preferences name
    private static final String DATA_PREFERENCE = "DataPreference";

    // Current data id, must match the id stored in the data folder
    private static final String PREFERENCE_DATA_ID = "DataID";

    /**
     * Cache 
     */
    private static String currentID = "";
    private static int sDataStatus = DATA_STATUS_UNKNOWN;
    /**
     * Runs on first use of the class and needs App.getContext() to be available by then.
     */
    static
    {
        // Create default shared preferences
        SharedPreferences pref =
            App.getContext()
                .getSharedPreferences(FileManager.DATA_PREFERENCE, Context.MODE_PRIVATE);

        // Get data id stored in preferences
        String dataID =
            pref.getString(FileManager.PREFERENCE_DATA_ID, "");

        currentID = dataID;

        checkData();
    }
    
    public static int getDataStatus()
    {
        return sDataStatus;
    }
    
    public static void setDataStatus(int cacheStatus)
    {
        sDataStatus = cacheStatus;
        switch (sDataStatus)
        {
        default:
            break;
        }
    }
    
    /**
     * Create cache identificator and check cache status
     */
    public static boolean checkData()
    {
        // Data address
        sDataDirectory =
            new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + PATH_DATA);

        AppLog.msg(CLASS_NAME, "Using cache directory: " + sDataDirectory.getAbsolutePath());
                                                 
        if (sDataDirectory == null)
        {
            setDataStatus(DATA_STATUS_NO_SD);
        }
        else
        {            
            //Try to create directory
            sDataDirectory.mkdirs();

            // Create directory and/or check directory availability
            if (sDataDirectory.exists())
            {
                // An empty id means none was ever stored. A fresh one is written to both the file
                // and preferences.
                if (currentID.equals(""))
                    recreateDataID();
                
                // Check that the stored id matches the id on the SD card
                if (currentID.equals(getDataIDFromSDCard()))
                {
                    setDataStatus(DATA_STATUS_OK);
                    return true;
                }
                else
                {
                    setDataStatus(DATA_STATUS_BAD_ID);
                }
            }
            else
            {
                setDataStatus(DATA_STATUS_NO_SD);
            }
        }

        return false;
    }
    
    public static void recreateDataID()
    {
        String id = createNewIdentificator();

        BufferedWriter bw = null;
        try
        {
            // Overwrites DATA_ID. Preferences and currentID change only if this write succeeds; on
            // IOException the old id is kept.
            bw = new BufferedWriter(new FileWriter(new File(sDataDirectory,
                FileManager.DATA_ID_FILE)));
            bw.write(id);
            bw.flush();
            bw.close();
            
            // Create default shared preferences
            SharedPreferences pref =
                App.getContext()
                    .getSharedPreferences(FileManager.DATA_PREFERENCE, Context.MODE_PRIVATE);
            // Commit the edits!
            pref.edit()
                .putString(FileManager.PREFERENCE_DATA_ID, id)
                .commit();
            currentID = id;
        }
        catch (IOException e)
        {

        }
    }
    
    public static String getDataIDFromSDCard() {
        String id = "";

        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(new File(sDataDirectory,
                FileManager.DATA_ID_FILE)));
            // readLine() returns null for an empty file. That id never equals currentID, so the
            // status becomes BAD_ID.
            String text = br.readLine();

            id = text;

            br.close();
        }
        catch (FileNotFoundException e)
        {
            // No id file: null matches no stored id, not even an empty one whose write failed,
            // so the status becomes BAD_ID and the id is written anew
            id = null;
        }
        catch (IOException e)
        {
            // A reading error counts as no id file
            id = null;
        }
        
        return id;
    }

    /**
     * Create new cache identificator
     * @return
     */
    public static String createNewIdentificator()
    {
        return UUID.randomUUID()
            .toString();
    }

    /**
     * Get file address the from data by name
     * @param fileName
     * @return
     */
    public static String getFileNameFromCache(String fileName)
    {
        AppLog.msg(CLASS_NAME, "Trying to get cached file for : " + fileName);
        
        //Check cache readyness
        if (!checkData()) 
        {
            AppLog.msg(CLASS_NAME, "Cache not ready.");
            return null;
        }
        
        File result = new File(sDataDirectory, fileName);
        
        if (!result.exists())
        {
            AppLog.msg(CLASS_NAME, "File not exists");
            return null;
        }
        else
        {
            if (!result.isFile())
            {
                AppLog.msg(CLASS_NAME, "File is not a file");
                return null;
            }
        }

        return result.getAbsolutePath();
    }

    /**
     * 
     * @return String Address of new file based on current time
     */
    public static String getCurrentTimeFullFilename(String extension)
    {
        if (!checkData())
        {
            AppLog.msg(CLASS_NAME, "Cache not ready");    
            // One recovery attempt: a new id, then a recheck. Returns null if the folder is still
            // unusable.
            recreateDataID();
            if (!checkData()) return null;
        }

        Date date = new Date();
        // Names have one-second resolution. Two takes started in the same second share a path, and
        // prepare() truncates the earlier file.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        return sDataDirectory + "/" + formatter.format(date) + "." + extension;
    } 
}
