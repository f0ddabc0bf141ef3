/*
 * Coordinates starting and stopping services so that a stop takes effect only after both an
 * outside stop request and the service's own report that it is done. ServiceState records live in
 * a static map keyed by package and class name; outside callers reach them through an Intent, the
 * service through its own instance. Whichever of stopTrackedService and requestStop comes second
 * does the stopping: the caller through stopService if the service already reported done,
 * otherwise the service through stopSelf. Starting again resets both flags.
 */
package com.alrofen.appsmanager;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;

public class ForegroundServices{
    private static final HashMap<String, ServiceState> states = new HashMap<>();

    public static class ServiceState {
        private boolean started;
        private boolean stopRequested;
        private boolean stopPending;

        /**
         * Called by the service when its work is done: it stops at once if a stop was already
         * requested, otherwise it records that it is ready, so the next stopService ends it.
         */
        public synchronized void stopSelfIfRequested(Service service) {
            if (isStopRequested()) {
                service.stopSelf();
            } else {
                setStopPending(true);
            }
        }

        public synchronized boolean isStopPending() {
            return stopPending;
        }

        public synchronized boolean isStopRequested() {
            return stopRequested;
        }

        public synchronized boolean isStarted() {
            return started;
        }

        public synchronized void setStopPending(boolean stopPending) {
            this.stopPending = stopPending;
        }

        public synchronized void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }

        public synchronized void setStarted(boolean started) {
            this.started = started;
        }

        /**
         * Clearing both flags keeps a stop request left from an earlier run from ending the new
         * run early; on API 26 and above the start goes through startForegroundService.
         */
        public synchronized void startService(Context context, Intent intent) {
            setStarted(true);
            setStopRequested(false);
            setStopPending(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

        /**
         * A service never started through this state is left alone; a pending stop ends it now,
         * otherwise the request waits for stopSelfIfRequested.
         */
        public synchronized void stopService(Context context, Intent intent) {
            if (isStarted()) {
                if (isStopPending()) {
                    context.stopService(intent);
                } else {
                    setStopRequested(true);
                }
            }
        }
    }

    public synchronized static void requestStop(Service service) {
        getOrCreateState(getServiceKey(service)).stopSelfIfRequested(service);
    }

    public synchronized static ServiceState getState(Service service) {
        return getOrCreateState(getServiceKey(service));
    }

    /**
     * Creates the entry on first use, so a stop or requestStop that comes before any start gets a
     * fresh state with started false.
     */
    private synchronized static ServiceState getOrCreateState(String key) {
        ServiceState state = states.get(key);
        if (state == null) {
            state = new ServiceState();
            states.put(key, state);
        }
        return state;
    }

    /**
     * Uses the app's package, as the component that getIntentKey reads does, so both reach the
     * same entry.
     */
    private static String getServiceKey(Service service) {
        Class<?> cls = service.getClass();
        return service.getPackageName() + "_" + cls.getName();
    }

    private static String getIntentKey(Intent intent) {
        // The intent must name an explicit component, because the key is built from its package
        // and class name.
        ComponentName cn = intent.getComponent();
        return cn.getPackageName() + "_" + cn.getClassName();
    }

    public synchronized static void startTrackedService(Context context, Intent intent) {
        getOrCreateState(getIntentKey(intent)).startService(context, intent);
    }

    public synchronized static void stopTrackedService(Context context, Intent intent) {
        getOrCreateState(getIntentKey(intent)).stopService(context, intent);
    }
}
