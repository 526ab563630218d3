package com.selraria.aptraderplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String ROOM = "https://talk.chatservice.example/apt/room/3";
    private final MainApp app = (MainApp) RuntimeEnvironment.getApplication();

    /** The push service's part: a message reaches the app's messaging service. */
    private static void push(String title) {
        Map<String, String> data = new HashMap<>();
        data.put("pkt", "<PKT><GBN>9000</GBN><MSG>새 메시지</MSG><URL>" + ROOM + "</URL></PKT>");
        data.put("TIT", title);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private static String popUpText(NotiActivity noti) {
        return ((TextView) noti.findViewById(R.id.act_noti_message)).getText().toString();
    }

    @Test
    public void pushPostsANotificationOpeningTheRoomAndShowsThePopUp() {
        push("APT 거래");

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("APT 거래", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("새 메시지", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ROOM, open.getStringExtra("ROOM_URL"));

        Intent popUp = shadowOf(app).getNextStartedActivity();
        assertEquals(NotiActivity.class.getName(), popUp.getComponent().getClassName());
        assertEquals("APT 거래", popUpText(Robolectric.buildActivity(NotiActivity.class, popUp).setup().get()));
    }

    @Test
    public void openPopUpTakesTheNewerMessageAndClosesAfterThirtySeconds() {
        NotiActivity noti = Robolectric.buildActivity(NotiActivity.class).setup().get();

        push("두 번째");
        assertEquals("두 번째", popUpText(noti));
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(noti.isFinishing());
    }
}
