/*
 * Checks the table screen that a check opens. Its list holds two captions, the six check rows in a
 * fixed order, a description caption, and then read-only description rows from the decoder. The
 * bottom bar's check VIN button starts the VIN screen only from the table screen.
 */
package drag116.com.vincheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class TableScreenTest extends AppTestBase {

    @Test
    public void tableShowsCaptionsChecksAndDescription() throws Exception {
        TableActivity table = check(enterScreen(), "XTA21099043507563");
        ListView list = (ListView) table.findViewById(R.id.listViewItems);
        int[] checks = {R.string.table_item_baza_osago, R.string.table_item_gibdd_limits,
                R.string.table_item_gibdd_rozysk, R.string.table_item_gibdd_dtp,
                R.string.table_item_gibdd_owners, R.string.table_item_notar_zalog};
        assertEquals(app.getString(R.string.table_caption_premium), caption(list, 0));
        assertEquals(app.getString(R.string.table_caption_bases), caption(list, 1));
        for (int i = 0; i < checks.length; i++) {
            // The check rows start at index 2, after the two captions, so check i sits at row i +
            // 2, and the description caption follows at row 8.
            TableItem row = (TableItem) list.getItemAtPosition(i + 2);
            assertEquals(checks[i], row.getActionId());
            assertEquals(app.getString(checks[i]), row.resolvePrimaryText(table));
        }
        assertEquals(app.getString(R.string.table_caption_description), caption(list, 8));
        StringBuilder rows = new StringBuilder();
        // Every row from 9 on is a description row that must not be clickable, and each one adds
        // primary=secondary; to the string.
        for (int i = 9; i < list.getCount(); i++) {
            TableItem row = (TableItem) list.getItemAtPosition(i);
            assertFalse(row.isClickable());
            rows.append(text(list, i, R.id.textViewPrimary)).append('=')
                    .append(text(list, i, R.id.textViewSecondary)).append(';');
        }
        // the one-cell and three-cell rows of the decoder's table are left out, the link unwrapped
        assertEquals("Марка=LADA;Модель=21099;Страна=Россия;Производитель=АвтоВАЗ;Год выпуска=2004;"
                + "Серийный номер=507563;", rows.toString());
    }

    private static String caption(ListView list, int i) {
        return text(list, i, R.id.textViewTableItemCaption);
    }

    private static String text(ListView list, int i, int id) {
        // The row view is built from the adapter rather than taken from the screen, so this works
        // for rows outside the visible area too.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void checkVinButtonOpensTheVinScreenFromTheTableOnly() throws Exception {
        EnterVINActivity screen = enterScreen();
        press(screen, R.string.bottom_bar_check_vin);
        // The main looper is idled so that any posted start would be recorded before the assertion
        // that no activity was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());

        TableActivity table = check(screen, "XTA21099043507563");
        press(table, R.string.bottom_bar_check_vin);
        assertTrue(nextScreen(table) instanceof EnterVINActivity);
    }
}
