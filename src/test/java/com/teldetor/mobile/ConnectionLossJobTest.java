/*
 * Stops the back office and drops the video server, then checks the error message and the
 * disconnected state. It then starts a new back office on the same port and waits for the app to
 * log in again by itself.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;

import backoffice.BackOffice;

/** Job 16: the video server is lost, then the log-in runs again once the back office answers. */
public class ConnectionLossJobTest extends AppTestCase {

    @Test
    public void lostServerShowsErrorAndLogsInAgain() throws Exception {
        VisioActivity welcome = loggedIn();
        waitFor("Twilio", () -> BasicPhone.sInstance.isLogged());
        // The port is kept so the new back office listens where the app already points.
        int port = backOffice.port();
        backOffice.stop();

        ShadowVisioClientNative.loseServer();
        waitFor("the error", () -> text(welcome, R.id.message).startsWith("No connection to the server"));
        assertEquals(VisioClient.STATUS_DISCONNECTED, VisioClient.sInstance.getStatus());
        assertEquals(null, ShadowVisioClientNative.connectedLogin());

        backOffice = new BackOffice(port, new File("stubs/backoffice/accounts.txt"), temp.newFolder("again"));
        waitFor("the log-in", 30000, () -> text(welcome, R.id.message).contains("is ready"));
        // requests counts only the new back office, so exactly one log-in reached it.
        assertEquals(1, backOffice.requests.stream().filter(r -> r.contains("cmd=login&user=" + AppTestCase.PHONE)).count());
        assertEquals(LOGIN, ShadowVisioClientNative.connectedLogin());
    }
}
