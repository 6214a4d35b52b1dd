package com.calmetor.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OSDDatabaseTest {
    @Test
    public void storesADownloadTaskAndFindsItById() throws Exception {
        final OSDDatabase database = OSDDatabaseManager.getInstance()
                .init(RuntimeEnvironment.getApplication()).getDatabase();
        assertTrue(database instanceof OSDDatabase_Impl);

        final AtomicReference<OSDDownloadTask[]> found = new AtomicReference<>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                database.dao().insertTasks(new OSDDownloadTask("a1", "http://localhost/show.mp3", null, new File("files")));
                found.set(database.dao().findTasks(Collections.singletonList("a1")));
            }
        });
        worker.start();
        worker.join();

        assertEquals(1, found.get().length);
        assertEquals("http://localhost/show.mp3", found.get()[0].remoteUrl);
        assertEquals(OSDDownloadTask.STATE_PENDING, found.get()[0].state);
        assertTrue(found.get()[0].destination.endsWith("qub_files/a1.mp3"));
    }
}
