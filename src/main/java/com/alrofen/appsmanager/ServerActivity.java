/*
 * Shows the local file server's state and lets the user start or stop it through ServerService.
 * The controls stay disabled until a status broadcast arrives. onCreate registers a local receiver
 * for the three SERVER_* actions and then calls ServerService.queryStatus, and each action sets
 * the buttons, the QR image and the status text. The port is read once in onCreate and used for
 * the browser link, the QR code and the ad check, so a port saved later only shows here once the
 * activity is created again. An ad is requested one second after creation unless the purchase
 * check reports ad-free.
 */
package com.alrofen.appsmanager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ServerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * pathView shows the folder being served; statusView shows the address or the state text.
     */
    private TextView statusView,pathView;
    private ImageView qrView;
    private BroadcastReceiver statusReceiver;
    private Button startButton, stopButton;
    /**
     * Filled from preferences in onCreate; it is -1 only until then.
     */
    private int port = -1;
    /**
     * Taken from the "exported" intent extra; when true, the exported menu item closes this screen
     * instead of opening another ExportedActivity on top.
     */
    private boolean exported = false;

    /**
     * On API 23 and later the write permission is checked at run time. If it is missing, the user
     * gets a toast and is sent to this app's settings page, and the caller gets false. Older
     * versions grant it at install time, so the method returns true there.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this,R.string.no_permission,Toast.LENGTH_SHORT).show();
                IntentHelper.openAppSettings(this, getPackageName());
                return false;
            }
        }
        return true;
    }

    private void loadAd() {
        final AdView adView = findViewById(R.id.adView);
        // Hidden up front and made visible only in onAdLoaded, so a failed or skipped request
        // leaves no empty ad space.
        adView.setVisibility(View.GONE);
        // no ads when the server runs on port 1987
        if(port!= 1987){
            if(!PurchaseChecker.isAdFree(this)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.d("AppsManager", "onAdFailedToLoad:" + errorCode);
                        adView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.d("AppsManager", "onAdLoaded");
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    public void clickLink(final View link) {
        Intent intent=new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://" +AppUtils.getLocalIp(this)+":"+port));
        try {
            this.startActivity(intent);
        }catch (final Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // One listener serves both buttons, which are told apart by identity.
        if(view==startButton){
            ServerService.launchServer(this);
        }else if(view==stopButton){
            ServerService.stopServer(this);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        pathView=findViewById(R.id.serve_path);
        Intent intent=getIntent();
        exported=intent.getBooleanExtra("exported",false);
        qrView = findViewById(R.id.qr_view);
        // Everything starts disabled and red until the first status broadcast says which state the
        // server is in.
        qrView.setEnabled(false);
        statusView = findViewById(R.id.server_status);
        statusView.setTextColor(Color.RED);
        statusView.setEnabled(false);
        startButton = this.findViewById(R.id.start_server);
        stopButton = this.findViewById(R.id.stop_server);
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        startButton.setEnabled(false);
        stopButton.setEnabled(false);
        port= ServerService.getServerPort(this);
        pathView.setText(ServerService.getServerPath(this));
        // Registered with LocalBroadcastManager, so onReceive runs on the main thread and can
        // touch views directly.
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();
                if(action!=null){
                    switch (action){
                        // Sent while the service is starting or stopping. Both buttons are off, so
                        // no second request can be issued during the transition.
                        case "example.appsmanager.SERVER_UNKNOWN":
                            startButton.setEnabled(false);
                            stopButton.setEnabled(false);
                            qrView.setImageResource(R.mipmap.ic_launcher);
                            qrView.setEnabled(false);
                            statusView.setText(R.string.server_status_fetching);
                            statusView.setTextColor(Color.YELLOW);
                            statusView.setEnabled(false);
                            break;
                        case "example.appsmanager.SERVER_STARTED":
                            startButton.setEnabled(false);
                            stopButton.setEnabled(true);
                            String localIP = AppUtils.getLocalIp(ServerActivity.this);
                            Bitmap bitmap=QrCodeGenerator.createQrCode("http://"+localIP+":"+port,800,800);
                            if(bitmap!=null){
                                qrView.setImageBitmap(bitmap);
                            }else{
                                // A null bitmap from the generator falls back to the launcher
                                // icon.
                                qrView.setImageResource(R.mipmap.ic_launcher);
                            }
                            qrView.setEnabled(true);
                            statusView.setText(getString(R.string.server_status_started, localIP, port));
                            statusView.setTextColor(Color.BLACK);
                            statusView.setEnabled(true);
                            break;
                        case "example.appsmanager.SERVER_STOPPED":
                            startButton.setEnabled(true);
                            stopButton.setEnabled(false);
                            qrView.setImageResource(R.mipmap.ic_launcher);
                            qrView.setEnabled(false);
                            statusView.setText(R.string.server_status_stopped);
                            statusView.setTextColor(Color.RED);
                            statusView.setEnabled(false);
                            break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("example.appsmanager.SERVER_UNKNOWN");
        filter.addAction("example.appsmanager.SERVER_STARTED");
        filter.addAction("example.appsmanager.SERVER_STOPPED");
        // Registered before queryStatus so the state reply it triggers is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
        ServerService.queryStatus(this);
        // The Handler is created on the main thread here, so loadAd runs on the UI thread one
        // second later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        },1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.server, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity's
        // views.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_exported:
                if (exported) {
                    finish();
                } else {
                    if (checkStoragePermission()) {
                        Intent intent = new Intent(this, ExportedActivity.class);
                        intent.putExtra("server", true);
                        startActivity(intent);
                    }
                }
                break;
            case android.R.id.home:
                this.onBackPressed();
                break;
        }
        // Every item, including ones not matched above, is reported as handled.
        return true;
    }

}
