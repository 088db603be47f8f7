package android.support.v7.a;

import android.app.Activity;

/**
 * Activity base of the app's screens; they use only android.app.Activity members.
 */
public class d extends Activity {
}
