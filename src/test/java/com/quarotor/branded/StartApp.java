/*
 * Runs the app under Robolectric as if on a device, driven by system properties. podcast
 * (title|url) selects a podcast, chat marks the chat screen, push sends a push with that JSON,
 * lockscreen presses PLAY or STOP on the stream or podcast receiver, and tap presses the newest
 * notification. Every step goes through send and run. These pump the main looper, start by hand
 * the services and activities the app asked for, and print broadcasts, notifications and player
 * states. services keeps the instances across steps, so a stop reaches the service that is
 * playing.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.StreamService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, not a test: Robolectric is the device. It starts the app and MainActivity, acts out the
 * properties given (see README.md) and prints what the device shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, and an entry lives from a service's first start until it stops itself.
     */
    private final Map<String, StreamService> services = new HashMap<>();
    /**
     * Notifications already printed. newest is the last one that was not seen before, and it is
     * what tap presses.
     */
    private final Set<Notification> seen = new HashSet<>();
    private Notification newest;

    @Test
    public void start() throws Exception {
        // Every data source reports a length of 600000 ms and no preparation delay, so the shadow
        // player accepts any url and starts playing on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Robolectric.buildActivity(MainActivity.class).setup();
        String podcast = System.getProperty("podcast");
        if (podcast != null) {
            // The limit of 2 splits at the first bar only, so A|b|c gives title A and url b|c. A
            // value with no bar throws on titleAndUrl[1].
            String[] titleAndUrl = podcast.split("\\|", 2);
            app.setSelectedPodcast(new Podcast(titleAndUrl[0], titleAndUrl[1]));
        }
        // Boolean.getBoolean is true only when the property equals true, ignoring case, and an
        // absent property means false.
        app.setOnChatScreen(Boolean.getBoolean("chat"));
        if (System.getProperty("push") != null) {
            send(new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE).setPackage(app.getPackageName())
                    .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, System.getProperty("push")));
        }
        if (System.getProperty("lockscreen") != null) {
            // player=podcast picks the podcast receiver and anything else picks the stream one.
            // lockscreen=stop becomes the action BROADCAST_PLAYER_STOP.
            Class<?> receiver = "podcast".equals(System.getProperty("player"))
                    ? NotificationPodcastPlayerBroadcastReceiver.class : NotificationPlayerBroadcastReceiver.class;
            send(new Intent("com.quarotor.q1075.BROADCAST_PLAYER_" + System.getProperty("lockscreen").toUpperCase(Locale.US))
                    .setClass(app, receiver));
        }
        // A notification with an action button has that button (Stop or Play) pressed, and one
        // without has its content intent sent, as a tap would.
        if (Boolean.getBoolean("tap") && newest != null) {
            System.out.println("> tap " + newest.extras.getString(Notification.EXTRA_TITLE));
            (newest.actions != null ? newest.actions[0].actionIntent : newest.contentIntent).send();
            run();
        }
    }

    private void send(Intent intent) throws Exception {
        System.out.println("> " + intent.getAction() + " " + intent.getExtras());
        app.sendBroadcast(intent);
        // Clearing right after sending keeps this incoming broadcast out of what run prints as
        // sent by the app.
        shadowOf(app).clearBroadcastIntents();
        run();
    }

    /** Idles the main looper while the app's work (image loads among it) goes on, as the device would. */
    private void run() throws Exception {
        // Twenty rounds, 100 ms apart, give background work such as image loads about two seconds
        // to post back to the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
            }
            shadowOf(app).clearBroadcastIntents();
            Intent intent;
            // Robolectric only records started services, so each is created once and handed its
            // start intent here, as the system would do.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                System.out.println("service started " + name + " " + intent.getAction());
                if (!services.containsKey(name)) {
                    services.put(name, (StreamService) Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                // startId is always 1, and StreamService does not use it.
                services.get(name).onStartCommand(intent, 0, 1);
                // A service that called stopSelf is destroyed and forgotten, so the next start
                // builds a fresh instance.
                if (shadowOf(services.get(name)).isStoppedBySelf()) {
                    System.out.println("service stopped " + name);
                    services.remove(name).onDestroy();
                }
            }
            // Implicit intents, such as MainActivity's ACTION_VIEW, are only printed. Explicit
            // ones are launched as MainActivity, whatever class they name.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("activity started " + (intent.getComponent() == null ? intent.getAction()
                        : intent.getComponent().getClassName()) + " data " + intent.getData()
                        + " payload " + intent.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA));
                if (intent.getComponent() != null) {
                    Robolectric.buildActivity(MainActivity.class, intent).setup();
                }
            }
            Thread.sleep(100);
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | " + notification.extras.getString(Notification.EXTRA_TEMPLATE)
                    + (notification.actions == null ? "" : " | action " + notification.actions[0].title));
            // seen.add is true only for a notification not added before, so newest ends as the
            // last new one in the manager's list.
            if (seen.add(notification)) {
                newest = notification;
            }
        }
        // player is package-private in another package, so it is read by reflection, and the
        // declared field also serves PodcastService instances.
        Field player = StreamService.class.getDeclaredField("player");
        player.setAccessible(true);
        for (StreamService service : services.values()) {
            MediaPlayer mediaPlayer = (MediaPlayer) player.get(service);
            System.out.println(service.getClass().getName() + " playing " + (mediaPlayer != null && mediaPlayer.isPlaying()));
        }
    }
}
