package drag116.com.vincheck;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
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
        Field instance = VinCheckLogic.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.onCreate();
    }

    protected SharedPreferences history() {
        return app.getSharedPreferences("VIN_History", Context.MODE_PRIVATE);
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    protected Dialog waitForDialog(final Dialog previous) throws Exception {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d != previous && d.isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static void click(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
