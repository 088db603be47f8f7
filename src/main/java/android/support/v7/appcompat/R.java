package android.support.v7.appcompat;

/**
 * Stand-in for the support library's resource ids; attr holds its attributes.
 */
public final class R {
    public static final class attr {
        public static final int dialogTheme = android.R.attr.dialogTheme;
    }
}
