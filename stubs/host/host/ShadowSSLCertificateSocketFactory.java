// A gap of the Android host, not of the app: under Robolectric 4.18.1 at sdk 35 the sockets of
// SSLCertificateSocketFactory.getDefault(int, SSLSessionCache) all fail with a ClassCastException.
// This shadow hands out the JVM's default SSL socket factory instead, so HttpHelper runs unchanged
// (the hostname check stays on).
package host;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
    @Implementation
    protected static SSLSocketFactory getDefault(int handshakeTimeoutMillis, SSLSessionCache cache) {
        // Both arguments are ignored here, while Android's factory applies the handshake timeout
        // and the session cache.
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
