/*
 * Drives the VIN entry screen end to end through the AppTestBase helpers. Each test types into
 * editTextVIN, starts a check with the check button or the Enter key, and then reads what follows:
 * an alert, a maker list dialog, or the description rows and history entries kept by the app's VIN
 * store. descriptionRows reads those rows from the store's client instead of from views, so the
 * assertions compare label=value text.
 */
package drag116.com.vincheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import drag116.com.vincheck.net.DataManager;

public class VinCheckTest extends AppTestBase {

    /**
     * Skips the client's first nine rows and joins each later row's primary and secondary text
     * with '=', for example Год выпуска=2004; with nine rows or fewer the list is empty.
     */
    private List<String> descriptionRows() {
        DataManager rows = app.getVinStore().getClient();
        List<String> result = new ArrayList<>();
        for (int i = 9; i < rows.getRowCount(); i++)
            result.add(rows.getRow(i).resolvePrimaryText(app) + "=" + rows.getRow(i).resolveSecondaryText(app));
        return result;
    }

    @Test
    public void checkOpensTheTableScreenAndSavesHistory() throws Exception {
        EnterVINActivity screen = enterScreen();
        ((EditText) screen.findViewById(R.id.editTextVIN)).setText("xta 21099 0435 07563");
        press(screen, R.string.enter_vin_check_button);
        // The overlay is still showing after press returns, so the check finishes only when
        // nextScreen lets the pending work run.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutProgressBar).getVisibility());
        nextScreen(screen);
        assertTrue(descriptionRows().contains("Год выпуска=2004"));
        assertEquals("XTA21099043507563", app.getVinStore().getHistoryEntry(0).text);
        assertEquals("LADA 21099", app.getVinStore().getHistoryEntry(0).tag);
        assertEquals(View.GONE, screen.findViewById(R.id.layoutProgressBar).getVisibility());
    }

    @Test
    public void enterKeyOnAnEmptyFieldShowsOneFailAlert() throws Exception {
        EnterVINActivity screen = enterScreen();
        View field = screen.findViewById(R.id.editTextVIN);
        // A full key press is sent, down then up, and the test expects exactly one dialog, so the
        // two events must not start two checks.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Dialog alert = waitForDialog(null);
        waitFor(() -> true); // runs what else has arrived
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.enter_vin_fail_check), text(alert, android.R.id.title));
        // An empty field still sends a request, and the failure text carries the HTTP status 400.
        assertTrue(text(alert, android.R.id.message).startsWith("Connection error: (400)"));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutProgressBar).getVisibility());
        // A failed check adds nothing to the history.
        assertEquals(0, app.getVinStore().getHistorySize());
    }

    @Test
    public void formattedVinMapsCyrillicLookAlikesToLatinCapitals() {
        EnterVINActivity screen = enterScreen();
        ((EditText) screen.findViewById(R.id.editTextVIN))
                .setText("уке нха врос мт 1z");
        // Each Cyrillic look-alike maps to its Latin capital (у→Y, к→K, е→E, н→H, х→X, а→A, в→B,
        // р→P, о→O, с→C, м→M, т→T), spaces are removed and z becomes Z.
        assertEquals("YKEHXABPOCMT1Z", screen.getFormattedVin());
    }

    @Test
    public void unknownMakerIsChosenFromTheDialogOrSkipped() throws Exception {
        EnterVINActivity screen = enterScreen();
        ((EditText) screen.findViewById(R.id.editTextVIN)).setText("Z8T4C5S19BM005269");
        press(screen, R.string.enter_vin_check_button);
        Dialog choice = waitForDialog(null);
        assertEquals("Выберите производителя", text(choice, android.R.id.title));
        ListView list = (ListView) choice.findViewById(android.R.id.list);
        ListAdapter items = list.getAdapter();
        // Four entries, of which position 1 is Volkswagen and position 3 is the skip entry.
        assertEquals(4, items.getCount());
        assertEquals("Volkswagen", items.getItem(1).toString());
        assertEquals("Пропустить", items.getItem(3).toString());
        list.performItemClick(null, 1, 1);
        assertFalse(choice.isShowing());
        nextScreen(screen);
        // With a maker chosen, the rows gain Марка, Страна and Производитель; the serial 005269 is
        // the last six characters of the VIN.
        assertEquals("[Марка=Volkswagen, Страна=Германия, Производитель=Volkswagen AG, Год выпуска=2011,"
                + " Серийный номер=005269]", descriptionRows().toString());

        // A second check from the same entry screen; choosing skip this time leaves only the year
        // and the serial number.
        press(screen, R.string.enter_vin_check_button);
        list = (ListView) waitForDialog(choice).findViewById(android.R.id.list);
        list.performItemClick(null, 3, 3);
        nextScreen(screen);
        assertEquals("[Год выпуска=2011, Серийный номер=005269]", descriptionRows().toString());
    }
}
