package android.support.v7.b;

/**
 * Resource ids of the support library; a_2 holds its attributes.
 */
public final class a {
    public static final class a_2 {
        public static final int dialogTheme = android.R.attr.dialogTheme;
    }
}
