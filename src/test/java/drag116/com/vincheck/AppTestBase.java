/*
 * Shared Robolectric setup and helpers for the app tests. Each test starts StandInSites, resets
 * the VinCheckLogic singleton and reruns the application's onCreate. The helpers drive the app as
 * a user would, pressing buttons by their text, tapping list rows and clicking dialog buttons.
 * They then poll the main looper until the next dialog or screen appears, since replies arrive
 * from other threads. check() builds on press() and nextScreen(), and runCheck() builds on
 * openCaptcha() and waitForDialog().
 */
package drag116.com.vincheck;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import drag116.com.vincheck.App.VinCheckApp;
import drag116.com.vincheck.logic.VinCheckLogic;
import host.ShadowSSLCertificateSocketFactory;
import sites.StandInSites;

/**
 * Starts the app afresh for each test, with the stand-in sites up, and waits for replies that come
 * from other threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSSLCertificateSocketFactory.class)
public abstract class AppTestBase {
    protected VinCheckApp app;

    @Before
    public void startApp() throws Exception {
        StandInSites.start();
        app = (VinCheckApp) RuntimeEnvironment.getApplication();
        restartApp();
    }

    /** VinCheckLogic is a singleton that outlives a test in Robolectric's JVM: start it anew. */
    protected void restartApp() throws Exception {
        // The static field named instance is cleared by reflection before onCreate runs, so
        // onCreate does not see the previous test's object. The name must match the field in
        // VinCheckLogic.
        Field instance = VinCheckLogic.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.onCreate();
    }

    protected SharedPreferences history() {
        return app.getSharedPreferences("VIN_History", Context.MODE_PRIVATE);
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for at most 20 seconds, sleeping 10 ms between rounds. Each round first runs the
        // main looper's pending tasks, so results posted from worker threads are delivered before
        // the condition is read.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // This is checked after the condition, so a condition that turns true in the last
            // round still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    protected Dialog waitForDialog(final Dialog previous) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Passing the dialog seen before an action means only a newer, showing dialog counts;
            // with null, any showing dialog does.
            return d != null && d != previous && d.isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }

    protected EnterVINActivity enterScreen() {
        return Robolectric.setupActivity(EnterVINActivity.class);
    }

    /** Opens the screen that the activity started last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T nextScreen(final Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so a later peek sees only
        // activities started after this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent's component, and the cast to T is unchecked, so a caller
        // expecting the wrong screen gets a ClassCastException at its assignment.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types the VIN, presses Check and opens the table screen that the reply leads to. */
    protected TableActivity check(EnterVINActivity screen, String vin) throws Exception {
        ((EditText) screen.findViewById(R.id.editTextVIN)).setText(vin);
        press(screen, R.string.enter_vin_check_button);
        return nextScreen(screen);
    }

    protected void tapRow(TableActivity screen, int actionId) {
        ListView list = (ListView) screen.findViewById(R.id.listViewItems);
        for (int i = 0; i < list.getCount(); i++) {
            if (((TableItem) list.getItemAtPosition(i)).getActionId() == actionId) {
                // The row's view is built fresh from the adapter. performClick returns true only
                // when a click listener is set, so a row without one fails here.
                assertTrue(list.getAdapter().getView(i, null, list).performClick());
                return;
            }
        }
        throw new AssertionError("no row " + actionId);
    }

    /** Taps a check's row, answers its captcha and returns the result dialog. */
    protected Dialog runCheck(TableActivity screen, int actionId, String answer) throws Exception {
        // With a null answer, the text typed is StandInSites.lastAnswer(), the value that passes;
        // any other string is typed unchanged, for the wrong-answer cases.
        Dialog captcha = openCaptcha(screen, actionId);
        ((EditText) captcha.findViewById(R.id.editTextCaptcha))
                .setText(answer != null ? answer : StandInSites.lastAnswer());
        click(captcha, android.R.id.button1);
        // The captcha is passed as previous, so only the result dialog that follows it ends the
        // wait.
        return waitForDialog(captcha);
    }

    protected Dialog openCaptcha(TableActivity screen, int actionId) throws Exception {
        tapRow(screen, actionId);
        // The latest dialog is read after the tap, so the wait ends only on a dialog shown later,
        // and that dialog's image must already be set.
        Dialog captcha = waitForDialog(ShadowDialog.getLatestDialog());
        assertNotNull(((ImageView) captcha.findViewById(R.id.imageViewCaptcha)).getDrawable());
        return captcha;
    }

    /** Presses the screen's button that reads the given text, as a user would. */
    protected static void press(Activity screen, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // Every view in the window whose text matches is collected, and the first Button among
        // them is clicked, so labels with the same text are skipped.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(textId),
                View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view instanceof Button) {
                assertTrue(view.performClick());
                return;
            }
        throw new AssertionError("no button " + screen.getString(textId));
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        assertTrue(view.performClick());
        // Idles the main looper after the click, so tasks the click posted have run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
