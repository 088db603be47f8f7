/*
 * Receives image-request callbacks: loaded image, loaded result, and status messages.
 */
package drag116.com.vincheck.net;

public interface ImageListener {
    void onImageLoaded(ImageItem item);

    void onResultLoaded(ImageItem item);

    void onStatus(String message);
}
