/*
 * Keeps all download tasks in a static Vector and persists them as one JSON array string under the
 * key "tasks" in private SharedPreferences. useActivity has to be called before loadAll or
 * saveAll, which reach the preferences through that activity. loadAll parses the stored string
 * once and builds each task with doNotSave true so it only joins the list; create builds with
 * doNotSave false, which appends it and rewrites the whole stored list. FileDownloadJob reads and
 * updates these same objects and calls saveAll after progress changes. abort removes a task,
 * saves, cancels the job if it is downloading that task, and deletes its file.
 */
package com.obnenor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obnenor.e_service.e_service;

import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileDownloadTask {
    
    /**
     * Passing this to setProgress leaves the matching field unchanged.
     */
    public static long EMPTY_PROGRESS = -2;
    public static String PREFS_NAME = "HrumhromPrefsDownloadTasks";
    
    /**
     * Makes loadAll parse the stored string only once; later calls return the in-memory list.
     */
    private static Boolean _loaded = false;
    
    private static Vector<FileDownloadTask> _tasks = new Vector<FileDownloadTask> ();
    
    private static Activity _mainActivity = null;
    
    private String _id = "";
    private String _url = "";
    private String _file = "";
    
    private String _errorName = "";
    private String _errorMessage = "";
    
    private long _progressCurrent = 0;
    /**
     * -1 means the length is unknown; FileDownloadJob compares this with the server's content
     * length to decide whether to restart.
     */
    private long _progressTotal = -1;
    /**
     * The part counters are read from a progress Bundle but toJson writes only current and total,
     * so they are not kept in storage.
     */
    private long _progressDownloadPartCurrent = 0;
    private long _progressDownloadPartTotal = -1;
    
    private JSONObject _meta = null;

    /**
     * A missing key leaves its value null, which update treats as keep the default; if "current"
     * can't be read, the Bundle gets neither value and update falls back to 0 and -1.
     */
    FileDownloadTask (JSONObject json, Boolean doNotSave) {
        
        String id = null;
        
        try {
            id = json.getString("id");
        }catch (Exception ex){
        }

        String url = null;
        
        try {
            url = json.getString("url");
        }catch (Exception ex){
        }

        String file = null;
         
        try {
            file = json.getString("file");
        }catch (Exception ex){
        }

        JSONObject meta = null;

        try {
            meta = json.getJSONObject("meta");
        }catch (Exception ex){
        }
        
        JSONObject progressJson = null;
        Bundle progress = null;
        
        try {
            progressJson = json.getJSONObject("progress");
        }catch (Exception ex){
        }
        
        if (progressJson != null) {
            progress = new Bundle ();
            try {
                progress.putLong ("current", progressJson.getLong("current"));
                progress.putLong ("total", progressJson.getLong("total"));
            }catch (Exception ex){
            }
        }
        
        _construct (id, url, file, meta, progress, doNotSave);
    }
    
    /**
     * With doNotSave true the task is only added to the list; otherwise saveAll adds it and writes
     * the whole list.
     */
    void _construct (String id, String url, String file, JSONObject meta, Bundle progress, Boolean doNotSave) {
        
        update (id, url, file, meta, progress);
        
        if (!doNotSave) {
            saveAll (this);
        }else{
            add (this);
        }
    }
    
    void update (String id, String url, String file, JSONObject meta, Bundle progress) {
        
        if (url != null && url.length () > 0) {
            _url = url;
        }
        
        if (file != null && file.length () > 0) {
            _file = file;
        }
        
        // A given non-empty id wins, an existing id is kept, and only a task with neither gets a
        // random UUID, which is the case for a new task with no "id".
        if (id != null && id.length () > 0) {
            _id = id;
        }else if (_id.length () > 0) {
            
        }else{
            UUID newUUID = UUID.randomUUID ();
            _id = newUUID.toString ();
        }
        
        if (meta != null){
            _meta = meta;
        }
        
        if (progress != null){
            _progressCurrent = progress.getLong ("current", 0);
            _progressTotal = progress.getLong ("total", -1);
            _progressDownloadPartCurrent = progress.getLong ("progressDownloadPartCurrent", 0);
            _progressDownloadPartTotal = progress.getLong ("progressDownloadPartTotal", -1);
        }
    }
    
    String toJson (Boolean withDownloadPartProgress) {
        
        String r = null;
        
        JSONObject result = new JSONObject ();
        
        try {
            result.put ("id", _id);
            result.put ("url", _url);
            result.put ("file", _file);
            // org.json drops a key whose value is null, so a task without meta is stored with no
            // "meta" key.
            result.put ("meta", _meta);

            JSONObject progress = new JSONObject ();
            
            progress.put ("current", _progressCurrent);
            progress.put ("total", _progressTotal);

            result.put ("progress", progress);

            if (_errorName.length () > 0) {
                JSONObject error = new JSONObject ();
                error.put ("name", _errorName);
                error.put ("message", _errorMessage);
                result.put ("error", error);
            }else {
                // Putting null removes the key, so a task with no error is stored without an
                // "error" entry.
                result.put ("error", null);
            }
        }catch (Exception ex){
            return r;
        }
        
        r = result.toString ();
        
        return r;
    }
    
    String getUrl () {
        return _url;
    }
    
    String getFile () {
        return _file;
    }
    
    String getID () {
        return _id;
    }

    long getProgressCurrent () {
        return _progressCurrent;
    }
    
    long getProgressTotal () {
        return _progressTotal;
    }
    
    long getProgressDownloadPartCurrent () {
        return _progressDownloadPartCurrent;
    }

    long getProgressDownloadPartTotal () {
        return _progressDownloadPartTotal;
    }
    
    void setProgress (long current, long total) {
        
        if (current != EMPTY_PROGRESS) {
            _progressCurrent = current;
        }

        if (total != EMPTY_PROGRESS) {
            _progressTotal = total;
        }
    }

    void setProgressDownloadPart (long current, long total) {
        _progressDownloadPartCurrent = current;
        _progressDownloadPartTotal = total;
    }

    Boolean isComplete () {
        // Example: 5000 of 5000 is complete, 0 of 0 is not, and -1 of -1, left by a finish with
        // unknown length, is.
        return (_progressCurrent != 0 && _progressTotal != 0 && _progressCurrent == _progressTotal) ? true : false;
    }

    void setError (String name, String message) {
        _errorName = name;
        _errorMessage = message;
    }
    
    void removeError () {
        _errorName = "";
        _errorMessage = "";
    }
    
    Boolean isError () {
        // solve skips tasks in error until resume clears the error.
        return _errorName.length () > 0 ? true : false;
    }
    
    public static void useActivity (Activity activity) {
        _mainActivity = activity;
    }
    
    public static Vector<FileDownloadTask> loadAll () {

        if (!_loaded) {
            
            // Depends on useActivity having been called first; _mainActivity starts as null.
            SharedPreferences settings = _mainActivity.getSharedPreferences (PREFS_NAME, Activity.MODE_PRIVATE);
            String dataToLoad = settings.getString ("tasks", "");
            
            e_service.log ("FileDownloadTask loadAll " + dataToLoad);
            
            if (dataToLoad.length () > 0) {
                
                e_service.log ("FileDownloadTask loadAll parsing data...");
                
                JSONArray jsonData = null;
                
                try {
                    jsonData = new JSONArray (dataToLoad);
                }catch (Exception ex){
                }
                
                e_service.log ("FileDownloadTask loadAll parsed data '" + jsonData + "'...");
                
                if (jsonData != null) {
                    
                    JSONObject jsonObjectData = null;
                    
                    for (int i = 0; i < jsonData.length (); ++i) {
                        
                        jsonObjectData = null;
                        
                        try {
                            jsonObjectData = jsonData.getJSONObject (i);
                        }catch (Exception ex){
                        }
                        
                        e_service.log ("FileDownloadTask load All data for index '" + i + "' '" + jsonObjectData + "'...");
                        
                        // The constructor adds itself to _tasks, so the result needs no variable. An
                        // entry that is no object, such as the null of a task toJson failed on, is skipped.
                        if (jsonObjectData != null) {
                            new FileDownloadTask (jsonObjectData, true);
                        }
                    }
                }
            }
            
            _loaded = true;
        }
        
        return _tasks;
    }

    /**
     * Joins each task's JSON text with commas between square brackets to form the stored array.
     */
    public static String toJsonAll (Boolean withDownloadPartProgress) {
        
        String r = "[";
        
        FileDownloadTask task = null;

        for (int i = 0; i < _tasks.size (); ++i) {
            task = _tasks.get (i);
            if (i > 0) {
                r += ",";
            }
            r += task.toJson (withDownloadPartProgress);
        }

        r += "]";
        
        return r;
    }
    
    public static void add (FileDownloadTask task) {
        _tasks.add (task);
    }

    /**
     * clear before putString wipes the whole preferences file, leaving only the new "tasks" value;
     * commit writes synchronously.
     */
    public static void saveAll (FileDownloadTask task) {
        
        if (task != null) {
            add (task);
        }
        
        String dataToStore = toJsonAll (false);
        
        SharedPreferences settings = _mainActivity.getSharedPreferences (PREFS_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.clear ();
        editor.putString ("tasks", dataToStore);
        editor.commit();
    }
    
    /**
     * Returns the id from the JSON, or the UUID made for the new task.
     */
    public static String create (JSONObject json) {
        FileDownloadTask newTask = new FileDownloadTask (json, false);
        return newTask.getID ();
    }
    
    /**
     * Linear search that returns the first task with the id, so with duplicate ids later ones are
     * never found.
     */
    public static FileDownloadTask getTaskById (String id) {
        FileDownloadTask task = null;
        for (int i = 0; i < _tasks.size (); ++i) {
            task = _tasks.get (i);
            if (task.getID ().equals (id)) {
                return task;
            }
        }
        return null;
    }
    
    public static Boolean isTask (String id) {
        return (getTaskById (id) != null);
    }
    
    /**
     * Only clears the error; the download restarts when solve next runs and picks this task.
     */
    public static boolean resume (String taskId) {
        
        FileDownloadTask task = getTaskById (taskId);
        
        if (task == null) {
            return false;
        }
        
        task.removeError ();
        
        return true;
    }

    public static boolean abort (String taskId) {
        
        FileDownloadTask task = getTaskById (taskId);
        
        if (task == null) {
            return false;
        }
        
        // Removed and saved before cancelling, so the solve check no longer finds this task and
        // won't keep it as running.
        _tasks.remove (task);
        saveAll (null);
        
        FileDownloadTask currentDownloadingTask = FileDownloadJob.getDownloadingTask ();
        
        if (currentDownloadingTask != null && currentDownloadingTask.getID ().equals (task.getID ())) {
            FileDownloadJob.abort ();
        }

        FileDownloadJob.deleteFile (task);

        return true;
    }
}
