package drag116.com.vincheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VinCheckTest extends AppTestBase {

    @Test
    public void checkOpensTheTableScreenAndSavesHistory() throws Exception {
        final EnterVINActivity activity = Robolectric.setupActivity(EnterVINActivity.class);
        ((EditText) activity.findViewById(R.id.editTextVIN)).setText("xta 21099 0435 07563");
        activity.onClickCheckButton(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutProgressBar).getVisibility());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("XTA21099043507563", app.getVinStore().getHistoryEntry(0).text);
        assertEquals("LADA 21099", app.getVinStore().getHistoryEntry(0).tag);
    }
}
