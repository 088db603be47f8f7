package drag116.com.vincheck.net;

import android.graphics.Bitmap;

public class ImageItem {
    public String description;
    public String label;
    /**
     * Stays false unless set by the caller.
     */
    public boolean cached = false;

    public Bitmap bitmap;
    public int index;
    public String url;
    public String fileName;

    /**
     * Bitmap and fileName stay null until filled in later.
     */
    public ImageItem(int index, String url) {
        this.index = index;
        this.url = url;
    }
}
