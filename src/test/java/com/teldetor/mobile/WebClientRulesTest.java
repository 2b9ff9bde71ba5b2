/*
 * Exercises WebClient's rules directly rather than through screens. It covers how many times a
 * failed command is retried before an error is reported, how upload progress is summed over a
 * whole batch, and how an upload resumes from what the back office already stores. It also covers
 * how a stalled login is resent, how a refused upload is given up so later commands still go, and
 * which location counts as better. A shared handler records copies of the messages sent to the
 * screens. loggedInClient wires the singleton client to that handler and the local back office,
 * then waits for the login notice.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The rules WebClient's jobs rest on: retries, batch progress, upload resume, locations. */
public class WebClientRulesTest extends AppTestCase {
    /**
     * Copies of every message the handler delivers, in order; the tests clear it before the part
     * they check.
     */
    private final List<Message> messages = new ArrayList<>();
    /** Whether the client took batches when it announced the login, which the screen may handle at once. */
    private boolean loggedAtNotice;
    /**
     * Message.obtain(msg) copies each message because the looper recycles the original after
     * dispatch. sendMessageAtTime is overridden so mLogged is sampled at the moment WEB_LOGIN is
     * posted, before any handling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg))) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            if (msg.what == Messages.WEB_LOGIN)
                loggedAtNotice = ReflectionHelpers.getField(WebClient.sInstance, "mLogged");
            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    };

    private WebClient loggedInClient() {
        // The welcome activity is never started here, so its static connectivity manager is set by
        // reflection to the app's one.
        ReflectionHelpers.setStaticField(WelcomeActivity.class, "sConnectivityManager", app.getSystemService(Context.CONNECTIVITY_SERVICE));
        assertTrue(Log.init(app));
        WebClient client = WebClient.sInstance;
        client.setMainActivityHandler(handler);
        client.setCurrentActivityHandler(handler);
        client.setInternalEndpoint(backOffice.endpoint());
        client.setPhoneNumber(PHONE);
        client.setConnected(true);
        client.login();
        // Connection notices are removed once acted on, so the same notice does not call
        // setConnected again on the next poll.
        waitFor("the login", () -> {
            // As the welcome screen does once the back office answers again
            if (messages.removeIf(m -> m.what == Messages.WEB_CHECK_CONNECTION && m.getData().getBoolean("connection")))
                client.setConnected(true);
            return messages.stream().anyMatch(m -> m.what == Messages.WEB_LOGIN);
        });
        return client;
    }

    /**
     * Fills the file with bytes from a seeded Random, so each file's content is fixed by its seed;
     * the bytes are returned for comparison with what the back office stored.
     */
    private static byte[] write(File file, int size, long seed) throws Exception {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return data;
    }

    /**
     * Builds the private inner class WebClient$Command by reflection, passing the outer client
     * first, then the query, null, 1 and null in the constructor's order.
     */
    private Object command(WebClient client, String query) {
        return ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.teldetor.mobile.WebClient$Command"),
                ClassParameter.from(WebClient.class, client), ClassParameter.from(String.class, query),
                ClassParameter.from(String.class, null), ClassParameter.from(int.class, 1), ClassParameter.from(String.class, null));
    }

    private static boolean processError(Object command) {
        // As the assertions read it, true means the command will be tried again.
        return ReflectionHelpers.callInstanceMethod(command, "processError", ClassParameter.from(String.class, "HTTP error 500"));
    }

    @Test
    public void failedCommandsRetrySilentlyFiveTimesThenReportAndStop() {
        // A fresh client rather than the singleton, with mConnected forced on and no login, so
        // only the error counting is exercised.
        WebClient client = new WebClient();
        client.setCurrentActivityHandler(handler);
        ReflectionHelpers.setField(client, "mConnected", true);

        assertFalse("a ping is never retried", processError(command(client, "?cmd=none")));
        Object login = command(client, "?cmd=login");
        // Errors one to five are retried with nothing sent to the screen; the sixth is still
        // retried but posts WEB_ERROR, and the seventh returns false.
        for (int i = 0; i < 5; i++)
            assertTrue(processError(login));
        idle();
        assertTrue("silent before the fifth error", messages.isEmpty());
        assertTrue(processError(login));
        idle();
        assertEquals(1, messages.size());
        assertEquals(Messages.WEB_ERROR, messages.get(0).what);
        assertFalse("given up after the sixth", processError(login));

        ReflectionHelpers.setField(client, "mConnected", false);
        // While disconnected, even a fresh login command reports a retry.
        assertTrue("retried silently while disconnected", processError(command(client, "?cmd=login")));
    }

    @Test
    public void batchProgressCoversTheWholeBatch() throws Exception {
        WebClient client = loggedInClient();
        String batch = "1700000000000";
        File dir = new File(Log.getBatchDirectory(batch));
        write(new File(dir, "a.log"), 3000, 1);
        write(new File(dir, "b.log"), 5000, 2);
        write(new File(dir, "c.log"), 2000, 3);
        // The login's messages are dropped so only the upload's progress is counted.
        messages.clear();

        // The flag captured when WEB_LOGIN was posted shows the client was already logged in by
        // then.
        assertTrue(loggedAtNotice);
        assertTrue(client.uploadBatch(batch));
        // The batch directory disappears once the batch has been sent and mailed, which marks the
        // end of the upload.
        waitFor("the e-mailed batch", () -> !dir.exists());
        List<Integer> progress = new ArrayList<>();
        for (Message m : messages)
            if (m.what == Messages.VISIO_PROGRESS && m.getData().getInt("total") > 0) {
                assertEquals(10000, m.getData().getInt("total"));
                progress.add(m.getData().getInt("progress"));
            }
        // One message per file, rising and cumulative, so the last one equals the 10000 total.
        assertEquals(3, progress.size());
        assertTrue(progress.get(0) < progress.get(1));
        assertEquals(10000, (int) progress.get(2));
        // The mailed message in the outbox must list the files.
        assertTrue(new String(Files.readAllBytes(backOffice.outbox().toPath())).contains("files="));
    }

    @Test
    public void uploadResumesFromTheStoredLengthOrSkipsACompleteFile() throws Exception {
        WebClient client = loggedInClient();
        String batch = "1700000000001";
        File dir = new File(Log.getBatchDirectory(batch));
        byte[] partial = write(new File(dir, "partial.log"), 25000, 4);
        byte[] complete = write(new File(dir, "complete.log"), 4000, 5);
        // The back office already holds the first chunk of one file and the whole other one
        File stored = backOffice.uploaded(PHONE, batch, "partial.log");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), java.util.Arrays.copyOf(partial, 10000));
        Files.write(backOffice.uploaded(PHONE, batch, "complete.log").toPath(), complete);

        assertTrue(client.uploadBatch(batch));
        waitFor("the e-mailed batch", () -> !dir.exists());
        assertArrayEquals(partial, Files.readAllBytes(stored.toPath()));
        List<String> puts = new ArrayList<>();
        for (String r : backOffice.requests)
            if (r.startsWith("PUT "))
                puts.add(r.substring(r.lastIndexOf(' ') + 1));
        // With 10000 of 25000 bytes stored, the rest goes in two ranges, 10000-19999 and
        // 20000-24999. complete.log gets no PUT because its 4000 bytes are already there.
        assertEquals(java.util.Arrays.asList("10000-19999/25000", "20000-24999/25000"), puts);
    }

    @Test
    public void aLoginWhoseAnswerCannotBeReadIsSentOnceMore() throws Exception {
        // The back office is told to stall GET login, so the client cannot read the answer.
        backOffice.stalls.add("GET login");
        loggedInClient();
        // Real time must pass for the resend; idle then runs whatever the main looper has queued.
        Thread.sleep(2500);
        idle();
        // Exactly two logins: the stalled one and one resend.
        assertEquals(2, backOffice.requests.stream().filter(r -> r.contains("cmd=login")).count());
    }

    @Test
    public void aRefusedUploadIsHeadedAgainThenGivenUpSoLaterCommandsGo() throws Exception {
        WebClient client = loggedInClient();
        String batch = "1700000000002";
        File dir = new File(Log.getBatchDirectory(batch));
        write(new File(dir, "refused.log"), 25000, 6);
        backOffice.failures.put("PUT upload", 100);

        assertTrue(client.uploadBatch(batch));
        client.deviceInformation("battery", "80");
        // A 30000 ms wait gives the refused upload room for all its attempts before the device
        // information can get through.
        waitFor("the device information", 30000, () -> "80".equals(backOffice.account(PHONE).device.get("battery")));
        long puts = backOffice.requests.stream().filter(r -> r.startsWith("PUT ")).count();
        // Seven PUTs matches the retry rule above, where six refusals are retried and the seventh
        // ends it; each PUT is paired with a HEAD asking how much is stored.
        assertEquals(7, puts);
        assertEquals(puts, backOffice.requests.stream().filter(r -> r.startsWith("HEAD ")).count());
    }

    /**
     * Only the provider, time and accuracy are set: the three inputs the rules below vary.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void betterLocationRules() {
        WebClient client = new WebClient();
        // Times are in milliseconds; 121_000 is just over two minutes (120_000), tried in both
        // directions.
        long now = 10_000_000;
        Location current = fix("gps", now, 50);
        assertTrue("any fix beats none", client.isBetterLocation(current, null));
        assertTrue("over two minutes newer", client.isBetterLocation(fix("network", now + 121_000, 900), current));
        assertFalse("over two minutes older", client.isBetterLocation(fix("gps", now - 121_000, 1), current));
        // A lower accuracy value means more accurate, so 10 beats 50 even when the fix is one
        // second older.
        assertTrue("more accurate", client.isBetterLocation(fix("network", now - 1000, 10), current));
        assertTrue("newer and as accurate", client.isBetterLocation(fix("network", now + 1000, 50), current));
        // Accuracy 200 against 50 is 150 worse and is still accepted from the same provider, while
        // 300 is 250 worse and refused even from it, so the tolerated loss lies between 150 and
        // 250.
        assertTrue("newer, a little less accurate, same provider", client.isBetterLocation(fix("gps", now + 1000, 200), current));
        assertFalse("newer, a little less accurate, other provider", client.isBetterLocation(fix("network", now + 1000, 200), current));
        assertFalse("newer but far less accurate", client.isBetterLocation(fix("gps", now + 1000, 300), current));
        assertFalse("older and less accurate", client.isBetterLocation(fix("gps", now - 1000, 60), current));
    }
}
