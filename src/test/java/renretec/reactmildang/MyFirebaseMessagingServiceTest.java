/*
 * Checks that a push message becomes a notification whose tap intent carries pushUrl. While
 * MainActivity runs, a message with a pushUrl must also be shown on its page through a JavaScript
 * call. receive builds the message as FCM delivers it, hands it to the service and runs the main
 * looper. It then checks the title and text of notification 0 and returns that notification.
 */
package renretec.reactmildang;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    // As FCM delivers it: data entries as plain keys, the notification part as gcm.n.*
    private static Notification receive(MyFirebaseMessagingService service, String title, String pushUrl) {
        Bundle bundle = new Bundle();
        // With gcm.n.e set to 1, RemoteMessage.getNotification gives the title and body; without
        // it, the message counts as data only.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", "Class starts");
        bundle.putString("pushUrl", pushUrl);
        service.onMessageReceived(new RemoteMessage(bundle));
        // Runs what the service posted to the main thread, such as the call into the page.
        shadowOf(getMainLooper()).idle();
        // Both messages are looked up under id 0.
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Class starts", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return notification;
    }

    @Test
    public void messageIsNotifiedAndShownOnTheRunningPageWhenItHasAPushUrl() throws Exception {
        // With no server the start ends at the failure dialog, which is left unanswered, so the
        // activity stays alive to receive the page call.
        MainActivity activity = MainActivityTest.launch(null);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Notification notification = receive(service, "Hi \"all\"", "http://localhost/class");
        assertEquals("http://localhost/class", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pushUrl"));
        // The quotes in the title are escaped for JavaScript: Hi "all" becomes Hi \"all\" inside
        // the string argument.
        String shown = "javascript:showMessageDialog(\"Hi \\\"all\\\"\", \"Class starts\")";
        assertEquals(shown, MainActivityTest.loadedUrl(activity));
        // A message without pushUrl still notifies but leaves the page as it was.
        receive(service, "Later", null);
        assertEquals(shown, MainActivityTest.loadedUrl(activity));
        // A data-only message, with no notification part
        Bundle dataOnly = new Bundle();
        dataOnly.putString("pushUrl", "http://localhost/class");
        // Passes as long as a message with no notification part doesn't throw; nothing else is
        // asserted.
        service.onMessageReceived(new RemoteMessage(dataOnly));
    }
}
