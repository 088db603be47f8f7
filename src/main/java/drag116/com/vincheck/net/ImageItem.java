package drag116.com.vincheck.net;

import android.graphics.Bitmap;

public class ImageItem {
    public String captchaAnswer;
    public String sessionId;
    /**
     * Stays false unless set by the caller.
     */
    public boolean textCaptcha = false;

    public Bitmap bitmap;
    public int actionId;
    public String vin;
    public String response;

    /**
     * Bitmap and response stay null until filled in later.
     */
    public ImageItem(int actionId, String vin) {
        this.actionId = actionId;
        this.vin = vin;
    }
}
