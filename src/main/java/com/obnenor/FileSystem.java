package com.obnenor;

import android.os.Environment;

import java.io.File;

import org.json.JSONObject;

/**
 * Size of the external storage that holds the "hrumhrom" folder, where downloads and SQLite files
 * live.
 */
public class FileSystem {

    /**
     * Total and free bytes of that storage, or null when it can't be read.
     */
    public static JSONObject getQuota () {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return null;
        }
        File sdCard = Environment.getExternalStorageDirectory();
        long total = sdCard.getTotalSpace();
        if (total <= 0) {
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("total", total);
            result.put("free", sdCard.getFreeSpace());
        }catch (Exception ex){
            return null;
        }
        return result;
    }
}
