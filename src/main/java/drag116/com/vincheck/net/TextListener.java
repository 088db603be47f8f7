/*
 * Callback that receives either a text result on success or an error message.
 */
package drag116.com.vincheck.net;

public interface TextListener {
    void onSuccess(String result);

    void onError(String message);
}
