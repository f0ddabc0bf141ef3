/*
 * Shows crash reports. installCrashHandler replaces the default uncaught-exception handler with
 * one that builds a report, starts this activity in a fresh task with the report as the "msg"
 * extra, and then kills the process. The report holds a timestamp, a device and app version block,
 * and the stack traces of the exception and its causes. The activity shows it in a scrolling text
 * view and offers three actions: exit, sharing the text through a chooser, or a relaunch scheduled
 * one second later with AlarmManager.
 */
package com.alrofen.appsmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ErrorActivity extends AppCompatActivity {


    private TextView messageView;
    /**
     * Null when the activity starts without a "msg" extra; clickReport then only shows a toast.
     */
    String errorMessage;


    private static String buildDeviceInfo(Context context){
        String buildVersionCode = Build.VERSION.SDK_INT+"";
        // "N/a" stays in the report when the package info lookup fails.
        String appVersionName = "N/a";
        String appVersionCode = "N/a";

        try {
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "\n*****************************\n"
                + "Manufacturer : " + Build.MANUFACTURER + "\n"
                + "Model        : " + Build.MODEL               + "\n"
                + "Version      : " + Build.VERSION.RELEASE           + "\n"
                + "SDK          : " + buildVersionCode          + "\n"
                + "VersionName  : " + appVersionName            + "\n"
                + "VersionCode  : " + appVersionCode            + "\n"
                + "*****************************\n";
    }

    private void restartApp() {
        //restart
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0, so after
        // repeated restarts only the newest launch remains scheduled.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alm != null) {
            // RTC uses wall-clock time and does not wake the device, so the launch fires about one
            // second from now, or later if the device is asleep.
            alm.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        } else {
            Toast.makeText(this,"Can't Reboot automatically", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    public static void startErrorActivity(Context context, Throwable e){
        SimpleDateFormat sf = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.getDefault());
        String strDate = sf.format(new Date());
        String deviceInfo = buildDeviceInfo(context);
        String stack = getStackTraceText(e);
        Intent intent = new Intent(context, ErrorActivity.class);
        // NEW_TASK is required when the context is not an activity, as with the Application passed
        // by App; CLEAR_TASK, which only works together with it, removes the activities already in
        // the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The report is the yy-MM-dd HH:mm:ss timestamp, then the device block (which begins with
        // a newline), then the stack text.
        intent.putExtra("msg", strDate + deviceInfo + stack);
        context.startActivity(intent);
    }

    private static String getStackTraceText(Throwable e) {
        Throwable cause;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintWriter writer = new PrintWriter(out);
        // After the top-level trace, each cause in the chain is printed again as its own full
        // trace.
        e.printStackTrace(writer);
        cause = e.getCause();
        while (cause != null){
            cause.printStackTrace(writer);
            cause = cause.getCause();
        }
        // Closing flushes the PrintWriter into the byte buffer; reading the buffer earlier could
        // return partial text.
        writer.close();
        return new String(out.toByteArray());
    }

    public static void installCrashHandler(Context context) {
        Thread.UncaughtExceptionHandler def = Thread
                .getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                // The report screen is started first, and both branches then end the process; the
                // saved handler is only checked for null and is not invoked.
                startErrorActivity(context, e);
                if (def != null) {
                    Log.e("ErrorActivity", "def.uncaughtException(t, e)");
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    Log.e("ErrorActivity", "def is null, Now Kill Process!");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

            }
        });
    }

    public void clickExit(View view) {
        finish();
        // Kills the whole process after finishing, so no other activity of the app stays alive.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void clickReport(View view) {
        if (errorMessage != null){
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, errorMessage);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, "Report error by:"));
        }else {
            Toast.makeText(this, "Nothing to report", Toast.LENGTH_SHORT).show();
        }
    }

    public void clickRestart(View view) {
        restartApp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ErrorActivity", "ErrorActivity onCreate:>>>>>>>");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        messageView = findViewById(R.id.msg);
        // Lets the text view scroll long stack traces by itself.
        messageView.setMovementMethod(new ScrollingMovementMethod());
        errorMessage = getIntent().getStringExtra("msg");
        if (errorMessage !=  null) {
            messageView.setText(errorMessage);
        }
    }



}
