package com.teldetor.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import backoffice.BackOffice;

/**
 * The job tests start behind the accepted licence, on the host the start runner gives (Host), and
 * idle the main looper while they wait for the app's background threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    public static final String PHONE = "0612345678";
    public static final String LOGIN = "tech@teldetor.test";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected BackOffice backOffice;
    /** The controller of the last welcome screen logged in. */
    protected ActivityController<? extends WelcomeActivity> welcomeController;
    /** The intent that started the camera screen of the last answered call. */
    protected Intent cameraIntent;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidHttp.install();
        backOffice = Host.start(app, temp.newFolder("backoffice"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("license_accepted", true).commit();
    }

    @After
    public void stopHost() {
        backOffice.stop();
    }

    /** Idles the main looper until the condition holds, failing after the timeout. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 20000, condition);
    }

    /** Creates the surface of a SurfaceView, as the window system does once it is shown. */
    public static void createSurface(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
    }

    public static <T extends Activity> T launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        return controller.get();
    }

    /** The welcome screen, logged in with the saved phone number. */
    protected VisioActivity loggedIn() {
        return loggedIn(VisioActivity.class);
    }

    protected <T extends WelcomeActivity> T loggedIn(Class<T> type) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_phone_number", PHONE).commit();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        welcomeController = controller;
        T welcome = controller.get();
        waitFor("the ready message", () -> text(welcome, R.id.message).contains("is ready"));
        return welcome;
    }

    /** A caller opens a session, the user answers, and the camera screen joins it. */
    protected CameraActivity answerCall(WelcomeActivity welcome) {
        ShadowVisioClientNative.callerOpensSession(new Contact("expert@teldetor.test", "Expert", "Experts",
                "expert@teldetor.test", "+33698765432", "", "", Contact.STATUS_LOGGEDIN, false));
        AnswerButton answer = welcome.findViewById(R.id.reply);
        waitFor("the call", answer::isCalled);
        answer.performClick();
        Intent[] started = new Intent[1];
        waitFor("the camera screen", () -> (started[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        cameraIntent = started[0];
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        createSurface(camera.findViewById(R.id.input_surface));
        waitFor("the session", ShadowVisioClientNative::isInSession);
        return camera;
    }

    /** The activity the given one started last, created and resumed. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The camera device the app opened. */
    public static Camera openedCamera() {
        return openedCamera(VisioClient.sInstance);
    }

    /** The camera device the given client opened. */
    public static Camera openedCamera(VisioClient client) {
        Object wrapper = ReflectionHelpers.getField(client, "mCamera");
        return ReflectionHelpers.getField(wrapper, "mCamera");
    }

    public static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return ((android.widget.TextView) view).getText().toString();
    }
}
