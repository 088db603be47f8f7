package android.support.v7.a;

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
 * Alert dialog: a title, a message, a list of items or a view of the caller's, and up to two
 * buttons. It is built by its builder a, and runs through m like every dialog of the app.
 */
public class c extends m {
    private ListView listView;

    c(Context context) {
        super(context, 0);
    }

    public ListView getListView() {
        return listView;
    }

    public static class a {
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

        public a(Context context) {
            this.context = context;
        }

        public a a(CharSequence title) {
            this.title = title;
            return this;
        }

        public a a(int titleId) {
            return a(context.getText(titleId));
        }

        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public a a(int textId, DialogInterface.OnClickListener listener) {
            return a(context.getText(textId), listener);
        }

        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public a b(int textId, DialogInterface.OnClickListener listener) {
            return b(context.getText(textId), listener);
        }

        public a a(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            itemsListener = listener;
            return this;
        }

        public a b(View view) {
            this.view = view;
            return this;
        }

        public c b() {
            final c dialog = new c(context);
            dialog.a(Window.FEATURE_NO_TITLE);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(32, 32, 32, 16);
            if (title != null) {
                dialog.setTitle(title);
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
                        itemsListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                });
                layout.addView(dialog.listView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            }
            if (view != null)
                layout.addView(view);
            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            addButton(buttons, dialog, android.R.id.button2, negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            addButton(buttons, dialog, android.R.id.button1, positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            layout.addView(buttons);
            dialog.setContentView(layout);
            return dialog;
        }

        private void addText(LinearLayout layout, int id, CharSequence text, float sizeSp) {
            TextView textView = new TextView(context);
            textView.setId(id);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            textView.setText(text);
            layout.addView(textView);
        }

        private void addButton(LinearLayout buttons, final c dialog, int id, CharSequence text,
                               final DialogInterface.OnClickListener listener, final int which) {
            if (text == null)
                return;
            Button button = new Button(context, null, android.R.attr.buttonBarButtonStyle);
            button.setId(id);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onClick(dialog, which);
                    dialog.dismiss();
                }
            });
            buttons.addView(button);
        }
    }
}
