/*
 * Model for one table row. The three constructors create a caption from a resource id, a
 * resource-backed row with an action id, or a row with literal text. Text is resolved lazily: a
 * null or empty text field is replaced by the resource string on first resolve and kept
 * afterwards. An action id of 0 means the row has no action and is not clickable.
 */
package drag116.com.vincheck;

import android.content.Context;

public class TableItem {

    private String primaryText;
    private String secondaryText;
    private boolean caption;
    /**
     * -1 marks "no resource", and the resolve methods then return an empty string.
     */
    private int captionResId = -1;
    private int textResId = -1;
    private int actionId = 0;

    public TableItem(int captionResourceId) {
        caption = true;
        captionResId = captionResourceId;
        secondaryText = "";
    }

    public TableItem(int captionResourceId, int textResourceId, int actionId) {
        caption = false;
        captionResId = captionResourceId;
        textResId = textResourceId;
        primaryText = "";
        secondaryText = "";
        this.actionId = actionId;
    }

    /**
     * Literal rows keep actionId 0, so they are never clickable.
     */
    public TableItem(String primaryText, String secondaryText) {
        caption = false;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public int getActionId() {
        return actionId;
    }

    public String getPrimaryText(Context context) {
        return resolvePrimaryText(context);
    }

    public boolean isCaption() {
        return caption;
    }

    public boolean isClickable() {
        return actionId != 0;
    }

    /**
     * Example: new TableItem(R.string.x) starts with primaryText null, so the first call loads
     * getString(R.string.x) and caches it. A resource that resolves to "" is looked up again on
     * every call.
     */
    public String resolvePrimaryText(Context context) {
        if ((primaryText == null) || (primaryText.isEmpty())) {
            if (captionResId == -1) {
                primaryText = "";
            } else {
                primaryText = context.getString(captionResId);
            }
        }
        return primaryText;
    }

    /**
     * Caption rows have textResId -1 and secondaryText "", so this always returns "" for them.
     */
    public String resolveSecondaryText(Context context) {
        if ((secondaryText == null) || (secondaryText.isEmpty())) {
            if (textResId == -1) {
                secondaryText = "";
            } else {
                secondaryText = context.getString(textResId);
            }
        }
        return secondaryText;
    }

}
