/*
 * Delivers two push messages as the platform would and checks the notifications that get posted. A
 * message with no title posts nothing. A full message posts one notification whose title, ticker,
 * text, count, icon and big picture come from its extras. Registration must finish first. The
 * picture URL asks the stub backend for a red image, which is why one pixel is compared with
 * Color.RED.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.quaderia.sdk.test.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class XplodePushReceiveTest extends SdkTestSupport {

    /**
     * A platform drawable, so the id is valid in any app and can be compared with
     * Notification.icon.
     */
    private static final int ICON = android.R.drawable.stat_notify_chat;

    @Test
    public void aQuaderiaMessagePostsOneNotificationAndOneWithoutTitleNone() throws Exception {
        startHost();
        Application app = RuntimeEnvironment.getApplication();
        XplodePush.register("123456789", ICON);
        // Registration runs in the background, and the stored flag shows it has finished.
        waitFor("registered", () -> app.getSharedPreferences("quaderia.sdk.preferences", Context.MODE_PRIVATE)
                .getBoolean("GCM.registered", false));
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        deliver(message().putExtra("tickerTitle", "ticker"));
        assertEquals(0, notifications.size());

        deliver(message().putExtra("title", "Hello").putExtra("tickerTitle", "New level")
                .putExtra("description", "Play it now").putExtra("count", "3")
                .putExtra("bigImageUrl", backend.getUrl() + "/images/x.png?color=FF0000"));
        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New level", n.tickerText.toString());
        assertEquals("Play it now", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The count extra is sent as the string 3 and must come out as the notification's number.
        assertEquals(3, n.number);
        assertEquals(ICON, n.icon);
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertNotNull(picture);
        assertEquals(Color.RED, picture.getPixel(0, 0));
    }

    private static Intent message() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "quaderia");
    }

    /** As GCM delivers it: the ordered broadcast to the receiver, then the service it starts. */
    private static void deliver(Intent message) {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is ordered, as the platform sends this action, and the receiver must start
        // XplodePushService.
        app.sendOrderedBroadcast(message, null);
        waitFor("service started", () -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(XplodePushService.class.getName(), started.getComponent().getClassName());
        // The controller only creates the service, so onHandleIntent is called directly on the
        // test thread before the notifications are counted.
        Robolectric.buildService(XplodePushService.class, started).create().get().onHandleIntent(started);
    }
}
