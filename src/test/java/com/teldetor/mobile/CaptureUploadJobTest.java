/*
 * Takes two photos during a call, sharing one comment between them, and sends the batch. It checks
 * that the batch is stored offline, that the call ends, that the files are uploaded byte for byte
 * and mailed, and that the batch is then deleted. Screen results are passed back by hand with
 * receiveResult.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Job 5: photos and comments go into a batch, uploaded once the call ends. */
public class CaptureUploadJobTest extends AppTestCase {

    /**
     * Clicks the photo button and reports a successful autofocus on the opened camera. It then
     * returns the intent of the capture screen that follows.
     */
    private Intent takePhoto(CameraActivity camera) {
        Camera device = openedCamera();
        camera.findViewById(R.id.photo).performClick();
        shadowOf(device).invokeAutoFocusCallback(true, device);
        Intent[] capture = new Intent[1];
        waitFor("the capture screen", () -> (capture[0] = shadowOf(camera).getNextStartedActivity()) != null);
        return capture[0];
    }

    @Test
    public void batchIsStoredThenUploadedAndMailed() throws Exception {
        VisioActivity welcome = loggedIn();
        CameraActivity camera = answerCall(welcome);

        Intent first = takePhoto(camera);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, first).setup().get();
        ((EditText) capture.findViewById(R.id.comments)).setText("Valve 3 leaks");
        capture.findViewById(R.id.take_another_photo).performClick();
        assertEquals(CaptureActivity.RESULT_TAKE_ANOTHER_PHOTO, shadowOf(capture).getResultCode());
        // Hands the capture result back to the camera screen, which returns to the preview. The
        // wait ends once no photo is being taken or sent.
        shadowOf(camera).receiveResult(first, CaptureActivity.RESULT_TAKE_ANOTHER_PHOTO, null);
        waitFor("the preview", () -> !VisioClient.sInstance.isTakingOrSendingPhotos());

        Intent second = takePhoto(camera);
        capture = Robolectric.buildActivity(CaptureActivity.class, second).setup().get();
        // The comment typed on the first capture screen carries over to the second.
        assertEquals("Valve 3 leaks", ((EditText) capture.findViewById(R.id.comments)).getText().toString());
        capture.findViewById(R.id.send_batch).performClick();

        // Send stores the batch as one directory under Log.offlineDirectory before anything is
        // uploaded.
        List<String> batches = Log.listBatches();
        assertEquals(1, batches.size());
        String batch = batches.get(0);
        File directory = new File(Log.offlineDirectory, batch);
        List<String> files = Arrays.asList(directory.list(new Utils.ImageAndLogsFilter()));
        // The stored batch holds three files, comments.txt among them.
        assertEquals(3, files.size());
        assertTrue(files.contains("comments.txt"));
        // Contents are read now because the directory is deleted after the upload.
        byte[][] contents = new byte[files.size()][];
        for (int i = 0; i < files.size(); i++)
            contents[i] = Files.readAllBytes(new File(directory, files.get(i)).toPath());

        // Send ends the call and the welcome screen uploads the batch
        shadowOf(camera).receiveResult(second, CaptureActivity.RESULT_SEND_BATCH, null);
        waitFor("the end of the call", camera::isFinishing);
        // The camera screen's result reaches the welcome screen, which starts the upload.
        shadowOf(welcome).receiveResult(cameraIntent, Activity.RESULT_OK, null);

        // Allows up to 30 seconds for the back office to write its outbox.
        waitFor("the mailed batch", 30000, () -> backOffice.outbox().length() > 0);
        String outbox = new String(Files.readAllBytes(backOffice.outbox().toPath()));
        assertTrue(outbox, outbox.startsWith("batch=" + batch + " user=" + LOGIN));
        for (int i = 0; i < files.size(); i++)
            assertTrue(files.get(i), Arrays.equals(contents[i], Files.readAllBytes(backOffice.uploaded(PHONE, batch, files.get(i)).toPath())));
        // HEAD requests read their status through AndroidHttp, which AppTestCase installs.
        assertTrue(backOffice.requests.stream().anyMatch(r -> r.startsWith("HEAD ") && r.contains("cmd=upload")));
        // The upload shows a progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The batch directory is removed once the upload is done.
        waitFor("the deleted batch", () -> !directory.exists());
    }
}
