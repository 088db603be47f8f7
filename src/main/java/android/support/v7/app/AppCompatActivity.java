package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity, the activity base of the app's screens;
 * they use only android.app.Activity members.
 */
public class AppCompatActivity extends Activity {
}
