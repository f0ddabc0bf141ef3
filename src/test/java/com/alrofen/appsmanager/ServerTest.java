/*
 * Runs the HTTP server end to end. ServerActivity or the static ServerService calls ask for the
 * service, the test then runs it as the system would, and real HTTP requests on loopback check
 * what it serves. Before each test, setUp supplies a free port through the "port_int" preference
 * and a new export folder holding one empty APK, and it clears the static start/stop state. The
 * tests cover starting and stopping from the screen, restarting on request or on a connectivity
 * change with new settings, and a stop that arrives before the service is ready.
 */
package com.alrofen.appsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Binding to port 0 lets the OS pick a free port, and the socket is closed at once so the
        // server can take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server reads its port from this preference.
        app.getSharedPreferences("sp_env", Activity.MODE_PRIVATE).edit().putInt("port_int", port).commit();
        App.exportPath = tmp.newFolder("AppsManager").getPath() + "/";
        new File(App.exportPath, "Notes_2.1.apk").createNewFile();
        // The start and stop handshake is static; each test starts from a new process's state.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ForegroundServices.class, "states")).clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service that the app asked the system to start, as the system would. */
    private ServiceController<ServerService> runStartedService() {
        // Fails if nothing asked for the service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        ServiceController<ServerService> controller = Robolectric.buildService(ServerService.class, intent);
        // startCommand(0, 1) passes no flags and start id 1, and the idle runs what the service
        // posts to the main thread while starting.
        controller.create().startCommand(0, 1);
        idle();
        return controller;
    }

    private String get(String path) throws Exception {
        // getInputStream waits for the server's answer, and a closed server makes it throw
        // ConnectException.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // Disconnecting closes the connection after each request, so a request after a stop
            // has to open a new one.
            connection.disconnect();
        }
    }

    @Test
    public void startsServesAndStopsTheExportFolder() throws Exception {
        ServerActivity activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
        idle();
        Button start = activity.findViewById(R.id.start_server);
        Button stop = activity.findViewById(R.id.stop_server);
        TextView status = activity.findViewById(R.id.server_status);
        // Before any start, the screen shows Stopped with Start enabled.
        assertTrue(start.isEnabled());
        assertEquals("Stopped", status.getText().toString());

        start.performClick();
        ServiceController<ServerService> service = runStartedService();

        // The root page lists the export folder's files.
        assertTrue(get("/").contains("Notes_2.1.apk"));
        assertEquals("Serving at http://" + AppUtils.getLocalIp(app) + ":" + port, status.getText().toString());
        // A QR image of the serving address is shown while the server runs.
        assertNotNull(shadowOf(((ImageView) activity.findViewById(R.id.qr_view)).getDrawable()));
        assertTrue(stop.isEnabled());
        assertEquals(app.getString(R.string.noti_server_started),
                shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));

        stop.performClick();
        // Stop only asks the system, and destroy below plays the system's part.
        assertEquals(ServerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        idle();
        // The status and buttons reset once the service is gone.
        assertEquals("Stopped", status.getText().toString());
        assertTrue(start.isEnabled());
        try {
            get("/");
            throw new AssertionError("the server still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void restartsOnRequestWithTheNewSettings() throws Exception {
        // This is the same start path the Start button uses, without the screen.
        ServerService.launchServer(app);
        ServiceController<ServerService> service = runStartedService();
        // This file sits at the top of external storage, outside the export folder.
        new File(Environment.getExternalStorageDirectory(), "top.txt").createNewFile();
        app.getSharedPreferences("sp_env", Activity.MODE_PRIVATE).edit().putBoolean("fullpath", true).commit();

        // The restart rereads the settings, so the fullpath change takes effect.
        ServerService.requestRestart(app);
        idle();

        // "full path" serves all of the external storage instead of the export folder.
        String listing = get("/");
        assertTrue(listing.contains("top.txt"));
        assertFalse(listing.contains("Notes_2.1.apk"));
        service.destroy();
    }

    @Test
    public void restartsWhenTheNetworkChanges() throws Exception {
        ServerService.launchServer(app);
        ServiceController<ServerService> service = runStartedService();
        // Moving the export folder changes nothing on its own until a restart.
        App.exportPath = tmp.newFolder("moved").getPath() + "/";
        new File(App.exportPath, "Moved_1.0.apk").createNewFile();

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is reported before the broadcast, so the service sees a usable
        // network when it reacts.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        // The restarted server serves the new folder.
        assertTrue(get("/").contains("Moved_1.0.apk"));
        service.destroy();
    }

    @Test
    public void stopBeforeTheServiceIsReadyIsHeldUntilItIs() {
        // A first run, stopped once it was ready, leaves nothing that would stop the next one early.
        ServerService.launchServer(app);
        ServiceController<ServerService> first = runStartedService();
        // Once the service has run, a stop goes to the system as a stop request.
        ServerService.stopServer(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
        first.destroy();

        ServerService.launchServer(app);
        ServerService.stopServer(app);
        // The service has not started yet, so nothing is stopped; it stops itself once it is ready.
        assertNull(shadowOf(app).getNextStoppedService());
        // The held stop is applied as soon as the service starts, by the service stopping itself.
        ServiceController<ServerService> service = runStartedService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
