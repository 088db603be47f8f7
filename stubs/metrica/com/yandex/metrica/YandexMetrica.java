// Stand-in for the analytics service's SDK (not served as a plain jar, and its real activate
// rejects the app's placeholder key). It records nothing and sends nothing; it only lets the
// app's calls run.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

public final class YandexMetrica {
    private YandexMetrica() {
    }

    public static void activate(Context context, String apiKey) {
    }

    public static void enableActivityAutoTracking(Application application) {
    }
}
