/*
 * Builds a simple alert dialog in code. The Builder only records the title, message, buttons, list
 * items and custom view, and create() turns them into one vertical LinearLayout that becomes the
 * dialog's content. The title and message become TextViews with the framework ids
 * android.R.id.title and android.R.id.message, and the list gets android.R.id.list, so callers and
 * tests can find them through findViewById on the dialog. Each button and each list item first
 * calls its listener with the dialog and then dismisses it.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the support library's AlertDialog: a title, a message, a list of items or a view of
 * the caller's, and up to two buttons. It is built by its Builder, and runs through
 * AppCompatDialog like every dialog of the app.
 */
public class AlertDialog extends AppCompatDialog {
    /**
     * Set only by create() when items were given, so getListView() returns null for a dialog
     * without items.
     */
    private ListView listView;

    /**
     * Package-private, so dialogs come only from Builder.create(). Theme 0 makes AppCompatDialog
     * take the dialogTheme attribute of the context's theme.
     */
    AlertDialog(Context context) {
        super(context, 0);
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * The setters only store values and return this for chaining, and nothing is built until
     * create(). A later call to the same setter replaces the earlier value.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemsListener;
        private View view;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * The id is resolved through the context at once, so the stored title is text; the other
         * id overloads work the same way.
         */
        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * A null text leaves the button out of create() entirely, while a null listener still
         * gives a button that only dismisses.
         */
        public Builder setPositiveButton(CharSequence text,
                                         DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text,
                                         DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setItems(CharSequence[] items,
                                DialogInterface.OnClickListener listener) {
            this.items = items;
            itemsListener = listener;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(context);
            // Requested before setContentView, because a window feature can't be requested once
            // content is set. The window's own title bar is hidden, and the title is drawn as a
            // TextView in the layout instead.
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Padding is in pixels, not dp: 32 on the left, top and right, and 16 below the
            // buttons.
            layout.setPadding(32, 32, 32, 16);
            if (title != null) {
                // Also sets the window title, although the visible title is the TextView added
                // next.
                dialog.setTitle(title);
                // The title is 20sp and the message 16sp, added in this order so the title sits
                // above the message.
                addText(layout, android.R.id.title, title, 20);
            }
            if (message != null)
                addText(layout, android.R.id.message, message, 16);
            if (items != null) {
                dialog.listView = new ListView(context);
                dialog.listView.setId(android.R.id.list);
                dialog.listView.setAdapter(new ArrayAdapter<CharSequence>(context,
                        android.R.layout.simple_list_item_1, items));
                dialog.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                        // position is the zero-based row index, so tapping the second item calls
                        // onClick(dialog, 1). Dismissal comes after the listener, so the listener
                        // still sees a showing dialog.
                        itemsListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                });
                // Height 0 with weight 1 lets the list take the vertical space left after the
                // other children, so a long list scrolls inside the dialog.
                layout.addView(dialog.listView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            }
            // The caller's view goes below the text and list, and above the buttons.
            if (view != null)
                layout.addView(view);
            LinearLayout buttons = new LinearLayout(context);
            // Negative is added before positive, and with END gravity both sit at the trailing
            // edge, positive last.
            buttons.setGravity(Gravity.END);
            addButton(buttons, dialog, android.R.id.button2, negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            addButton(buttons, dialog, android.R.id.button1, positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            layout.addView(buttons);
            // This goes through AppCompatDialog's setContentView, which hands the layout to the
            // window via the delegate.
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * sizeSp is taken as scaled pixels, so the text follows the user's font size setting.
         */
        private void addText(LinearLayout layout, int id, CharSequence text, float sizeSp) {
            TextView textView = new TextView(context);
            textView.setId(id);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            textView.setText(text);
            layout.addView(textView);
        }

        private void addButton(LinearLayout buttons, final AlertDialog dialog, int id,
                               CharSequence text, final DialogInterface.OnClickListener listener,
                               final int which) {
            // A missing text means no button and no listener, so findViewById for that button id
            // then returns null.
            if (text == null)
                return;
            // The third argument is a style attribute, so the button takes the theme's button-bar
            // look.
            Button button = new Button(context, null, android.R.attr.buttonBarButtonStyle);
            button.setId(id);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional, but the dialog is always dismissed after it runs;
                    // which is BUTTON_POSITIVE or BUTTON_NEGATIVE, as create() passes it.
                    if (listener != null)
                        listener.onClick(dialog, which);
                    dialog.dismiss();
                }
            });
            buttons.addView(button);
        }
    }
}
