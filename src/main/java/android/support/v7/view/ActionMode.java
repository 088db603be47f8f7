/*
 * Abstract action mode type whose Callback declares no methods.
 */
package android.support.v7.view;

/**
 * Stand-in for the support library's ActionMode, with its Callback type.
 */
public abstract class ActionMode {
    public interface Callback {
    }
}
