/*
 * Downloads one task's remote file into its temporary output file on a background thread, writes
 * each state change to the task's database row, and moves the finished file to its final output
 * path. The constructor registers the instance on the default EventBus, and run() unregisters it
 * whether it returns early or finishes, so each instance serves one run. Events put a requested
 * state in a volatile field, and checkForInterruption polls it during the download and turns it
 * into an OSDException whose state is stored on the task. A resume sends a Range request starting
 * at the temporary file's length, guarded by If-Range with the stored Last-Modified value.
 */
package com.calmetor.audioplayer;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OSDDownloadRunnable implements Runnable {
    private static final String TAG = "OSDDownloadRunnable";

    /**
     * Used both as the size of each read chunk and as the output stream's buffer size.
     */
    private static final int BUFFER_SIZE = 1024;

    private OSDDownloadTask downloadTask;

    /**
     * The field is volatile because the event handler can write it on another thread while run()
     * reads it. Nothing resets it, so once it is set, every later check throws.
     */
    private volatile String requestedState = null;

    @Subscribe
    public void onDownloadEvent(OSDDownloadEvent event) {
        // The event applies when its ID matches this task, or when the event's ID is the literal
        // OSD_MATCH_ALL_ID. The requested state only takes effect at the next
        // checkForInterruption call.
        if (event.getId().equals(downloadTask.identifier) || "OSD_MATCH_ALL_ID".equals(event.getId())) {
            // we'll handle state from here
            this.requestedState = event.getState();
        }
    }

    @SuppressWarnings("unused")
    private OSDDownloadRunnable() {
    }

    OSDDownloadRunnable(OSDDownloadTask downloadTask) {
        this.downloadTask = downloadTask;

        // This registration is undone when run() ends.
        EventBus.getDefault().register(this);
    }

    /**
     * With no database this only logs, so the download goes on but its progress is not saved.
     */
    private void insertTask() {
        OSDDatabase db = OSDDatabaseManager.getInstance().getDatabase();
        if (db != null) {
            db.dao().insertTasks(this.downloadTask);
        } else {
            Log.d(TAG, "database is null");
        }
    }

    private void updateTask() {
        OSDDatabase db = OSDDatabaseManager.getInstance().getDatabase();
        if (db != null) {
            db.dao().updateTasks(this.downloadTask);
        } else {
            Log.d(TAG, "database is null");
        }
    }

    /**
     * Looks up the stored rows for this identifier and returns true if any of them is
     * STATE_IN_PROGRESS. It returns false when there is no database or no matching row.
     */
    private boolean isAlreadyInProgress(){
        OSDDatabase db = OSDDatabaseManager.getInstance().getDatabase();
        if (db != null) {
            List<String> searchTasks = new ArrayList<>();
            searchTasks.add(downloadTask.identifier);
            OSDDownloadTask[] tasks = db.dao().findTasks(searchTasks);

            if(tasks != null && tasks.length > 0) {
                for (int i = 0; i < tasks.length; i++) {
                    if (OSDDownloadTask.STATE_IN_PROGRESS.equals(tasks[i].state)) {
                        return true;
                    }
                }
            }
        } else {
            Log.d(TAG, "database is null");
        }
        return false;
    }

    /**
     * Thread.interrupted() also clears the interrupt flag. An interrupt is checked before the
     * requested state, so it wins and the task ends as STATE_SYSTEM_PAUSED.
     */
    private void checkForInterruption() throws InterruptedException, OSDException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        if (this.requestedState != null) {
            // we'll handle state from here
            throw new OSDException(this.requestedState);
        }
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        // A stored row for this identifier already in STATE_IN_PROGRESS means another run owns
        // the download, so this one leaves the row to it.
        if (isAlreadyInProgress()) {
            EventBus.getDefault().unregister(this);
            return;
        }

        try {
            Log.d(TAG, "starting: " + downloadTask.identifier);

            // A timestamp kept from an earlier run stays as it is, so a resumed task keeps its
            // original start time.
            this.downloadTask.state = OSDDownloadTask.STATE_IN_PROGRESS;
            if (this.downloadTask.timestamp == null) {
                this.downloadTask.timestamp = System.currentTimeMillis();
            }

            insertTask();

            checkForInterruption();

            // A malformed remoteUrl ends the task as STATE_FAILED with reason "malformed-url".
            URL url = new URL(downloadTask.remoteUrl);
            boolean isContinuing = false;

            checkForInterruption();

            connection = (HttpURLConnection) url.openConnection();
            // A resume needs bytes from an earlier run, a server that answered Accept-Ranges:
            // bytes, and a temporary file that still exists.
            if (this.downloadTask.bytesDownloaded != 0 && "bytes".equals(this.downloadTask.acceptRanges)
                    && this.downloadTask.getTempOutputFile() != null
                    && this.downloadTask.getTempOutputFile().exists()) {
                isContinuing = true;
            }

            if (isContinuing) {
                // just in case we may have an inconsistent size: the range starts where the file ends
                this.downloadTask.bytesDownloaded = this.downloadTask.getTempOutputFile().length();

                // For example, a 1048576-byte temporary file gives "bytes=1048576-". With
                // If-Range, the server sends the rest only if the file is unchanged and otherwise
                // sends the whole file.
                connection.setRequestProperty("Range", "bytes=" + this.downloadTask.bytesDownloaded + "-");
                connection.setRequestProperty("If-Range", this.downloadTask.lastModified);

                updateTask();
            }

            checkForInterruption();

            connection.connect();

            // This is -1 when the length is unknown, and on a 206 response it is the length of the
            // remaining part only.
            int contentLength = connection.getContentLength();

            int responseCode = connection.getResponseCode();

            String serverLastModified = connection.getHeaderField("Last-Modified");
            String serverAcceptRanges = connection.getHeaderField("Accept-Ranges");
            String serverContentType = connection.getContentType();
            connection.getHeaderField("Content-MD5");

            // These headers are stored so that the next resume can send If-Range and judge whether
            // range requests are possible.
            this.downloadTask.lastModified = serverLastModified;
            this.downloadTask.acceptRanges = serverAcceptRanges;
            this.downloadTask.contentType = serverContentType; // mp3, aac, etc.

            updateTask();

            Log.d(TAG, "starting: " + downloadTask.identifier + " res:" + responseCode + " len:" + contentLength);

            // A response outside 2xx throws STATE_FAILED, and the finally block then deletes both
            // files.
            if(responseCode >= 200 && responseCode <= 299) {
                // 200-299 is OK state, 300-399 is redirection state
                // 200 = Fresh data from entire file
                // 206 = Partial / Resume
                if (isContinuing && responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    isContinuing = true;
                }else{
                    isContinuing = false;
                }
            }else{
                throw new OSDException(OSDDownloadTask.STATE_FAILED);
            }

            checkForInterruption();

            input = new BufferedInputStream(connection.getInputStream());

            if (isContinuing) {
                output = new BufferedOutputStream(new FileOutputStream(
                        this.downloadTask.getTempOutputFile(), true), BUFFER_SIZE);
            }else{
                // This opens the file without append, which truncates it. bytesTotal is set only
                // here, so a resume keeps the total from the earlier run.
                output = new BufferedOutputStream(new FileOutputStream(
                        this.downloadTask.getTempOutputFile()), BUFFER_SIZE);

                this.downloadTask.bytesDownloaded = 0;
                this.downloadTask.bytesTotal = contentLength;

                updateTask();
            }

            byte data[] = new byte[BUFFER_SIZE];
            int total = 0;
            int count = 0;
            // Holds the value of total at the last database save.
            int lastBytesDownloaded = 0;
            // persist progress every 5 MB or every quarter of the file, whichever is smaller
            final int saveThreshold = Math.min(
                    5000000,
                    contentLength / 4
            );

            // For example, contentLength 8000000 gives min(5000000, 2000000), so progress is saved
            // after each 2 MB. With an unknown length of -1, the threshold is 0 and every read of
            // one or more bytes is saved.
            while ((count = input.read(data, 0, BUFFER_SIZE)) >= 0) {
                // total counts only this response's bytes, while bytesDownloaded also includes the
                // bytes kept from a resume. That is why the check total == contentLength catches
                // the last chunk of a partial response too.
                total += count;
                output.write(data, 0, count);
                this.downloadTask.bytesDownloaded += count;
                if (total - lastBytesDownloaded > saveThreshold || total == contentLength) {
                    lastBytesDownloaded = total;
                    updateTask();
                }

                // A pending event or interrupt stops the download after the current chunk.
                checkForInterruption();
            }

            // Reached only when read returns -1. The file is whole on disk before it moves, and a
            // failed close pauses the task as an I/O error does. A failed rename marks the task
            // failed, and the finally block then deletes both files.
            output.close();
            if (!this.downloadTask.getTempOutputFile().renameTo(this.downloadTask.getOutputFile()) ) {
                this.downloadTask.reason = "check-move-failed";
                this.downloadTask.state = OSDDownloadTask.STATE_FAILED;
                updateTask();
            } else {
                // only mark this as completed if the move was successfull
                this.downloadTask.state = OSDDownloadTask.STATE_COMPLETED;
                updateTask();
            }
        } catch (OSDException e) {
            // The state comes from the requested event state or is STATE_FAILED, and the reason is
            // cleared.
            e.printStackTrace();

            this.downloadTask.reason = null;
            this.downloadTask.state = e.getState();
            updateTask();

        } catch (MalformedURLException e) {
            e.printStackTrace();
            this.downloadTask.reason = "malformed-url";
            this.downloadTask.state = OSDDownloadTask.STATE_FAILED;
            updateTask();

        } catch (IOException e) {
            // Network and file errors pause the task and keep the temporary file, so
            // bytesDownloaded and the stored headers can let a later run resume.
            this.downloadTask.reason = "io-exception";
            this.downloadTask.state = OSDDownloadTask.STATE_NETWORK_PAUSED;
            updateTask();

        } catch (InterruptedException e) {
            e.printStackTrace();

            this.downloadTask.reason = "interrupted";
            this.downloadTask.state = OSDDownloadTask.STATE_SYSTEM_PAUSED;
            updateTask();

        } catch (Exception e) {
            // Any other Exception fails the task, and the finally block then deletes its files.
            e.printStackTrace();

            this.downloadTask.reason = "unknown-failure";
            this.downloadTask.state = OSDDownloadTask.STATE_FAILED;

            updateTask();
        } finally {
            // Unregistering here means no more events reach this instance, even if the run threw.
            EventBus.getDefault().unregister(this);

            // failed down should remove the files from filesystem
            if(this.downloadTask.state.equals(OSDDownloadTask.STATE_FAILED)){
                if(this.downloadTask.getTempOutputFile() != null
                        && this.downloadTask.getTempOutputFile().exists()){
                    this.downloadTask.getTempOutputFile().delete();
                }

                if(this.downloadTask.getOutputFile() != null
                        && this.downloadTask.getOutputFile().exists()){
                    this.downloadTask.getOutputFile().delete();
                }

            }else if(this.downloadTask.state.equals(OSDDownloadTask.STATE_IN_PROGRESS)){
                // A state still STATE_IN_PROGRESS here, such as after an Error that no catch
                // handles or a requested in-progress state, becomes a pause. Otherwise a later
                // run's isAlreadyInProgress check would skip this task.
                this.downloadTask.state = OSDDownloadTask.STATE_SYSTEM_PAUSED;
            }

            updateTask();

            // Streams not yet closed are flushed and closed only after the final database write.
            try {
                // After a normal finish, output was already closed above. Any exception from
                // flushing or closing is only printed.
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Disconnecting releases the connection on every path that opened one.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
