/*
 * Drives AUGCFirebaseMessagingService directly with hand-built messages. Through Robolectric's
 * notification manager shadow it checks the posted notifications: their channel, their texts and
 * the URL their tap opens. One test checks the token callback through the captured log.
 */
package com.brilanex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AUGCFirebaseMessagingServiceTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own service.
     */
    private final AUGCFirebaseMessagingService service =
        Robolectric.setupService(AUGCFirebaseMessagingService.class);
    private final NotificationManager manager = service.getSystemService(NotificationManager.class);

    private Notification deliver(RemoteMessage message) {
        service.onMessageReceived(message);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification must be posted per message; a second one, or none, fails here
        // before any field is read.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void dataWinsOverNotificationAndTapOpensUrl() {
        String body = "La asamblea general se celebrará el jueves a las 18:00 en la sede";
        Map<String, String> data = new HashMap<>();
        data.put("title", "Asamblea");
        data.put("body", body);
        data.put("url", "https://calendar.example/noticias/7");
        // The notification block carries a different title and text, so passing shows that the
        // data map takes precedence over it.
        Notification n = deliver(new RemoteMessage(data,
            new RemoteMessage.Notification("Aviso", "Texto corto", null)));

        assertEquals("augc_noticias", n.getChannelId());
        NotificationChannel channel = manager.getNotificationChannel("augc_noticias");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Asamblea", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The body also fills the big-text extra, the expanded text of a BigTextStyle
        // notification.
        assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // getSavedIntent reads the intent wrapped by the PendingIntent, so this checks where a tap
        // goes and which URL it carries.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://calendar.example/noticias/7", tap.getStringExtra("notification_url"));
    }

    @Test
    public void eachNotificationOpensItsOwnUrl() throws Exception {
        for (String url : new String[] {"https://calendar.example/a", "https://calendar.example/b"}) {
            Map<String, String> data = new HashMap<>();
            data.put("url", url);
            service.onMessageReceived(new RemoteMessage(data, null));
            Thread.sleep(5);
        }

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        Intent first = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        Intent second = shadowOf(posted.get(1).contentIntent).getSavedIntent();
        // Two posted notifications with different URLs mean the second neither replaced the first
        // nor overwrote the extras of its tap intent.
        assertNotEquals(first.getStringExtra("notification_url"),
            second.getStringExtra("notification_url"));
    }

    @Test
    public void emptyMessageShowsAugcWithoutUrl() {
        // With no data and no notification block, the title falls back to AUGC and the text is
        // empty. No big text is set, and the tap opens the app without a URL, which MainActivity
        // treats as the home page.
        Notification n = deliver(new RemoteMessage(new HashMap<>(), null));

        assertEquals("AUGC", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(n.extras.containsKey(Notification.EXTRA_BIG_TEXT));
        assertFalse(shadowOf(n.contentIntent).getSavedIntent().hasExtra("notification_url"));
    }

    @Test
    public void newTokenIsLogged() {
        service.onNewToken("token-1");

        // ShadowLog keeps the Log calls made during the test; only the message is checked, not the
        // token.
        assertTrue(ShadowLog.getLogsForTag("AUGCFirebase").stream()
            .anyMatch(log -> log.msg.equals("Nuevo token FCM recibido")));
    }
}
