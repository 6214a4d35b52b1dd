/*
 * Background job that removes stored downloads by identifier. It loads the matching task rows,
 * posts a failed-state event for each, and deletes the task's temporary and final files. It then
 * removes those rows in one DAO call. It depends on OSDDatabaseManager having been initialised;
 * otherwise it only logs.
 */
package com.calmetor.audioplayer;

import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OSDDeleteDownloadRunnable implements Runnable {
    private static final String TAG = OSDDeleteDownloadRunnable.class.getSimpleName();
    /**
     * Passed straight to the IN queries of findTasks.
     */
    private ArrayList<String> ids;

    private OSDDeleteDownloadRunnable() {
    }

    OSDDeleteDownloadRunnable(ArrayList<String> ids) {
        this.ids = ids;
    }

    /**
     * Removes the partial and the finished file where they exist. A failed delete is ignored, so a
     * file can outlive its row.
     */
    private void deleteFilesForTask(OSDDownloadTask task) {
        if (task.getTempOutputFile() != null && task.getTempOutputFile().exists()) {
            task.getTempOutputFile().delete();
        }
        if (task.getOutputFile() != null && task.getOutputFile().exists()) {
            task.getOutputFile().delete();
        }
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Null when init was never called on the manager. In that case no event is posted and
        // nothing is deleted.
        OSDDatabase database = OSDDatabaseManager.getInstance().getDatabase();
        if (database != null) {
            OSDDownloadTask[] tasks;

            tasks = database.dao().findTasks(ids);
            List<String> identifiers = new ArrayList<>();

            // Ids with no stored row are skipped. With ids [a, b] and only a stored, one event is
            // posted for a and only a is deleted.
            if (tasks != null && tasks.length > 0) {
                for (OSDDownloadTask task : tasks) {
                    EventBus.getDefault().post(new OSDDownloadEvent(task.identifier, OSDDownloadTask.STATE_FAILED));
                    identifiers.add(task.identifier);
                    deleteFilesForTask(task);
                }
                // Rows are removed after their files, using only the identifiers actually found.
                database.dao().deleteTasks(identifiers);
            }
        } else {
            Log.d(TAG, "database is null");
        }
    }
}
