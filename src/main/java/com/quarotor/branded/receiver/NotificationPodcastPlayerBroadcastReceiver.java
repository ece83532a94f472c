/*
 * Turns lock-screen player broadcasts into PodcastService commands, using the same action strings
 * as the stream player. It acts only while BrandedApplication holds a selected podcast. Each
 * handled action logs two Firebase events: a podcast event ("pause" or "play") and a player event
 * (AUDIO_PAUSE or AUDIO_PLAYBACK) with source "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.q1075.BROADCAST_PLAYER_STOP")) {
                // With no selected podcast the broadcast is ignored: the service is not started
                // and nothing is logged.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent stopServiceIntent = new Intent(context, PodcastService.class);
                    stopServiceIntent.setAction("com.quarotor.q1075.ACTION_PLAYER_STOP");
                    // startForegroundService lets the command start the service while the app is
                    // in the background on Android O and newer.
                    ContextCompat.startForegroundService(context, stopServiceIntent);

                    // The selected podcast is read again for each event instead of once.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.q1075.BROADCAST_PLAYER_PLAY")) {
                // Same guard as the stop branch: play is ignored while no podcast is selected.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent playServiceIntent = new Intent(context, PodcastService.class);
                    playServiceIntent.setAction("com.quarotor.q1075.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, playServiceIntent);

                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
