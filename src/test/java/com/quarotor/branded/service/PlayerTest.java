/*
 * Drives the lock-screen player path under Robolectric. press broadcasts a button intent to a
 * receiver and returns the service start it caused. play builds and starts that service by hand,
 * because Robolectric only records started services. Presses are checked through the
 * FirebaseAnalytics log lines, and services through their player field, the shadow data source and
 * the foreground notification.
 */
package com.quarotor.branded.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();

    @Before
    public void playAnyUrl() {
        // Every source reports a length of 60000 ms and no preparation delay, so setDataSource
        // accepts any url and playback starts on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private Intent press(Class<?> receiver, String button) {
        // BROADCAST_PLAYER_ plus PLAY or STOP is the action a notification button sends.
        app.sendBroadcast(new Intent("com.quarotor.q1075.BROADCAST_PLAYER_" + button).setClass(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver started no service.
        return shadowOf(app).getNextStartedService();
    }

    private static List<String> events() {
        // Each line is the event name, a space and the bundle, as FirebaseAnalytics.logEvent
        // writes it.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static <T extends StreamService> T play(Class<T> service, Intent intent) {
        // create and then startCommand follow the system's order of calls, and idling runs the
        // prepared listener that starts playback.
        T started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private static void assertAction(Notification notification, String title, Class<?> receiver) {
        assertEquals(title, notification.actions[0].title.toString());
        // The saved intent shows which receiver the button targets.
        assertEquals(receiver.getName(), shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void lockScreenButtonsStartStreamServiceAndAreLogged() {
        Intent play = press(NotificationPlayerBroadcastReceiver.class, "PLAY");
        assertEquals(StreamService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.quarotor.q1075.ACTION_PLAYER_PLAY", play.getAction());
        assertEquals("com.quarotor.q1075.ACTION_PLAYER_STOP", press(NotificationPlayerBroadcastReceiver.class, "STOP").getAction());
        // The receiver logs a STOP press as pause, with origin lock screen.
        assertEquals(List.of("streaming_player Bundle[{action=play, origin=lock screen}]",
                "streaming_player Bundle[{action=pause, origin=lock screen}]"), events());
    }

    @Test
    public void streamServicePlaysTheStreamUntilStopped() {
        StreamService service = play(StreamService.class, new Intent("com.quarotor.q1075.ACTION_PLAYER_PLAY"));
        // player is package-private, and this test shares StreamService's package.
        MediaPlayer player = service.player;
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(app.getString(R.string.stream_url)), shadowOf(player).getDataSource());
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals(Notification.VISIBILITY_PUBLIC, playing.visibility);
        assertAction(playing, "Stop", NotificationPlayerBroadcastReceiver.class);

        // A stop sent to the same instance, with startId 2, releases the player and stops the
        // service.
        service.onStartCommand(new Intent("com.quarotor.q1075.ACTION_PLAYER_STOP"), 0, 2);
        assertNull(service.player);
        // END is the shadow player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Detaching leaves the notification under NOTIFICATION_ID posted, now with a Play button.
        assertAction(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(StreamService.NOTIFICATION_ID),
                "Play", NotificationPlayerBroadcastReceiver.class);
    }

    @Test
    public void podcastButtonsAreIgnoredWithoutASelectedPodcast() {
        // Without a selected podcast, neither press starts a service or logs an event.
        assertNull(press(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY"));
        assertNull(press(NotificationPodcastPlayerBroadcastReceiver.class, "STOP"));
        assertTrue(events().isEmpty());
    }

    @Test
    public void podcastButtonPlaysTheSelectedPodcast() {
        // A 120-character title tests the cut to 97 characters in the logs against the full title
        // in the notification.
        String title = "T".repeat(120);
        app.setSelectedPodcast(new Podcast(title, "https://example.com/episode.mp3"));
        Intent play = press(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY");
        assertEquals(PodcastService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.quarotor.q1075.ACTION_PLAYER_PLAY", play.getAction());
        // 97 T characters plus "..." is what Utility.truncate(title, 97) returns.
        String logged = "T".repeat(97) + "...";
        // One press logs two events: podcast with action play, and podcast_player with the enum
        // name in lower case.
        assertEquals(List.of("podcast Bundle[{action=play, podcast=" + logged + "}]",
                "podcast_player Bundle[{action=audio_playback, origin=lock screen, podcast=" + logged + "}]"), events());

        // The start intent the press produced is passed to a PodcastService built by hand.
        PodcastService service = play(PodcastService.class, play);
        assertTrue(service.player.isPlaying());
        assertEquals(DataSource.toDataSource("https://example.com/episode.mp3"), shadowOf(service.player).getDataSource());
        Notification playing = shadowOf(service).getLastForegroundNotification();
        // The notification keeps the full title, because only analytics truncates it.
        assertEquals(title, playing.extras.getString(Notification.EXTRA_TITLE));
        assertAction(playing, "Stop", NotificationPodcastPlayerBroadcastReceiver.class);
    }
}
