package android.support.v7.view;

/**
 * An action mode, with its callback type a.
 */
public abstract class b {
    public interface a {
    }
}
