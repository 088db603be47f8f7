/*
 * Screen that lists the rows held by the shared DataManager through TableAdapter and reacts to
 * taps on them. The adapter sets this activity as the click listener of each non-caption row, so
 * onClick receives the tapped row view and passes its action id to repository2.runTableItem.
 * showCaptcha shows an image captcha dialog; confirming it saves the typed answer on the ImageItem
 * and sends the item back through the inherited repository. In onCreate, resumeTable is called
 * before the adapter is attached to the list.
 */
package drag116.com.vincheck;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import drag116.com.vincheck.logic.VinCheckLogic;
import drag116.com.vincheck.net.ImageItem;

public class TableActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Obtained in onCreate through VinCheckLogic.getInstance(null) and used only for row actions;
     * captcha answers go through the inherited repository field.
     */
    private VinCheckLogic repository2;
    private ListView itemList;

    /**
     * Can be called from a background thread, because the dialog is inflated and shown inside
     * runOnUiThread.
     */
    public void showCaptcha(final ImageItem item) {
        final TableActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is inflated with no parent because the dialog supplies its own
                // container through setView.
                View view = LayoutInflater.from(activity).inflate(R.layout.captcha_dialog_view, null);
                final EditText text = view.findViewById(R.id.editTextCaptcha);

                // Only text captchas get a text input type; other items keep the input type from
                // the layout.
                if (item.textCaptcha)
                    text.setInputType(InputType.TYPE_CLASS_TEXT);

                ImageView imageView = view.findViewById(R.id.imageViewCaptcha);
                // The captcha image comes ready-decoded on the item; nothing is scaled here.
                imageView.setImageBitmap(item.bitmap);

                AlertDialog dialog;
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.captcha_dialog_caption)
                        .setPositiveButton(R.string.captcha_dialog_positive_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // The answer is stored on the item before requestTableItem
                                        // so that the request carries it; an empty field is sent
                                        // as an empty string.
                                        item.captchaAnswer = text.getText().toString();
                                        dialog.dismiss();
                                        repository.requestTableItem(item);
                                    }
                                }
                        )
                        .setNegativeButton(R.string.captcha_dialog_negative_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        // Cancelling only closes the dialog; the item is not
                                        // requested again.
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .setView(view);

                dialog = builder.create();
                // Focus and the soft keyboard are requested in onShow because the EditText has no
                // window to take focus until the dialog is showing.
                dialog.setOnShowListener(
                        new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {
                                text.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }

                );
                // Skipped while the activity is finishing, because a dialog needs a live window.
                if (!isFinishing())
                    dialog.show();
            }
        });
    }

    /**
     * Only non-caption row views have a TableItem tag and this listener, both set in
     * TableAdapter.getView; any other tag is ignored.
     */
    @Override
    public void onClick(View view) {
        Object tag = view.getTag();

        if (tag instanceof TableItem) {
            TableItem item = (TableItem) tag;
            int actionId = item.getActionId();

            // Rows built without an action, for example TableItem("Make", "Lada") whose actionId
            // stays 0, fall through here and do nothing.
            if (actionId != 0)
                repository2.runTableItem(this, actionId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_table);
        repository2 = VinCheckLogic.getInstance(null);
        repository2.resumeTable(this);

        itemList = findViewById(R.id.listViewItems);
        // The adapter casts its context to TableActivity, so it must be given this activity.
        TableAdapter adapter = new TableAdapter(this);
        itemList.setAdapter(adapter);
    }

}
