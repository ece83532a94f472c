/*
 * Keeps one process-wide instance, set in onCreate and reachable through getContext. This lets
 * services such as PodcastService read the podcast a screen selected without holding a Context of
 * their own. onCreate also sets up the image loader and, from Android 8 on, the notification
 * channel that StreamService and push notifications post on.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

/**
 * Holds the state that the podcast and chat screens set, and prepares the image loader and the
 * notification channel that pushes and the players post on.
 */
public class BrandedApplication extends Application {

    /**
     * Null until onCreate runs, and getContext returns it as it is.
     */
    private static BrandedApplication instance;

    private Podcast selectedPodcast;
    /**
     * ParseReceiverTest shows its use: a chat push that arrives while this is true is broadcast
     * inside the app instead of being posted.
     */
    private boolean onChatScreen;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Channels exist only from Android 8, and earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the channel id StreamService builds its notifications with.
            NotificationChannel channel = new NotificationChannel("branded_notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }
}
