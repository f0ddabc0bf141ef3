// Stand-in for the hotspot check that NetworkMonitor falls back on (its library is not served).
package d.c.a;

import android.content.Context;
import android.net.wifi.WifiManager;

public class b {
    private final WifiManager wifiManager;

    public b(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** True while this device's Wi-Fi hotspot is on. */
    public boolean b() {
        try {
            return wifiManager != null && wifiManager.isWifiApEnabled();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
