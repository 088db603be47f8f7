/*
 * ListView adapter over the rows of the DataManager returned by
 * VinCheckLogic.getInstance(null).getClient(). Counts and rows are read from it on each call
 * rather than copied. Rows come in two view types, captions and regular rows, each inflated from
 * its own layout. ListView recycles a view only into rows of the same type, which lets getView
 * reuse a convertView without checking its layout. Regular rows store their TableItem as the view
 * tag for TableActivity.onClick.
 */
package drag116.com.vincheck;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import drag116.com.vincheck.logic.VinCheckLogic;
import drag116.com.vincheck.net.DataManager;

public class TableAdapter extends BaseAdapter {

    /**
     * Read on every adapter call, so the list reflects the manager's current rows whenever the
     * ListView re-queries.
     */
    private DataManager items;
    private Context context;
    private LayoutInflater inflater;

    public TableAdapter(Context context) {
        this.items = VinCheckLogic.getInstance(null).getClient();
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.getRowCount();
    }

    @Override
    public Object getItem(int i) {
        return items.getRow(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids are not stable when rows are inserted or removed.
        return i;
    }

    /**
     * Returns 0 for captions and 1 for other rows, which must stay below getViewTypeCount. Unlike
     * getView, this dereferences the row without a null check.
     */
    @Override
    public int getItemViewType(int i) {
        int result;
        TableItem item = items.getRow(i);

        if (item.isCaption()) {
            result = 0;
        } else {
            result = 1;
        }

        return result;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        TableItem item = items.getRow(i);

        // A null row returns the recycled view unchanged, which may itself be null.
        if (item!=null) {

            if (item.isCaption()) {
                if (view == null) {
                    view = inflater.inflate(R.layout.table_item_caption, null);
                }
                TextView titleText = view.findViewById(R.id.textViewTableItemCaption);
                // Captions show resolvePrimaryText, which loads the caption resource the first
                // time it is called.
                titleText.setText(item.resolvePrimaryText(context));
            } else {
                if (view == null) {
                    view = inflater.inflate(R.layout.table_item_row, null);
                }

                // Read back by TableActivity.onClick to find which row was tapped.
                view.setTag(item);

                TextView primaryText = view.findViewById(R.id.textViewPrimary);
                primaryText.setText(item.getPrimaryText(context));

                TextView secondaryText = view.findViewById(R.id.textViewSecondary);
                String text = item.resolveSecondaryText(context);

                // An empty secondary line is hidden. The else branch makes it visible again
                // because a recycled view may have been hidden for an earlier row.
                if ((text == null) || text.isEmpty()) {
                    secondaryText.setVisibility(View.GONE);
                } else {
                    secondaryText.setVisibility(View.VISIBLE);
                    secondaryText.setText(text);

                }

                // context must be a TableActivity, or this cast throws. onClick ignores rows with
                // action 0. Setting a listener makes a view clickable, so clickability is set after.
                view.setOnClickListener((TableActivity) context);
                view.setClickable(item.isClickable());
            }
        }

        return view;
    }
}
