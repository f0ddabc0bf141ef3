/*
 * Turns incoming Firebase Cloud Messaging messages into local notifications. onMessageReceived
 * reads the notification payload and the optional "link" data field, and only messages that carry
 * a notification payload are shown. showMessageNotification builds a notification that opens
 * MainActivity with the link as an extra, and fills in a default title or text when either is
 * missing. New registration tokens are only logged.
 */
package com.alrofen.appsmanager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Optional;

public class XFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);

    Log.d("XFirebaseMessagingService", "onMessageReceived:" + remoteMessage.getFrom());
    final RemoteMessage.Notification messageNotification = remoteMessage.getNotification();
    final Map<String, String> data = remoteMessage.getData();
    // A missing "link" key yields null, which becomes an empty Optional below.
    String link = data != null ? data.get("link") : null;
    if (messageNotification != null) {
      final String channel = messageNotification.getChannelId();
      final String title = messageNotification.getTitle();
      final String body = messageNotification.getBody();
      showMessageNotification(Optional.ofNullable(channel), Optional.ofNullable(title), Optional.ofNullable(body), Optional.ofNullable(link));
    }
  }

  private void showMessageNotification(Optional<String> channel,Optional<String> title, Optional<String> body,Optional<String> link) {
    final Intent intent = new Intent(this, MainActivity.class);
    // CLEAR_TOP closes any activities above an existing MainActivity in the task when the
    // notification is tapped.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    link.ifPresent(s -> intent.putExtra("link", s));
    // Seconds since the epoch, so two messages in the same second share an id and the later
    // notification replaces the earlier one.
    final int notificationId = (int) (System.currentTimeMillis() / 1000);
    // The notification's own id as the request code, so each notification keeps its own link.
    final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "example.appsmanager");
    builder.setSmallIcon(R.mipmap.ic_launcher);
    builder.setContentTitle(title.orElse("Fast Apps Manager"));
    builder.setContentText(body.orElse("You got a new Message"));
    builder.setAutoCancel(true);
    builder.setSound(defaultSoundUri);
    builder.setContentIntent(pendingIntent);
    // A channel named in the message replaces the default channel given to the builder.
    channel.ifPresent(builder::setChannelId);
    final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // On API 26 and later the default channel is deleted and created again before each post, so
      // it exists when notify runs.
      notificationManagerCompat.deleteNotificationChannel("example.appsmanager");
      final NotificationChannel notificationChannel=new NotificationChannel("example.appsmanager", "Fast Apps Manager Update Notify",NotificationManager.IMPORTANCE_DEFAULT);
      notificationManagerCompat.createNotificationChannel(notificationChannel);
    }

    notificationManagerCompat.notify(notificationId, builder.build());
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    Log.d("XFirebaseMessagingService", "onNewToken:" + token);
  }
}
