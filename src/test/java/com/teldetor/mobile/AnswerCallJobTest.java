/*
 * Follows an answered call from the session to the conference. Camera frames reach the native
 * engine, a joining user takes remote slot 0, and the session's conference is joined once the call
 * service is logged in.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;

/** Job 3: answering a video call. */
public class AnswerCallJobTest extends AppTestCase {

    @Test
    public void answeredCallJoinsSessionSendsFramesAndJoinsConference() {
        VisioActivity welcome = loggedIn();
        waitFor("Twilio", () -> BasicPhone.sInstance.isLogged());
        answerCall(welcome);

        waitFor("the whiteboard", ShadowVisioClientNative::usesWhiteboard);
        int sessionId = VisioClient.sInstance.getSessionId();
        // Registers the conference session_<id>, with the caller's number, in the back office's
        // conferences map before the conference is joined.
        backOffice.conferences.put("session_" + sessionId, java.util.Arrays.asList("+33698765432"));

        // Frames from the camera go to the engine
        Camera device = openedCamera();
        waitFor("frames on the native side", () -> {
            // 640 × 480 × 3/2 = 460800 bytes, the size of one 4:2:0 preview frame. It is fed again
            // on each poll until the engine counts a frame.
            shadowOf(device).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            return ShadowVisioClientNative.sentFrames.get() > 0;
        });

        // A user joins: a remote slot fills
        ShadowVisioClientNative.userJoins("expert@teldetor.test");
        // The joining user's video takes position 0 and is requested from the engine by login.
        waitFor("the remote slot", () -> VisioClient.sInstance.getVideoCodec().isUsed(0));
        assertEquals("expert@teldetor.test", VisioClient.sInstance.getVideoCodec().getLoginForPos(0));
        assertTrue(ShadowVisioClientNative.videoRequests.contains("set 0 expert@teldetor.test"));

        // With Twilio logged in, the conference of the session is joined
        waitFor("the conference", 30000, () -> BasicPhone.sInstance.isConnected());
        // The back office must have received a request naming the session's conference.
        assertTrue(backOffice.requests.stream().anyMatch(r -> r.contains("conferenceName=session_" + sessionId)));
    }
}
