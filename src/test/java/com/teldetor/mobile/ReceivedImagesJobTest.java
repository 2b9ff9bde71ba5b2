/*
 * Checks images pushed by the video server during a call. Each image is saved as a JPEG in the
 * photos directory, and the gallery button appears once one has arrived. The photos dialog lists
 * the images newest first as thumbnails and shows the tapped one at full size. The empty dialog is
 * checked before any image is sent, so the later count of two covers only this test's images.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Job 6: images received from the video server, shown in the photos dialog. */
public class ReceivedImagesJobTest extends AppTestCase {

    @Test
    public void receivedImagesAreSavedListedAndShown() {
        VisioActivity welcome = loggedIn();
        CameraActivity camera = answerCall(welcome);
        assertEquals(View.GONE, camera.findViewById(R.id.gallery).getVisibility());
        // A dialog built directly before any image arrives must list nothing.
        PhotosDialog none = new PhotosDialog(camera);
        none.show();
        assertEquals(0, ((ListView) none.findViewById(R.id.thumbnails)).getAdapter().getCount());
        none.dismiss();

        // The native client shadow feeds the app a JPEG as if received; the two images are 320x240
        // and 200x100, with different widths, so the one shown can be identified.
        ShadowVisioClientNative.sendImage(ShadowPhotoCamera.jpeg(320, 240));
        waitFor("the gallery button", () -> camera.findViewById(R.id.gallery).getVisibility() == View.VISIBLE);
        ShadowVisioClientNative.sendImage(ShadowPhotoCamera.jpeg(200, 100));
        // Two files means both images were written; the check on the first name tests the .jpg
        // saving format.
        waitFor("the second image", () -> new File(Log.photosDirectory).list().length == 2);
        assertTrue(new File(Log.photosDirectory).list()[0].endsWith(".jpg"));

        camera.findViewById(R.id.gallery).performClick();
        PhotosDialog dialog = (PhotosDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView thumbnails = dialog.findViewById(R.id.thumbnails);
        assertEquals(2, thumbnails.getAdapter().getCount());
        // populateItems makes the Robolectric ListView create its rows, which getChildCount and
        // getChildAt need.
        shadowOf(thumbnails).populateItems();
        // The second image's notice may reach the open dialog, which then lists the photos again
        waitFor("the thumbnail", () -> thumbnails.getChildCount() == 2
                && ((ImageView) thumbnails.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
        // The second row is kept before any tap, because a relisting may replace the child views.
        ImageView row = (ImageView) thumbnails.getChildAt(1);

        // Newest first: the tapped first row is the 200x100 image
        thumbnails.performItemClick(thumbnails.getChildAt(0), 0, 0);
        ImageView photo = dialog.findViewById(R.id.main_photo);
        assertEquals(200, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        // Tapping position 1 must swap the main photo to the older 320-wide image.
        thumbnails.performItemClick(row, 1, 1);
        assertEquals(320, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // The cross closes the dialog at once, with no idle needed.
        dialog.findViewById(R.id.cross).performClick();
        assertFalse(dialog.isShowing());
    }
}
