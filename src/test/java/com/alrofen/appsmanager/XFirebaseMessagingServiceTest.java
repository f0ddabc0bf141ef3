/*
 * Tests XFirebaseMessagingService under Robolectric by handing RemoteMessage objects straight to
 * onMessageReceived and reading the result through the NotificationManager shadow. The first test
 * posts two notifications and picks one out. It then launches MainActivity with that
 * notification's content intent, as a tap would, and checks that BrowserActivity is started with
 * the message's link, and that recreating MainActivity does not start it again. The second test
 * checks that a message with no notification part posts nothing.
 */
package com.alrofen.appsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XFirebaseMessagingServiceTest {

    @Test
    public void aMessageNotifiesAndItsLinkOpensInTheBrowser() throws Exception {
        XFirebaseMessagingService service = Robolectric.setupService(XFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage("sender", Map.of("link", "http://127.0.0.1:8864/"),
                new RemoteMessage.Notification(null, "New version", null)));
        // A second message, a second later, with a link of its own.
        Thread.sleep(1000);
        service.onMessageReceived(new RemoteMessage("sender", Map.of("link", "http://127.0.0.1:8864/other"),
                new RemoteMessage.Notification(null, "Other", null)));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // If both messages used the same notification id and tag, the second would replace the
        // first and the count would be 1.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // The shadow's list order is not relied on, so the notification is picked out by its
        // title.
        Notification notification = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "New version".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // The message body is null, so this text comes from the service itself.
        assertEquals("You got a new Message", notification.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent gives the Intent wrapped by the PendingIntent, which stands in for a tap
        // on the notification.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, opened).setup();
        Intent browser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // Getting the first link, not the second, shows that each notification's intent keeps its
        // own message's link.
        assertEquals("http://127.0.0.1:8864/", browser.getStringExtra("url"));
        // Recreated (a rotation), it does not open the link again.
        main.recreate();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void aDataOnlyMessageShowsNothing() {
        XFirebaseMessagingService service = Robolectric.setupService(XFirebaseMessagingService.class);
        // A null notification part makes this a data-only message.
        service.onMessageReceived(new RemoteMessage("sender", Map.of("link", "http://127.0.0.1:8864/"), null));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
