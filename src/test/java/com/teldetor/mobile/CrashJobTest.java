/*
 * Drives VisioApplication's uncaught-exception path twice. Logged in and connected, the crash is
 * logged, a .log file reaches the back office outbox, and only then is the previous handler
 * called. With no connection, the previous handler is called at once on the crashing thread.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;

/** Job 15: an uncaught exception is logged, then the log is sent or the app ends. */
public class CrashJobTest extends AppTestCase {

    @Test
    public void crashLogIsUploadedWhenConnectedElseAppEnds() throws Exception {
        VisioApplication application = (VisioApplication) app;
        // A one-slot array lets the lambda handler record the thread it is called with.
        Thread[] ended = new Thread[1];
        // The platform's handler, which ends the process
        ReflectionHelpers.setField(application, "mOldHandler", (Thread.UncaughtExceptionHandler) (t, e) -> ended[0] = t);
        loggedIn();

        application.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // The upload counts as done once the outbox file is non-empty; 30000 is the limit passed
        // to waitFor.
        waitFor("the crash log", 30000, () -> backOffice.outbox().length() > 0);
        String outbox = new String(Files.readAllBytes(backOffice.outbox().toPath()));
        assertTrue(outbox, outbox.contains(".log"));
        assertTrue(Log.getLastLogContent().contains("Exception: java.lang.IllegalStateException: boom"));
        // The previous handler runs only after the upload.
        waitFor("the end after the upload", () -> ended[0] != null);

        // Not connected: the app ends at once
        ended[0] = null;
        // The flag from the first crash is cleared so that the second crash is handled afresh.
        Log.criticalErrorReceived = false;
        WebClient.sInstance.setConnected(false);
        application.uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
        // Without a connection, the previous handler runs synchronously, before uncaughtException
        // returns.
        assertSame(Thread.currentThread(), ended[0]);
        assertEquals(Thread.currentThread(), Log.criticalErrorThread);
    }
}
