/*
 * Base activity whose helpers may be called from any thread, because each one posts its UI work
 * through runOnUiThread. onCreate takes the shared VinCheckLogic from the application into
 * repository, and subclasses use it once super.onCreate has returned. onPostCreate looks up the
 * progress overlay views, which only exist after a subclass's onCreate has set its content view,
 * and starts them hidden. The bottom-bar click handlers pass this activity to the matching
 * repository method. showProgress and showEmptyProgress need onPostCreate to have run first,
 * because they use the progress views without a null check.
 */
package drag116.com.vincheck;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import drag116.com.vincheck.App.VinCheckApp;
import drag116.com.vincheck.logic.VinCheckLogic;

public class BaseActivity extends AppCompatActivity {

    /**
     * Null until onPostCreate, and it stays null if the layout has no view with this id.
     * hideProgress checks for that, but the show methods do not.
     */
    private RelativeLayout progressLayout;
    private TextView progressText;
    /**
     * Assigned in onCreate from the application object, and shared by every subclass's button and
     * dialog handlers.
     */
    protected VinCheckLogic repository;

    /**
     * Both resource ids are turned into strings on the calling thread, and the dialog itself is
     * built later on the UI thread.
     */
    public void showAlertResources(int titleResource, int messageResource) {
        String title = getString(titleResource);
        String message = getString(messageResource);
        showAlertDialog(title, message);
    }

    public void showAlertWithTitleResource(int titleResource, String message) {
        String title = getString(titleResource);
        showAlertDialog(title, message);
    }

    /**
     * Builds an explicit intent for class c and starts it from the UI thread, so background
     * callbacks can navigate.
     */
    public void openActivity(final Class c) {

        final BaseActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, c);
                startActivity(intent);
            }
        });
    }

    public void openActivityWithExtras(final Class c, final Bundle extras) {
        final BaseActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, c);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows a dialog with one button that only dismisses it.
     */
    public void showAlertDialog(final String title, final String message) {
        final BaseActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                AlertDialog dialog;

                builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();

                // The check runs when the runnable executes, not at call time. A dialog posted
                // while the activity is closing is dropped, because it would have no live window
                // to attach to.
                if (!activity.isFinishing())
                    dialog.show();
            }
        });
    }

    /**
     * The listener gets the index of the tapped entry in items, so callers map that index back to
     * their own array.
     */
    public void showChoiceDialog(final String title, final String[] items, final DialogInterface.OnClickListener listener) {

        final BaseActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                AlertDialog dialog;

                builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(dialog, which);
                    }
                });
                dialog = builder.create();

                if (!activity.isFinishing())
                    dialog.show();
            }
        });
    }

    /**
     * descriptionId is a string resource id; setText(int) looks it up.
     */
    public void showProgress(final int descriptionId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(descriptionId);
                progressLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the overlay with no caption; the text is cleared because the view may still hold an
     * earlier description.
     */
    public void showEmptyProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText("");
                progressLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Before onPostCreate, or when the layout has no overlay, this does nothing.
     */
    public void hideProgress() {
        if (progressLayout != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The public (View) signature matches what an android:onClick layout attribute requires; each
     * bottom-bar handler ignores the view.
     */
    public void onClickBottomBarCheckVIN(View view) {
        repository.onClickBottomBarCheckVIN(this);
    }

    public void onClickBottomBarFSPP(View view) {
        repository.onClickBottomBarFSPP(this);
    }

    public void onClickBottomBarHistory(View view) {
        repository.onClickBottomBarHistory(this);
    }

    public void onClickBottomBarMenu(View view) {
        repository.onClickBottomBarMenu(this);
    }

    public void onClickBottomBarTaxi(View view) {
        repository.onClickBottomBarTaxi(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws ClassCastException if the manifest's application class is not VinCheckApp.
        final VinCheckApp app = (VinCheckApp) getApplication();
        repository = app.getVinStore();
    }

    /**
     * Runs after onCreate and onStart, so the subclass layout is already in place when the views
     * are looked up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        progressLayout = findViewById(R.id.layoutProgressBar);
        progressText = findViewById(R.id.textViewProgressBar);
        // When called on the UI thread, runOnUiThread runs the runnable at once, so the overlay is
        // hidden before the first frame.
        hideProgress();
    }

}
