/*
 * Activates YandexMetrica analytics with activity auto-tracking at startup, then builds the
 * VinCheckLogic instance that other code reads through getVinStore.
 */
package drag116.com.vincheck.App;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;

import drag116.com.vincheck.logic.VinCheckLogic;

public class VinCheckApp extends Application {
    private VinCheckLogic vinStore;

    /**
     * Returns null if called before onCreate has run, because the store is only assigned there.
     */
    public VinCheckLogic getVinStore() {
        return vinStore;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if ("freeversion".equals("freeversion")) {
            YandexMetrica.activate(getApplicationContext(), "YOUR_FREE_METRICA_API_KEY");
        } else {
            YandexMetrica.activate(getApplicationContext(), "YOUR_METRICA_API_KEY");
        }

        YandexMetrica.enableActivityAutoTracking(this);
        vinStore = VinCheckLogic.getInstance(getApplicationContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
