/*
 * Checks a cold start. History saved in preferences under indexed VIN_, DATE_ and DESC_ keys is
 * loaded when the app restarts, and the VIN screen opens with its progress overlay hidden. An
 * alert shown through the screen carries its title and message and closes on the positive button.
 */
package drag116.com.vincheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void startLoadsHistoryAndShowsTheVinScreen() throws Exception {
        // commit() writes synchronously, so the restart below reads both entries, and the entry at
        // index 1 comes back as history entry 1.
        history().edit()
                .putString("VIN_0", "XTA21099043507563").putLong("DATE_0", 1614902400000L)
                .putString("DESC_0", "LADA 2109")
                .putString("VIN_1", "WVWZZZ1KZAW000001").putLong("DATE_1", 0)
                .putString("DESC_1", "VW Golf").commit();
        restartApp();
        assertEquals(2, app.getVinStore().getHistorySize());
        assertEquals("WVWZZZ1KZAW000001", app.getVinStore().getHistoryEntry(1).text);

        EnterVINActivity activity = enterScreen();
        assertNotNull(activity.findViewById(R.id.editTextVIN));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutProgressBar).getVisibility());

        activity.showAlertDialog("Заголовок", "Текст");
        Dialog alert = waitForDialog(null);
        assertEquals("Заголовок", text(alert, android.R.id.title));
        assertEquals("Текст", text(alert, android.R.id.message));
        click(alert, android.R.id.button1);
        assertFalse(alert.isShowing());
    }
}
