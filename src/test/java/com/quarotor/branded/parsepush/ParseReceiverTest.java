/*
 * Checks the push path end to end under Robolectric. Each push is a Parse receive broadcast to the
 * app's own receiver, followed by an idle of the main looper so the receiver runs. summary reads
 * the group summary posted under ParseReceiver.NOTIFICATION_ID. The tests then inspect the shadow
 * notification manager, the broadcasts the app sent, the activities it started, and the
 * FirebaseAnalytics log lines.
 */
package com.quarotor.branded.parsepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;

import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ParseReceiverTest {

    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    private void push(String json) {
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE).setPackage(app.getPackageName())
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, json));
        // Idling runs the receiver, which Robolectric queues on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null until a push has been posted, and again after cancelAll.
     */
    private Notification summary() {
        return shadowOf(notificationManager).getNotification(ParseReceiver.NOTIFICATION_ID);
    }

    @Test
    public void pushPostsSummaryAndChildWithItsTitleAndText() {
        push("{\"title\":\"News\",\"alert\":\"Hello\"}");
        List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
        // The summary and one child, both carrying the push's title and alert.
        assertEquals(2, posted.size());
        assertNotNull(notificationManager.getNotificationChannel("branded_notification_channel"));
        for (Notification notification : posted) {
            assertEquals("branded_notification_channel", notification.getChannelId());
            assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        }
        // Only the notification under NOTIFICATION_ID carries the group summary flag.
        assertTrue((summary().flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @Test
    public void soundFollowsSoundKeyAndPushSoundsPreference() {
        // NotificationCompat keeps sound and defaults only below Android 8, where no channel decides them.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        push("{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}");
        // A push without a title uses the app name.
        assertEquals(app.getString(R.string.app_name), summary().extras.getString(Notification.EXTRA_TITLE));
        // A sound naming a raw resource file, here push-sound.wav for R.raw.push_sound, becomes
        // its android.resource uri.
        assertEquals("android.resource://com.quarotor.branded/" + R.raw.push_sound, summary().sound.toString());
        push("{\"alert\":\"b\",\"sound\":\"default\"}");
        // The sound value default asks for all defaults.
        assertEquals(Notification.DEFAULT_ALL, summary().defaults);
        app.getSharedPreferences("com.quarotor.branded", android.content.Context.MODE_PRIVATE).edit().putBoolean("PushSounds", false).commit();
        // With PushSounds off, the sound is dropped and only vibration stays in defaults.
        push("{\"alert\":\"c\",\"sound\":\"push-sound.wav\"}");
        assertNull(summary().sound);
        assertEquals(Notification.DEFAULT_VIBRATE, summary().defaults);
    }

    @Test
    public void mediaUrlPostsBigPictureOnceLoadedElseJustText() throws Exception {
        // An 8 by 8 PNG in the cache directory is an image that loads, and /missing.png is one
        // that fails to load.
        File image = new File(app.getCacheDir(), "media.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The missing file runs first, so a failed load must still end in a text notification.
        for (File media : new File[] {new File("/missing.png"), image}) {
            // Clears the previous round's summary, so the poll below waits for this push's own.
            notificationManager.cancelAll();
            push("{\"alert\":\"Look\",\"media-url\":\"file://" + media + "\"}");
            // The image loads off the main thread, so this polls up to 50 times at 100 ms, about
            // five seconds, idling the looper each time so the receiver can post.
            for (int i = 0; i < 50 && summary() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A loaded image gives BigPictureStyle, and a failed load falls back to BigTextStyle.
            assertEquals((media == image ? Notification.BigPictureStyle.class : Notification.BigTextStyle.class).getName(),
                    summary().extras.getString(Notification.EXTRA_TEMPLATE));
        }
    }

    @Test
    public void chatPushWhileOnChatScreenIsBroadcastNotPosted() {
        app.setOnChatScreen(true);
        // %20 is decoded, so the show name arrives as Morning Show.
        push("{\"alert\":\"Hi\",\"url\":\"app://chat/Morning%20Show\"}");
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        // Index 0 is the push this test sent, and index 1 is what the receiver broadcast.
        Intent sent = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(ParseReceiver.ACTION_RESP_MESSAGE, sent.getAction());
        assertEquals("Morning Show", sent.getStringExtra("deepLinkShowName"));
    }

    @Test
    public void tapLogsAndStartsMainActivityWithThePayload() throws Exception {
        String json = "{\"alert\":\"Hi\",\"url\":\"app://chat/show\"}";
        push(json);
        // Sending the content intent acts as a tap, and idling lets the app handle it.
        summary().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(json, started.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA));
        // A chat url logs live_chat after push_notification_tap. Only each line's event name, the
        // text before its first space, is compared.
        assertEquals(List.of("push_notification_tap", "live_chat"), ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .map(log -> log.msg.split(" ")[0]).collect(Collectors.toList()));
    }

    @Test
    public void mainActivityOpensOnlyWebUrls() {
        // A web url in the payload reaches startActivity as ACTION_VIEW with that url as data.
        Intent web = new Intent().putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, "{\"url\":\"https://example.com/a\"}");
        Intent opened = shadowOf(Robolectric.buildActivity(MainActivity.class, web).setup().get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/a", opened.getDataString());
        Intent chat = new Intent().putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, "{\"url\":\"app://chat/show\"}");
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class, chat).setup().get()).getNextStartedActivity());
    }
}
