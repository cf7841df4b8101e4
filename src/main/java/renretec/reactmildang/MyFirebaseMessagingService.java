/*
 * Handles incoming push messages. For a message with a notification part, it opens the title and
 * body as a dialog in the running page through MainActivity and posts a system notification.
 * Tapping that notification reopens MainActivity with the message's pushUrl data value as its
 * start address. Data-only messages are logged and then ignored.
 */
package renretec.reactmildang;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String TAG_LOG = "pcy";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG_LOG, "Message data payload: " + remoteMessage.getData());
            Log.d(TAG_LOG, "Message data payload: " + remoteMessage.getData().get("pushUrl"));
        }

        // Check if message contains a notification payload.
        Log.d(TAG_LOG, "Message Notification Body");
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG_LOG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        } else {
            // A data-only message has no title or body to show or notify
            return;
        }

        Map<String, String> params = remoteMessage.getData();
        // The data map is wrapped only to read pushUrl. get throws JSONException when that key is
        // missing, which skips the in-page dialog, but the notification below is still posted.
        JSONObject object = new JSONObject(params);
        try {
            Log.e(TAG_LOG, "pushUrl : " + object.get("pushUrl").toString());
            String name = remoteMessage.getNotification().getTitle();
            String message = remoteMessage.getNotification().getBody();
            // Runs on the service's thread; sendMessage moves the page call to the UI thread.
            MainActivity.getInstance().sendMessage(name, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG_LOG, "message = " + remoteMessage);
        sendNotification(remoteMessage);
    }

    /**
     * CLEAR_TOP reuses an existing MainActivity task instead of stacking a copy. FLAG_ONE_SHOT
     * lets the pending intent fire once. The fixed notify id 0 makes each new notification replace
     * the previous one. A missing pushUrl puts a null extra, which getStartUrl turns into
     * Constant.URL.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            intent.putExtra("pushUrl",remoteMessage.getData().get("pushUrl"));
        } catch (Exception e) {
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Log.d(TAG_LOG, "Message Notification Body");
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setTicker(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setOngoing(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG_LOG, "1111");

            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            // Both branches use the same icon; only Lollipop and later also get a transparent
            // accent color.
            notificationBuilder.setColor(getResources().getColor(android.R.color.transparent));
        } else {
            Log.d(TAG_LOG, "2222");

            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }
}
