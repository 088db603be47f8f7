/*
 * Covers the history of checked VINs. The history dialog lists them newest first, and a repeated
 * VIN moves to the front without a duplicate. The preference keys survive a new VinCheckLogic, and
 * picking an entry checks that VIN again from either screen. Each test first checks VINs through
 * the VIN screen, so the history is filled the way a user fills it.
 */
package drag116.com.vincheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import drag116.com.vincheck.logic.VinCheckLogic;

public class HistoryTest extends AppTestBase {
    private static final String LADA = "XTA21099043507563";
    private static final String GOLF = "WVWZZZ1KZAW000001";

    private static ListView list(Dialog dialog) {
        // AlertDialog.Builder gives its item list the id android.R.id.list.
        return (ListView) dialog.findViewById(android.R.id.list);
    }

    @Test
    public void historyListsChecksNewestFirstAndCancelCloses() throws Exception {
        EnterVINActivity screen = enterScreen();
        check(screen, LADA);
        check(screen, GOLF);
        press(screen, R.string.bottom_bar_history);
        Dialog dialog = waitForDialog(null);
        assertEquals(app.getString(R.string.history_dialog_title), text(dialog, android.R.id.title));
        ListView list = list(dialog);
        assertEquals(2, list.getCount());
        // A row reads the VIN, a tab, a date made of digits and dots, a newline and the
        // description; position 0 is the VIN checked last.
        assertTrue(list.getItemAtPosition(0).toString().matches(GOLF + "\t\\d+\\.\\d\\d\\.\\d\\d\nVolkswagen Golf"));
        assertTrue(list.getItemAtPosition(1).toString().startsWith(LADA + "\t"));
        assertTrue(list.getItemAtPosition(1).toString().endsWith("\nLADA 21099"));
        click(dialog, android.R.id.button2);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aVinCheckedAgainMovesToTheFrontAndTheKeysOutliveTheLogic() throws Exception {
        EnterVINActivity screen = enterScreen();
        check(screen, LADA);
        check(screen, GOLF);
        check(screen, LADA);
        // Checking the first VIN again leaves only two keys, VIN_0 and VIN_1, with that VIN at
        // index 0 and no third entry.
        assertEquals(LADA, history().getString("VIN_0", null));
        assertEquals(GOLF, history().getString("VIN_1", null));
        assertFalse(history().contains("VIN_2"));

        // A new VinCheckLogic built from the app reads the same order, description and date back
        // from the preferences.
        VinCheckLogic fresh = new VinCheckLogic(app);
        assertEquals(2, fresh.getHistorySize());
        assertEquals(LADA, fresh.getHistoryEntry(0).text);
        assertEquals("Volkswagen Golf", fresh.getHistoryEntry(1).tag);
        assertEquals(history().getLong("DATE_1", -1), fresh.getHistoryEntry(1).date.getTime());
    }

    @Test
    public void pickingAnEntryOnTheVinScreenChecksItAgain() throws Exception {
        EnterVINActivity screen = enterScreen();
        check(screen, LADA);
        check(screen, GOLF);
        press(screen, R.string.bottom_bar_history);
        Dialog dialog = waitForDialog(null);
        // Position 1 is the older entry; the AlertDialog item listener passes the position on and
        // then dismisses the dialog.
        list(dialog).performItemClick(null, 1, 1);
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutProgressBar).getVisibility());
        nextScreen(screen);
        assertEquals(LADA, app.getVinStore().getHistoryEntry(0).text);
    }

    @Test
    public void pickingAnEntryOnTheTableScreenOpensTheVinScreenThatChecksIt() throws Exception {
        EnterVINActivity screen = enterScreen();
        check(screen, LADA);
        TableActivity table = check(screen, GOLF);
        press(table, R.string.bottom_bar_history);
        list(waitForDialog(null)).performItemClick(null, 1, 1);
        waitFor(() -> shadowOf(table).peekNextStartedActivity() != null);
        Intent intent = shadowOf(table).getNextStartedActivity();
        // From the table screen, the pick starts the VIN screen with the VIN in the VIN extra
        // instead of checking it there.
        assertEquals(LADA, intent.getStringExtra("VIN"));
        ActivityController<EnterVINActivity> again = Robolectric.buildActivity(EnterVINActivity.class, intent).setup();
        assertEquals(LADA, again.get().getFormattedVin());
        nextScreen(again.get());
        assertEquals(LADA, app.getVinStore().getHistoryEntry(0).text);

        // back from the table screen that the check opened: the VIN is not checked again
        again.pause().stop().restart().start().resume();
        // nextScreen has already taken the started intent, so a null peek means the return started
        // nothing new.
        assertEquals(View.GONE, again.get().findViewById(R.id.layoutProgressBar).getVisibility());
        assertNull(shadowOf(again.get()).peekNextStartedActivity());
    }
}
