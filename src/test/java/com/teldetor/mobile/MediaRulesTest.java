/*
 * Tests the rules beneath the call screens without a logged-in app: format mappings between
 * camera, video and encoder, size and frame-rate lists, video slot bookkeeping, flash modes, photo
 * resizing, engine messages, video view layout and thumbnail scaling. Each test builds its own
 * objects under Robolectric. The handler on the main looper collects copies of what VisioClient
 * posts, so a reader must idle the looper before looking at the list.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the call jobs rest on: camera formats and sizes, video slots, flash, photos, layout. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    /**
     * Filled by the handler below; JUnit makes a new instance for each test, so the list starts
     * empty.
     */
    private final List<Message> messages = new ArrayList<>();
    /**
     * Message.obtain copies each message because the looper recycles the original after dispatch;
     * add returns true, which marks the message as handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));

    /**
     * Takes width then height in pairs; an odd count would index past the end. Camera.Size is an
     * inner class, so a Camera instance is needed to build it.
     */
    private static List<Camera.Size> sizes(Camera camera, int... wh) {
        List<Camera.Size> sizes = new ArrayList<>();
        for (int i = 0; i < wh.length; i += 2)
            sizes.add(camera.new Size(wh[i], wh[i + 1]));
        return sizes;
    }

    @Test
    public void cameraFormatConversions() {
        // Only formats the video side knows are mapped; JPEG gives FORMAT_NONE.
        assertEquals(CameraParameters.FORMAT_NV21, CameraParameters.convertCameraToVideoFormat(ImageFormat.NV21));
        assertEquals(CameraParameters.FORMAT_YV12, CameraParameters.convertCameraToVideoFormat(ImageFormat.YV12));
        assertEquals(CameraParameters.FORMAT_NONE, CameraParameters.convertCameraToVideoFormat(ImageFormat.JPEG));
        // 19 and 21 are the YUV420 planar and semi-planar values of MediaCodecInfo. YV12 maps to
        // planar and NV21 to semi-planar, while YUY2 gets 0, meaning no encoder format.
        assertEquals(19, CameraParameters.convertCameraToEncoderFormat(ImageFormat.YV12));
        assertEquals(21, CameraParameters.convertCameraToEncoderFormat(ImageFormat.NV21));
        assertEquals(0, CameraParameters.convertCameraToEncoderFormat(ImageFormat.YUY2));
        // For each of these formats, a round trip from camera to video and back must return the
        // same value.
        for (int format : new int[] {ImageFormat.NV16, ImageFormat.NV21, ImageFormat.RGB_565, ImageFormat.YUY2, ImageFormat.YV12})
            assertEquals(format, CameraParameters.convertVideoToCameraFormat(CameraParameters.convertCameraToVideoFormat(format)));
        int semiPlanar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        assertEquals(CameraParameters.FORMAT_NV21, CameraParameters.convertEncoderToVideoFormat(semiPlanar));
        // An encoder value with no camera counterpart reads as NV12 on the video side and as 0 on
        // the camera side.
        assertEquals(CameraParameters.FORMAT_NV12, CameraParameters.convertEncoderToVideoFormat(0x7F000001));
        assertEquals(0, CameraParameters.convertEncoderToCameraFormat(0x7F000001));
        assertEquals(semiPlanar, CameraParameters.convertVideoToEncoderFormat(CameraParameters.FORMAT_NV21));

        CameraParameters parameters = new CameraParameters();
        // JPEG is dropped and the rest come back reordered, YV12 first; a list with no video
        // format at all returns false.
        assertTrue(parameters.setSupportedVideoCameraFormats(Arrays.asList(ImageFormat.NV21, ImageFormat.JPEG, ImageFormat.YV12, ImageFormat.NV16)));
        assertEquals(Arrays.asList(ImageFormat.YV12, ImageFormat.NV21, ImageFormat.NV16), parameters.getSupportedVideoFormats());
        assertFalse(parameters.setSupportedVideoCameraFormats(Arrays.asList(ImageFormat.JPEG)));
        parameters.setCameraFormat(CameraParameters.FORMAT_NV21);
        // NV21 carries 12 bits per pixel (full luma plus quarter-size chroma pairs), and YUY2
        // carries 16.
        assertEquals(12, parameters.getCameraFormatBitsPerPixel());
        parameters.setCameraFormat(CameraParameters.FORMAT_YUY2);
        assertEquals(16, parameters.getCameraFormatBitsPerPixel());
    }

    @Test
    public void videoPictureSizeAndFpsChoices() throws Exception {
        // The camera is needed only to build its inner Size objects, and it is released before
        // serialising.
        Camera camera = Camera.open(0);
        CameraParameters parameters = new CameraParameters();
        parameters.setSupportedVideoSizes(sizes(camera, 176, 144, 320, 240, 640, 480, 1280, 960));
        // Four input sizes give eight entries, repeats included, in exactly this order.
        assertEquals("[640x480, 320x240, 1280x960, 640x480, 1280x960, 320x240, 320x240, 176x144]", parameters.getSupportedVideoSizes().toString());

        parameters.setSupportedPictureSizes(sizes(camera, 800, 600, 2592, 1944, 1600, 1200, 2048, 1536));
        // From the first list only 2048x1536 and 2592x1944 remain; from the second only 1024x768
        // remains.
        assertEquals("[2048x1536, 2592x1944]", parameters.getSupportedPictureSizes().toString());
        parameters.setSupportedPictureSizes(sizes(camera, 800, 600, 1024, 768, 1280, 720));
        assertEquals("[1024x768]", parameters.getSupportedPictureSizes().toString());

        // Array bounds are in thousandths of a frame per second, so {5000, 15000} prints as 5-15;
        // the single-int constructor gives a fixed 15-15 range.
        List<CameraParameters.FpsRange> ranges = Arrays.asList(new CameraParameters.FpsRange(new int[] {5000, 15000}),
                new CameraParameters.FpsRange(15), new CameraParameters.FpsRange(new int[] {10000, 30000}),
                new CameraParameters.FpsRange(new int[] {15000, 30000}), new CameraParameters.FpsRange(new int[] {7000, 8000}));
        parameters.setSupportedVideoFpsRanges(ranges);
        // The expected order puts 15-30 first and 7-8 last.
        assertEquals("[15-30, 15-15, 10-30, 5-15, 7-8]", parameters.getSupportedVideoFpsRanges().toString());
        camera.release();

        // A temporary file, deleted at JVM exit, carries the parameters through Utils'
        // serialisation, and the picture size list must survive it.
        File saved = File.createTempFile("parameters", ".bin");
        saved.deleteOnExit();
        Utils.serializeObject(parameters, saved.getPath());
        assertEquals("[1024x768]", ((CameraParameters) Utils.deserializeObject(saved.getPath())).getSupportedPictureSizes().toString());
    }

    @Test
    public void videoSlotBookkeeping() {
        VideoCodec codec = new VideoCodec();
        // Only slots 0 and 1 exist.
        codec.setMaxVideos(2);
        assertEquals(0, codec.getFirstUnusedPos());
        assertTrue(codec.setLogin(0, "a@t.test"));
        assertTrue(codec.setUsed(0, true));
        assertEquals(1, codec.getFirstUnusedPos());
        // Slot 3 is past the maximum of 2: setUsed still returns true, yet isUsed stays false.
        // Slot 4 and a login at -1 are refused.
        assertTrue(codec.setUsed(3, true));
        assertFalse("slots past the maximum stay unused", codec.isUsed(3));
        assertFalse(codec.setUsed(4, true));
        assertFalse(codec.setLogin(-1, "x"));
        codec.setLogin(1, "b@t.test");
        codec.setUsed(1, true);
        // With both slots used there is no free slot, hence -1.
        assertEquals(-1, codec.getFirstUnusedPos());
        assertEquals(2, codec.getUsedVideoCount());
        assertEquals(1, codec.getPosForLogin("b@t.test"));
        // A null login matches no slot.
        assertEquals(-1, codec.getPosForLogin(null));
        // Freeing slot 0 keeps its login, so slot 1 becomes the first used slot while slot 0 still
        // maps to its login.
        codec.setUsed(0, false);
        assertEquals(1, codec.getFirstUsedPos());
        assertEquals("a@t.test", codec.getLoginForPos(0));
    }

    @Test
    public void flashModesMapToTheCameraModes() {
        VisioClient client = new VisioClient();
        // openCamera and initFlash must both succeed before flash modes can be set.
        assertTrue(client.openCamera());
        assertTrue(client.initFlash());
        // Video flash alone gives torch and photo flash on top gives on. Dropping photo flash
        // while video flash stays gives auto, and both off gives off.
        client.setFlashVideo(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash(client));
        client.setFlashPhoto(true);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flash(client));
        client.setFlashPhoto(false);
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, flash(client));
        client.setFlashVideo(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash(client));
        client.releaseCamera();

        // Without torch nor auto, video flash stays off and photo flash falls back to on or off
        VisioClient plain = new VisioClient();
        plain.openCamera();
        // Reaches the device the client opened so its supported modes can be narrowed to off and
        // on before initFlash runs.
        Camera camera = AppTestCase.openedCamera(plain);
        ShadowCamera.ShadowParameters shadow = Shadow.extract(camera.getParameters());
        shadow.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON);
        assertTrue(plain.initFlash());
        plain.setFlashVideo(true);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash(plain));
        plain.setFlashPhoto(true);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, flash(plain));
        plain.setFlashPhoto(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash(plain));
        plain.releaseCamera();
    }

    /**
     * Returns the bytes of the first VISIO_SEND_IMAGE message that sendPicture posts, or null if
     * there is none. The list is cleared first so an earlier photo can't answer, and idle() lets
     * the posted messages reach the handler.
     */
    private byte[] batchPhoto(VisioClient client, byte[] photo) {
        messages.clear();
        client.sendPicture(photo);
        AppTestCase.idle();
        for (Message m : messages)
            if (m.what == Messages.VISIO_SEND_IMAGE)
                return m.getData().getByteArray("data");
        return null;
    }

    /**
     * Decodes only the JPEG header and returns the width and height without building a bitmap.
     */
    private static int[] size(byte[] jpeg) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        return new int[] {bounds.outWidth, bounds.outHeight};
    }

    @Test
    public void photosFitInto1280AndGoToTheBatchOutsideACall() throws Exception {
        VisioClient client = new VisioClient();
        client.setHandler(handler);
        // The longest side is brought down to 1280: 3000x4000 scales by 0.32 to 960x1280, and
        // 2560x1440 scales by 0.5 to 1280x720. 800x600 is already smaller and stays as it is.
        assertEquals("[960, 1280]", Arrays.toString(size(batchPhoto(client, ShadowPhotoCamera.jpeg(3000, 4000)))));
        assertEquals("[1280, 720]", Arrays.toString(size(batchPhoto(client, ShadowPhotoCamera.jpeg(2560, 1440)))));
        assertEquals("[800, 600]", Arrays.toString(size(batchPhoto(client, ShadowPhotoCamera.jpeg(800, 600)))));
        // batchPhoto cleared the list, so this checks the success report of the 800x600 call.
        assertTrue(messages.stream().anyMatch(m -> m.what == Messages.VISIO_PICTURE_TAKEN && m.getData().getBoolean("result")));
        // Bytes the decoder can't read go on as they came
        messages.clear();
        // Runs on a daemon thread joined for up to 10 seconds, so a call that never returns fails
        // the isAlive check instead of hanging the run or keeping the JVM open.
        Thread camera = new Thread(() -> client.sendPicture(new byte[] {1, 2, 3}));
        camera.setDaemon(true);
        camera.start();
        camera.join(10000);
        assertFalse("the picture callback returns", camera.isAlive());
        AppTestCase.idle();
        assertTrue(messages.stream().anyMatch(m -> m.what == Messages.VISIO_SEND_IMAGE && Arrays.equals(new byte[] {1, 2, 3}, m.getData().getByteArray("data"))));
    }

    /**
     * processMessage is private, so it is called by reflection with a VisioMessage built from the
     * type, param and object; idling then delivers what it posted.
     */
    private void process(VisioClient client, int type, int param, Object object) {
        ReflectionHelpers.callInstanceMethod(client, "processMessage",
                ClassParameter.from(VisioMessage.class, new VisioMessage(type, param, object)));
        AppTestCase.idle();
    }

    @Test
    public void engineMessages() {
        VisioClient client = new VisioClient();
        client.setHandler(handler);
        // Four slots leave room for both users below.
        client.getVideoCodec().setMaxVideos(4);

        // The first value sets the total and reports 0 of it, later values report progress so far,
        // and 0 reports total of total. So 5000, 2000, 4000, 0 gives 0/5000, 2000/5000, 4000/5000,
        // 5000/5000.
        for (int progress : new int[] {5000, 2000, 4000, 0})
            process(client, VisioClient.MESSAGE_UPLOAD_PROGRESS, progress, null);
        List<String> reported = new ArrayList<>();
        for (Message m : messages)
            if (m.what == Messages.VISIO_PROGRESS)
                reported.add(m.getData().getInt("progress") + "/" + m.getData().getInt("total"));
        assertEquals(Arrays.asList("0/5000", "2000/5000", "4000/5000", "5000/5000"), reported);
        // After the closing 0, no photo is in flight.
        assertFalse(client.isTakingOrSendingPhotos());

        // Status 1 takes a slot and 0 frees it: a gets slot 0, b gets slot 1, and a's leaving
        // frees slot 0.
        process(client, VisioClient.MESSAGE_USER_STATUS, 1, "a@t.test");
        process(client, VisioClient.MESSAGE_USER_STATUS, 1, "b@t.test");
        process(client, VisioClient.MESSAGE_USER_STATUS, 0, "a@t.test");
        VideoCodec codec = client.getVideoCodec();
        assertFalse(codec.isUsed(0));
        assertTrue(codec.isUsed(1));
        process(client, VisioClient.MESSAGE_USER_STATUS, 1, "a@t.test");
        assertTrue("a returning user keeps its slot", codec.isUsed(0) && codec.getPosForLogin("a@t.test") == 0);
        assertTrue(messages.stream().anyMatch(m -> m.what == Messages.VISIO_UPDATE_VIDEO_PREVIEWS));

        Contact caller = new Contact("x@t.test", "X", "", "", "", "", "", 0, false);
        // A session-created message with the caller marks the client as called and posts
        // VISIO_CALLED with the Contact under "contact".
        process(client, VisioClient.MESSAGE_SESSION_CREATED, 1, caller);
        assertTrue(client.isCalled());
        assertTrue(messages.stream().anyMatch(m -> m.what == Messages.VISIO_CALLED && "X".equals(((Contact) m.getData().getParcelable("contact")).getName())));
        process(client, VisioClient.MESSAGE_ERROR, VisioClient.ERROR_BAD_LOGIN_OR_PASSWORD, null);
        // The posted error code maps back to its constant name; an unknown code such as 99 gives
        // null.
        assertTrue(messages.stream().anyMatch(m -> m.what == Messages.VISIO_ERROR && "ERROR_BAD_LOGIN_OR_PASSWORD".equals(VisioClient.getErrorMessage(m.getData().getInt("error")))));
        assertNull(VisioClient.getErrorMessage(99));
    }

    @Test
    public void croppedViewCentresItsVideo() {
        CroppedView view = new CroppedView(RuntimeEnvironment.getApplication());
        View video = new View(RuntimeEnvironment.getApplication());
        view.addView(video);
        // Fitting to width, 1080 wide at 16:9 gives a height of about 608, centred in 1920 from
        // 656 to 1264.
        view.setVideoRatio(16 / 9f);
        view.layout(0, 0, 1080, 1920);
        assertEquals(new Rect(0, 656, 1080, 1264), new Rect(video.getLeft(), video.getTop(), video.getRight(), video.getBottom()));
        // Fitting to height, 1080 high at 4:3 gives a width of 1440, centred in 1920 from 240 to
        // 1680.
        view.setFitToWidth(false);
        view.setVideoRatio(4 / 3f);
        view.layout(0, 0, 1920, 1080);
        assertEquals(new Rect(240, 0, 1680, 1080), new Rect(video.getLeft(), video.getTop(), video.getRight(), video.getBottom()));

        // A width of 100 and height of 50 from (10,20) give a right edge of 109 and a bottom of
        // 69. That edge counts as outside, so (108,68) is inside and (109,20) is not.
        view.setOriginalRect(10, 20, 100, 50);
        assertEquals(new Rect(10, 20, 109, 69), view.getOriginalRect());
        assertTrue(view.isInside(108, 68));
        assertFalse(view.isInside(109, 20));
        view.setOriginalRect(0, 0, 0, 0);
        assertTrue("an empty rect covers everything", view.isInside(5000, 5000));
    }

    @Test
    public void photoScaleChoices() {
        // A 500 source against a 128 target keeps scale 1, while a 4000 source gives 8 for 128 and
        // 2 for 1500.
        assertEquals(8, PhotosItem.findNearestPowerOfTwoScale(4000, 128));
        assertEquals(2, PhotosItem.findNearestPowerOfTwoScale(4000, 1500));
        assertEquals(1, PhotosItem.findNearestPowerOfTwoScale(500, 128));

        // Only the size arithmetic is exercised here, on a 2000x1000 source with a 2:1 ratio.
        PhotosItem item = new PhotosItem(RuntimeEnvironment.getApplication(), 0, "/none.jpg");
        item.bitmapSize = item.new Size();
        item.bitmapSize.srcWidth = 2000;
        item.bitmapSize.srcHeight = 1000;
        // The 2:1 ratio is kept: an 800x600 box gives 800x400 at scale 1, and a 300x300 box gives
        // 300x150 at scale 2.
        item.updateBitmapDstSize(800, 600);
        assertEquals("800x400 /1", item.bitmapSize.dstWidth + "x" + item.bitmapSize.dstHeight + " /" + item.bitmapSize.dstScale);
        item.updateBitmapDstSize(300, 300);
        assertEquals("300x150 /2", item.bitmapSize.dstWidth + "x" + item.bitmapSize.dstHeight + " /" + item.bitmapSize.dstScale);
        // A width of -1 lets the height decide, so 250 high gives 500 wide at scale 2; -2 for both
        // gives 1000x500 with scale 0.
        item.updateBitmapDstSize(-1, 250);
        assertEquals("500x250 /2", item.bitmapSize.dstWidth + "x" + item.bitmapSize.dstHeight + " /" + item.bitmapSize.dstScale);
        item.updateBitmapDstSize(-2, -2);
        assertEquals("1000x500 /0", item.bitmapSize.dstWidth + "x" + item.bitmapSize.dstHeight + " /" + item.bitmapSize.dstScale);
    }

    /** The camera device a client opened. */
    private static String flash(VisioClient client) {
        // Reads the current flash mode of the camera device the client opened.
        return AppTestCase.openedCamera(client).getParameters().getFlashMode();
    }
}
