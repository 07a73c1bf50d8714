/*
 * Downloads the files of stored FileDownloadTask entries one at a time over HTTP into a "hrumhrom"
 * folder on external storage, resuming from saved progress. solve picks the first task that is
 * neither complete nor in error and starts a Job on the AsyncTask thread pool. When a Job
 * finishes, onPostExecute records any error, clears the two static fields and calls solve again,
 * so pending tasks run one after another in stored order. _currentTask and _currentDownloadJob are
 * shared between the static entry points and the Job callbacks, and abort uses the latter to
 * cancel the running Job.
 */
package com.obnenor;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Vector;

public class FileDownloadJob {
    
    private static FileDownloadTask _currentTask = null;
    private static Job _currentDownloadJob = null;
    
    public static void solve () {
        
        // executeOnExecutor only exists from Honeycomb on, so on older devices no download is ever
        // started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            return;
        }

        // A chosen task that is still in the list means a Job is already working on it, so no
        // second Job starts; a task removed by FileDownloadTask.abort fails isTask and lets a new
        // choice happen.
        if (_currentTask != null && FileDownloadTask.isTask(_currentTask.getID())) {
            return;
        }
        
        _currentTask = null;
        
        Vector<FileDownloadTask> tasks = FileDownloadTask.loadAll();
        
        FileDownloadTask taskToTest = null;
        // Takes the first task in stored order that still needs work; if none qualifies,
        // _currentTask stays null and nothing starts.
        for (int i = 0; i < tasks.size(); ++i) {
            taskToTest = tasks.get(i);
            if (!taskToTest.isComplete() && !taskToTest.isError()) {
                _currentTask = taskToTest;
                break;
            }
        }
        
        if (_currentTask != null) {
            try {
                // The Job receives the URL as params[0] and the file name relative to the download
                // folder as params[1]; an exception from starting it is swallowed and leaves
                // _currentTask set.
                new Job().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _currentTask.getUrl(), _currentTask.getFile());
            }catch (Exception ex){
            }
        }

        
    }
    
    public static FileDownloadTask getDownloadingTask () {
        return _currentTask;
    }
    
    /**
     * Resolves the file the same way the Job does and refuses any name whose canonical path leaves
     * the folder, such as "../x".
     */
    public static void deleteFile (FileDownloadTask task) {
        
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard, "hrumhrom");
        File outputFile = new File(dir, task.getFile());
        
        if (!_isInsideDir (dir, outputFile)) {
            return;
        }
        
        if (outputFile.exists ()) {
            outputFile.delete ();
        }
    }
    
    /**
     * cancel(true) interrupts the worker thread, and the read loop also checks isCancelled between
     * chunks.
     */
    public static void abort () {
        if (_currentDownloadJob != null) {
            _currentDownloadJob.cancel (true);
            _currentDownloadJob = null;
        }
    }
    
    /**
     * Matches by ID, not by object identity, so a task rebuilt from the same stored data still
     * counts as running.
     */
    public static Boolean isRunning (FileDownloadTask task) {
        return (_currentTask != null && _currentTask.getID().equals(task.getID())) ? true : false;
    }
    
    /**
     * The separator is appended so that a sibling such as "/sdcard/hrumhromX/a" does not pass as
     * inside "/sdcard/hrumhrom"; the folder itself also fails, and any IOException counts as
     * outside.
     */
    private static boolean _isInsideDir (File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Takes URL and relative file name, reports (current, total) byte pairs and returns success;
     * failures are kept in the two error fields for onPostExecute to copy onto the task.
     */
    static class Job extends AsyncTask<String, Long, Boolean>{

        /**
         * An empty _error after the run means success; any other value marks the task as failed.
         */
        private String _error = ""; //Error name
        private String _errorMessage = "";
        
        private boolean _isExternalStorageWritable() {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                return true;
            }
            return false;
        }
        
        /**
         * Runs off the UI thread, makes a probe request to learn the length and then a second
         * request that actually downloads; every failure sets a name and message and returns
         * false.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            if (!_isExternalStorageWritable()) {
                _error = "ExternalStorageError";
                _errorMessage = "ExternalStorage is not writable.";
                return false;
            }

            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard,"hrumhrom");

            // mkdir creates only this one level under the storage root; deeper folders in the file
            // name are made later with mkdirs.
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    _error = "MakeDirectoryError";
                    _errorMessage = "Coudln't create directory.";
                    return false;
                }
            }

            URL url = null;
            try {
                url = new URL(params[0]);
            }catch (Exception ex) {
                _error = "URLError";
                _errorMessage = "During create URL instance.";
                return false;
            }

            HttpURLConnection c = null;

            try {
                c = (HttpURLConnection) url.openConnection();
            } catch (Exception ex) {
                _error = "URLConnectionError";
                _errorMessage = "During open connect to server.";
                return false;
            }

            try {
                c.setRequestMethod ("GET");
            }catch (Exception ex){
                _error = "URLConnectionRequestMethodError";
                _errorMessage = "Couldn't set request method.";
                return false;
            }

            // 10000 ms, so connecting, and waiting for data once connected, give up after 10 seconds.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setInstanceFollowRedirects(true);

            try {
                c.connect ();
            }catch (Exception ex){
                _error = "URLConnectionConnectError";
                _errorMessage = "During connect to server.";
                return false;
            }
            
            int responseCode = 0;

            try {
                responseCode = c.getResponseCode();
            }catch (Exception ex){
                _error = "GetResponseCodeError";
                _errorMessage = "During get response code.";
                return false;
            }

            // 206 is accepted here as well as 200, since a server may answer a plain request with
            // a partial response.
            if(responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                _error = "ResponseCodeError";
                _errorMessage = "Response code is " + responseCode + ".";
                c.disconnect();
                return false;
            }

            // The file name may contain subfolders, which is why the parent path is kept for
            // creation below.
            File outputFile = new File (dir, params[1]);
            File outputPath = outputFile.getParentFile();

            // Checked before the file can be deleted or written, so neither step can touch
            // anything outside the download folder.
            if (!_isInsideDir(dir, outputFile)) {
                _error = "FilePathError";
                _errorMessage = "File path is outside of download directory.";
                return false;
            }

            //A changed remote size restarts the download from zero
            int fileLength = c.getContentLength();
            // Example: a new task has total -1, so a length of 5000 deletes any old file and
            // stores progress 0 of 5000; an unknown length of -1 keeps the saved progress as it
            // is.
            if (fileLength != -1 &&  fileLength != _currentTask.getProgressTotal()) {
                if (outputFile.exists()) {
                    if (!outputFile.delete()) {
                        _error = "DeleteFileError";
                        _errorMessage = "During delete file.";
                        return false;
                    }
                }

                _currentTask.setProgress (0, fileLength);
                FileDownloadTask.saveAll (null);
            }
            
            // The probe connection is closed because the Range header has to be set on a
            // connection that has not yet connected.
            c.disconnect();
            c = null;
            
            //Reopen connection for the actual download
            
            try {
                c = (HttpURLConnection) url.openConnection();
            } catch (Exception ex) {
                _error = "URLConnection2Error";
                _errorMessage = "During open connect to server.";
                return false;
            }

            try {
                c.setRequestMethod("GET");
            } catch (Exception ex) {
                _error = "URLConnectionRequestMethod2Error";
                _errorMessage = "Couldn't set request method.";
                return false;
            }

            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setInstanceFollowRedirects(true);
            
            // A stored current of -1, left by a finish with unknown length, or any other negative
            // value is treated as no bytes yet.
            long startProgress = _currentTask.getProgressCurrent();

            if (startProgress < 0) {
                startProgress = 0;
            }

            if (startProgress > 0) {
                // Example: 1000 bytes saved and length 5000 sends "bytes=1000-5000"; with no known
                // length it sends "bytes=1000-".
                c.setRequestProperty ("Range", "bytes=" + startProgress + "-" + (fileLength != -1 ? String.valueOf(fileLength) : ""));
            }

            try {
                c.connect ();
            } catch (Exception ex) {
                _error = "URLConnectionConnect2Error";
                _errorMessage = "During connect to server.";
                return false;
            }

            try {
                responseCode = c.getResponseCode();
            } catch (Exception ex) {
                _error = "GetResponseCodeError";
                _errorMessage = "During get response code.";
                return false;
            }

            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL ) {
                _error = "ResponseCodeError";
                _errorMessage = "Response code is " + responseCode + ".";
                c.disconnect();
                return false;
            }

            // A server that ignores the Range header answers 200 with the whole file, which is
            // then written from the start.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                startProgress = 0;
            }

            // An existing file is kept so that a resumed download writes into it after the bytes
            // already saved.
            if(!outputFile.exists()) {
                
                if (outputPath != null && !outputPath.exists()) {
                    if (!outputPath.mkdirs()) {
                        _error = "CreateDirectoryError";
                        _errorMessage = "During create directory.";
                        return false;
                    }
                }

                try {
                    outputFile.createNewFile();
                } catch (Exception ex) {
                    _error = "CreateFileError";
                    _errorMessage = "During create file.";
                    return false;
                }
            }

            InputStream is = null;

            try {
                is = c.getInputStream ();
            } catch (Exception ex) {
                _error = "GetInputStreamError";
                _errorMessage = "During get input stream.";
                return false;
            }

            byte[] buffer = new byte[1024 * 4];
            int bufferLength = 0;

            RandomAccessFile fos = null;
            
            try {
                // Mode "rw" does not truncate the file, so bytes before the seek position stay in
                // place.
                fos = new RandomAccessFile(outputFile, "rw");
            } catch (Exception ex) {
                _error = "CreateFileOutputStream";
                _errorMessage = "During create output file stream.";
                return false;
            }

            long total = 0, totalDebugMB = 0;
            if (startProgress > 0) {
                // Moving the channel position moves the RandomAccessFile's own pointer too, so the
                // writes below start at startProgress.
                FileChannel channelOut = null;
                try {
                    channelOut = fos.getChannel();
                } catch (Exception ex) {
                    _error = "CreateFileChannelError";
                    _errorMessage = "During create file channel.";
                    return false;
                }
                
                try {
                    channelOut.position (startProgress);
                } catch (Exception ex) {
                    _error = "ChannelSetPositionError";
                    _errorMessage = "During seek to position.";
                    return false;
                }
            }
            
            try {
                // abort() cancels the job; reading stops at the next chunk.
                while ((bufferLength = is.read(buffer)) != -1 && !isCancelled()) {
                    // A read can return 0 bytes without ending the stream, so such rounds are
                    // skipped.
                    if (bufferLength > 0)
                    {
                        fos.write(buffer, 0, bufferLength);
                        total += bufferLength;
                        totalDebugMB += bufferLength;
                        // Counts bytes since the last report; with 4096-byte chunks the first
                        // report comes after 257 chunks (1052672 bytes), since exactly 1048576 is
                        // not greater.
                        if (totalDebugMB > 1048576 ) {
                            totalDebugMB = 0;
                            // startProgress is added so the task stores an absolute offset in the
                            // file, not just bytes fetched by this run.
                            publishProgress (startProgress + total, (long) fileLength);
                        }
                    }
                }
            }catch (Exception ex){
                try {
                    fos.close();
                }catch (Exception ex1){
                    
                }
                c.disconnect();

                _error = "DownloadAndWriteError";
                _errorMessage = "During download or write.";
                return false;
            }

            // Reporting length as both current and total makes isComplete true; publishProgress is
            // not delivered once the job is cancelled, so an aborted download is not marked
            // complete.
            publishProgress ((long) fileLength, (long) fileLength);
            
            try {
                fos.close();
            }catch (Exception ex){
                _error = "CloseError";
                _errorMessage = "During close file.";
                return false;
            }

            c.disconnect();

            return true;
        }

        @Override
        protected void onPreExecute () {
            super.onPreExecute ();
            
            // Runs on the UI thread before doInBackground, registering this job so abort can
            // cancel it.
            FileDownloadJob._currentDownloadJob = this;
        }
        
        @Override
        protected void onProgressUpdate (Long... values) {
            super.onProgressUpdate (values);
            // Runs on the UI thread; the whole task list is written out on each update, roughly
            // once per MiB.
            FileDownloadJob._currentTask.setProgress (values[0], values[1]);
            FileDownloadTask.saveAll (null);
        }
        
        @Override
        protected void onPostExecute (Boolean result) {
            super.onPostExecute (result);

            // Only failures are recorded; on success the final progress update already holds the
            // finished state.
            if (_error.length () > 0) {
                if (FileDownloadJob._currentTask != null) {
                    FileDownloadJob._currentTask.setError (_error, _errorMessage);
                }
            }
            
            // Both fields are cleared before solve so its running-task check does not stop the
            // next download from starting; a cancelled job gets onCancelled instead and skips
            // this.
            FileDownloadJob._currentTask = null;
            FileDownloadJob._currentDownloadJob = null;
            FileDownloadJob.solve ();
        }
    }
}
