package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;

/** Job 4: the controls of the call screen and the requests of the remote side. */
public class InCallControlsJobTest extends AppTestCase {

    @Test
    public void photoFlashSpeakerZoomVideoViewsAndHangUp() {
        WelcomeActivity welcome = loggedIn(WelcomeActivity.class);
        waitFor("Twilio", () -> BasicPhone.sInstance.isLogged());
        CameraActivity camera = answerCall(welcome);
        backOffice.conferences.put("session_" + VisioClient.sInstance.getSessionId(), java.util.Arrays.asList("+33698765432"));
        Camera device = openedCamera();

        // Nobody has joined: the photo goes to the capture screen, at most 1280 wide
        camera.findViewById(R.id.photo).performClick();
        shadowOf(device).invokeAutoFocusCallback(true, device);
        Intent[] capture = new Intent[1];
        waitFor("the capture screen", () -> (capture[0] = shadowOf(camera).getNextStartedActivity()) != null);
        assertEquals(CaptureActivity.class.getName(), capture[0].getComponent().getClassName());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        byte[] photo = capture[0].getByteArrayExtra("data");
        BitmapFactory.decodeByteArray(photo, 0, photo.length, bounds);
        assertEquals(1280, bounds.outWidth);
        assertEquals(960, bounds.outHeight);

        // Once a user has joined, a remote photo request goes to the whiteboard
        ShadowVisioClientNative.userJoins("expert@teldetor.test");
        waitFor("the remote slot", () -> VisioClient.sInstance.getVideoCodec().isUsed(0));
        ShadowVisioClientNative.requestPhoto(2);
        waitFor("the auto-focus", () -> shadowOf(device).hasRequestedAutoFocus() && VisioClient.sInstance.isTakingOrSendingPhotos());
        shadowOf(device).invokeAutoFocusCallback(true, device);
        waitFor("the whiteboard image", () -> ShadowVisioClientNative.whiteboardImages.size() == 1);
        waitFor("the end of the upload", () -> ShadowVisioClientNative.uploadsEnded.get() == 1 && !VisioClient.sInstance.isTakingOrSendingPhotos());

        // Flash from the button, then from the remote side
        CheckBox flash = camera.findViewById(R.id.flash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
        ShadowVisioClientNative.requestFlash();
        waitFor("the flash off", () -> Camera.Parameters.FLASH_MODE_OFF.equals(device.getParameters().getFlashMode()));
        assertFalse(flash.isChecked());

        // Remote zoom and reset
        ShadowVisioClientNative.requestZoom(2);
        waitFor("the zoom", () -> device.getParameters().getZoom() == 1);
        ShadowVisioClientNative.requestReset();
        waitFor("the reset", () -> device.getParameters().getZoom() == 0);

        // Speaker, shown once the phone conference is connected
        CheckBox speaker = camera.findViewById(R.id.speaker);
        waitFor("the speaker button", 30000, () -> speaker.getVisibility() == View.VISIBLE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isSpeakerphoneOn());
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());

        // Video views: a tap hides a remote video, a long press puts it full screen
        CroppedView remote = camera.findViewById(R.id.output_view1);
        remote.performClick();
        assertFalse(remote.isVisible());
        waitFor("the unset video", () -> ShadowVisioClientNative.videoRequests.contains("unset 0"));
        remote.performClick();
        waitFor("the video set again", () -> ShadowVisioClientNative.videoRequests.lastIndexOf("set 0 expert@teldetor.test") > ShadowVisioClientNative.videoRequests.indexOf("unset 0"));
        remote.performLongClick();
        assertTrue(remote.isFullscreen());
        CroppedView local = camera.findViewById(R.id.input_view);
        assertFalse(local.isFullscreen());

        // A long press on hang-up ends the call and goes back to the welcome screen
        camera.findViewById(R.id.hangup).performLongClick();
        waitFor("the end of the call", camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertFalse(ShadowVisioClientNative.isInSession());
    }
}
