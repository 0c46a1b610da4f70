/*
 * Checks that WorkerThread.isIdle, called from another thread while a posted task is still
 * running, returns true at the latest when that task ends. The worker is started and polled until
 * its handler is ready. A posted task then starts the asking thread and sleeps for 300 ms. The
 * test waits for the asker to start, joins it for up to 5 seconds, and expects it to have finished
 * with a true result.
 */
package com.ralreria.libs.facedetector;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerThreadTest {

    /** The task ends while another thread is asking whether the worker is idle. */
    @Test
    public void idleCheckDuringATaskEndsWithIt() throws Exception {
        final WorkerThread worker = new WorkerThread();
        worker.setDaemon(true);
        worker.start();
        while (!worker.isHandlerReady()) Thread.sleep(10);
        // A one-element array lets the anonymous Runnable hand its result back to the test thread.
        final boolean[] idle = {false};
        final Thread asker = new Thread(new Runnable() {
            public void run() { idle[0] = worker.isIdle(); }
        });
        asker.setDaemon(true);
        worker.post(new Runnable() {
            public void run() {
                asker.start();
                try { Thread.sleep(300); } catch (InterruptedException e) {}
            }
        });
        while (asker.getState() == Thread.State.NEW) Thread.sleep(10);
        asker.join(5000);
        assertFalse(asker.isAlive());
        assertTrue(idle[0]);
        worker.quit();
    }
}
