package com.alrofen.appsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {

    @Test
    public void aCrashOpensTheErrorScreenWhichReportsRestartsAndExits() {
        Application app = RuntimeEnvironment.getApplication();
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), crash.getComponent().getClassName());
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, crash).setup().get();
        String message = ((TextView) activity.findViewById(R.id.msg)).getText().toString();
        assertTrue(message.contains("java.lang.IllegalStateException: boom"));
        assertTrue(message.contains("SDK          : 35"));

        activity.clickReport(null);
        Intent report = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertEquals(message, report.getStringExtra(Intent.EXTRA_TEXT));

        activity.clickRestart(null);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        ErrorActivity exiting = Robolectric.buildActivity(ErrorActivity.class, crash).setup().get();
        exiting.clickExit(null);
        assertTrue(exiting.isFinishing());
    }
}
