/*
 * Tracks the active network type and tells a listener when it changes. The constructor reads the
 * type once, then registers a connectivity broadcast receiver that reads it again. The listener is
 * called only when the value differs and enableNotify has been called, while the cached type keeps
 * updating even when notifying is off. unregister releases the receiver registered on the given
 * Context.
 */
package com.alrofen.appsmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor {
    private d.c.a.b fallbackChecker;

    private BroadcastReceiver receiver;
    private Context context;

    public interface NetworkChangeListener {
        void onNetworkChanged(int newNetworkType);
    }

    private ConnectivityManager connectivityManager;
    private int networkType = 0;
    private boolean notifyEnabled = false;

    public NetworkMonitor(Context context, final NetworkChangeListener listener) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        fallbackChecker = new d.c.a.b(context);
        // Reading the type before registering means a broadcast that reports the same type causes
        // no callback.
        networkType = getNetworkType();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    int newNetworkType = getNetworkType();
                    if (networkType != newNetworkType) {
                        networkType = newNetworkType;
                        if (notifyEnabled) {
                            listener.onNetworkChanged(networkType);
                        }
                    }
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        try {
            // An exception here, such as from unregistering a receiver twice, is printed and
            // swallowed.
            context.unregisterReceiver(receiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void enableNotify() {
        this.notifyEnabled = true;
    }

    // network type 1: wifi, 3: mobile, 2: fallback check passed, 0: none
    public int getNetworkType() {
        // A network that is present but not connected, or connected over another transport, yields
        // 0; the fallback check runs only when there is no active network info at all.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            NetworkInfo.State state = info.getState();
            if (state == NetworkInfo.State.CONNECTED && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else if (state == NetworkInfo.State.CONNECTED && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 3;
            }
        } else {
            if (fallbackChecker.b()) {
                return 2;
            }
        }
        return 0;
    }
}
