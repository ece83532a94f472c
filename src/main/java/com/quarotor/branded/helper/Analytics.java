/*
 * Builds three Firebase Analytics events as Bundles of string parameters: streaming_player for the
 * live stream, and podcast and podcast_player for podcasts. Podcast titles go through
 * Utility.truncate, so a 120-character title is logged as its first 97 characters plus "...",
 * which is 100 characters in all. Callers share one instance through getInstance.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/**
 * Logs player and podcast events to Firebase Analytics.
 */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK, AUDIO_PAUSE
    }

    private static final Analytics INSTANCE = new Analytics();

    /**
     * The context is ignored, so every caller gets the same instance.
     */
    public static Analytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * action and origin pass through as given, for example pause and lock screen from the
     * lock-screen receiver (see PlayerTest).
     */
    public void trackFirebaseStreamingPlayerEvent(String action, String origin, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("origin", origin);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", bundle);
    }

    /**
     * podcast must not be null because its title is read. episode is optional and is left out of
     * the bundle when it is null.
     */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, String episode, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        // Firebase caps event parameter values at 100 characters; 97 stays under that cap.
        bundle.putString("podcast", Utility.truncate(podcast.getTitle(), 97));
        if (episode != null) {
            bundle.putString("episode", episode);
        }
        FirebaseAnalytics.getInstance(context).logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String origin, Podcast podcast, Context context) {
        Bundle bundle = new Bundle();
        // AUDIO_PLAYBACK becomes audio_playback, and Locale.US keeps the lowering independent of
        // the device language.
        bundle.putString("action", event.name().toLowerCase(Locale.US));
        bundle.putString("origin", origin);
        bundle.putString("podcast", Utility.truncate(podcast.getTitle(), 97));
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", bundle);
    }
}
