/*
 * Runs a SimpleWebServer inside a service and keeps the server screen informed of its state. Each
 * start command, restart broadcast or network change goes through tryStartServer. That method
 * stops any running server, reads the port and folder from the "sp_env" preferences again, posts
 * the ongoing notification and starts a new server; if this fails, the service stops itself. The
 * state field tracks the server's lifecycle, and each change is announced as one of three local
 * SERVER_* broadcasts. Status queries arrive as a global ordered broadcast, and restart requests
 * arrive as a local one. Static helpers let other screens read the settings and start, stop, query
 * or restart the service without binding to it.
 */
package com.alrofen.appsmanager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.iki.elonen.SimpleWebServer;

import java.io.File;
import java.io.IOException;

public class ServerService extends Service implements NetworkMonitor.NetworkChangeListener {

    private enum ServiceState {
        idle,
        starting,
        started,
        stopping,
        stopped
    }
    /**
     * A fixed id, so each call to startForegroundNotification replaces the same notification and
     * onDestroy can cancel it.
     */
    private int notificationId = 35;
    /**
     * Copied from preferences at each start; the notification text reads it.
     */
    private int port = -1;
    /**
     * Non-null only between a successful construction in startServer and the next shutdownServer,
     * which clears it.
     */
    private SimpleWebServer server;
    private NetworkMonitor networkMonitor;
    private ServiceState state = ServiceState.idle;
    private BroadcastReceiver statusReceiver, restartReceiver;
    private Notification notification;
    NotificationManager notificationManager;

    /**
     * Shuts down the current server first, so a restart picks up a changed port or folder. The
     * order is: stop the old server, read the settings, post the notification, announce
     * SERVER_UNKNOWN, then start. It returns false only when start() throws, and by then the
     * service has already called stopSelfSafe.
     */
    private boolean startServer() {
        shutdownServer(false);
        // Read before startForegroundNotification because the notification text shows this port.
        port=getServerPort(this);
        String serverPath = getServerPath(this);
        startForegroundNotification();
        ForegroundServices.requestStop(this);
        state = ServiceState.starting;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("example.appsmanager.SERVER_UNKNOWN"));
        if (server == null) {
            // Serves files from serverPath on the port read above.
            server =new SimpleWebServer(null,port,new File(serverPath),false);
            try {
                server.start();
                Toast.makeText(this, R.string.toast_server_started, Toast.LENGTH_SHORT).show();
                notifyStarted();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this,getString(R.string.toast_server_error)+e.getMessage(), Toast.LENGTH_SHORT).show();
                stopSelfSafe();
                return false;
            }
        }else{
            Toast.makeText(this,getString(R.string.toast_server_started), Toast.LENGTH_SHORT).show();
            notifyStarted();
            return true;
        }
    }

    /**
     * With the "fullpath" preference on, the whole external storage root is served, with a
     * trailing slash. Otherwise the export folder held in App.exportPath is served, which
     * SettingsActivity updates when a new path is saved.
     */
    public static String getServerPath(Context context){
        if(context.getSharedPreferences("sp_env",Context.MODE_PRIVATE).getBoolean("fullpath",false)){
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }else{
            return App.exportPath;
        }
    }

    /**
     * Defaults to 8864 when no port has been saved; SettingsActivity saves only values from 1 to
     * 65535.
     */
    public static int getServerPort(final Context context){
        return context.getSharedPreferences("sp_env", Context.MODE_PRIVATE).getInt("port_int", 8864);
    }

    private void notifyStarted() {
        state = ServiceState.started;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("example.appsmanager.SERVER_STARTED"));
    }

    /**
     * Maps the five internal states to three actions: idle and stopped send SERVER_STOPPED,
     * started sends SERVER_STARTED, and starting and stopping send SERVER_UNKNOWN.
     */
    private void broadcastState() {
        switch (state) {
            case idle:
            case stopped:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("example.appsmanager.SERVER_STOPPED"));
                break;
            case started:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("example.appsmanager.SERVER_STARTED"));
                break;
            case starting:
            case stopping:
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("example.appsmanager.SERVER_UNKNOWN"));
                break;
        }
    }

    /**
     * A running service answers by re-sending its state locally through broadcastState. Either
     * way, local receivers such as ServerActivity's get one of the SERVER_* actions.
     */
    public static void queryStatus(Context context) {
        // the result code stays canceled when no running service answers the query
        context.sendOrderedBroadcast(new Intent("example.appsmanager.ACTION_STATUS"), null,new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (getResultCode() == Activity.RESULT_CANCELED) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("example.appsmanager.SERVER_STOPPED"));
                        }
                    }
                }, null,Activity.RESULT_CANCELED, null, null);
    }

    /**
     * Sent locally, so it reaches only a service in this process that has registered its restart
     * receiver; with none registered, nothing happens.
     */
    public static void requestRestart(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("example.appsmanager.ACTION_RESTART"));
    }

    private void startForegroundNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "example.appsmanager_note");
        Intent intent = new Intent(this, ServerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent across restarts and
        // updates it in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.noti_server_started));
        // Read on each call, so a restart after a network change shows the current address.
        String localIP = AppUtils.getLocalIp(this);
        builder.setContentText(localIP+":"+port);
        builder.setTicker(getString(R.string.noti_tap_to_check));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_server_note_icon);
        builder.setAutoCancel(false);
        notification = builder.build();
        try {
            // From API 26 the notification makes the service a foreground service; before that it
            // is only posted as an ongoing notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(notificationId, notification);
            } else {
                notificationManager.notify(notificationId, notification);
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Starts the service through ForegroundServices; the web server itself is started later in
     * onStartCommand.
     */
    public static void launchServer(Context context) {
        Log.d("ServerService.java",
                "startServer...");
        Intent server = new Intent(context, ServerService.class);
        ForegroundServices.startTrackedService(context, server);
    }

    /**
     * The null checks make repeated calls do nothing after the first.
     */
    private void unregisterReceivers(){
        if(statusReceiver!=null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        if(restartReceiver!=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(restartReceiver);
            restartReceiver=null;
        }
    }

    /**
     * The status receiver is registered on the context so it receives the ordered ACTION_STATUS
     * broadcast from queryStatus. The restart receiver uses LocalBroadcastManager to match
     * requestRestart.
     */
    private void registerReceivers(){
        if(statusReceiver==null){
            statusReceiver=new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Changing the result code from RESULT_CANCELED tells queryStatus's final
                    // receiver that a service answered.
                    setResultCode(Activity.RESULT_OK);
                    broadcastState();
                }
            };
        }
        registerReceiver(statusReceiver,new IntentFilter("example.appsmanager.ACTION_STATUS"));
        if(restartReceiver==null){
            restartReceiver=new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("ServerService.java",
                            "Receive start");
                    ServerService.this.tryStartServer();
                }
            };
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(restartReceiver, new IntentFilter("example.appsmanager.ACTION_RESTART"));
    }

    /**
     * Unless ForegroundServices reports a pending stop, the foreground notification is posted
     * again before stopSelf.
     */
    private void stopSelfSafe() {
        Log.d("ServerService.java",
                "stopSelfSafe");
        if(!ForegroundServices.getState(this).isStopPending()) {
            startForegroundNotification();
        }
        stopSelf();
    }

    public static void stopServer(Context context) {
        Log.d("ServerService.java",
                "stopServer...");
        Intent server = new Intent(context, ServerService.class);
        ForegroundServices.stopTrackedService(context, server);
    }

    /**
     * Announces SERVER_UNKNOWN while stopping and SERVER_STOPPED afterwards. The toast appears
     * only when notify is true, which onDestroy passes and startServer does not, so a restart
     * shows no "stopped" toast.
     */
    private void shutdownServer(boolean notify) {
        state = ServiceState.stopping;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("example.appsmanager.SERVER_UNKNOWN"));
        // The isAlive check skips stop for a server that is not running.
        if (server != null && server.isAlive()) {
            server.stop();
        }
        if (notify) {
            Toast.makeText(this, R.string.toast_server_stopped, Toast.LENGTH_SHORT).show();
        }
        server = null;
        state = ServiceState.stopped;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("example.appsmanager.SERVER_STOPPED"));
    }

    /**
     * The common entry point for start commands, restart broadcasts and network changes.
     */
    private void tryStartServer() {
        if (!startServer()) {
            Log.d("ServerService.java",
                    "tryStartServer failed!");
            stopSelfSafe();
        }
    }

    @Override
    public void onNetworkChanged(int status) {
        // Any network change restarts the server whatever the status value is, which also
        // refreshes the address in the notification.
        tryStartServer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d("ServerService.java",
                "onCreate begin");
        super.onCreate();
        registerReceivers();
        notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the channel must exist before startForeground posts on it. Low
            // importance with sound and vibration off keeps the ongoing notification quiet.
            NotificationChannel notificationChannel = new NotificationChannel("example.appsmanager_note", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        state = ServiceState.idle;
        // This service is both the context and the listener, so network changes arrive in
        // onNetworkChanged.
        networkMonitor=new NetworkMonitor(this,this);
        networkMonitor.enableNotify();
        Log.d("ServerService.java",
                "onCreate end");
    }

    @Override
    public void onDestroy() {
        Log.d("ServerService.java",
                "onDestroy start");
        super.onDestroy();
        // The receivers are removed first, so no status query or restart request reaches the
        // service while it is being torn down.
        unregisterReceivers();
        shutdownServer(true);
        networkMonitor.unregister();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            notificationManager.cancel(notificationId);
        }
        Log.d("ServerService.java",
                "onDestroy end");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ServerService.java",
                "onStartCommand begin");
        // A null intent comes from the system recreating the service rather than from
        // launchServer; in that case the service stops instead of starting a server.
        if (intent != null) {
            tryStartServer();
        } else {
            stopSelfSafe();
        }
        Log.d("ServerService.java",
                "onStartCommand end");
        // The default return value asks the system to recreate the service after it is killed,
        // which is when the null intent above appears.
        return super.onStartCommand(intent, flags, startId);
    }
}
