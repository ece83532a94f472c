/*
 * Reuses StreamService's play and stop handling and swaps in three hooks: the selected podcast's
 * url and title, and the podcast receiver for the notification button.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * Plays the selected podcast the way StreamService plays the stream.
 */
public class PodcastService extends StreamService {

    @Override
    protected String getStreamUrl() {
        // Needs a podcast selected on BrandedApplication, and without one the podcast receiver
        // starts nothing (see PlayerTest).
        return BrandedApplication.getContext().getSelectedPodcast().getUrl();
    }

    @Override
    protected String getStreamTitle() {
        return BrandedApplication.getContext().getSelectedPodcast().getTitle();
    }

    @Override
    protected Class<?> getReceiverClass() {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }
}
