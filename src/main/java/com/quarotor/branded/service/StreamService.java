/*
 * Plays audio as a started foreground service. Each start command either plays
 * (ACTION_PLAYER_PLAY) or stops, and every command first reposts the foreground notification,
 * whose one button broadcasts the opposite command to the receiver from getReceiverClass. The
 * MediaPlayer stays in the player field between commands, so a second play while one is under way
 * is ignored. Subclasses change only the url, the title and the receiver, through the three
 * protected hooks.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the live stream in the foreground, with a lock-screen notification whose one action
 * stops or plays it again.
 */
public class StreamService extends Service {

    /**
     * Shared with PodcastService, so both players post under the same notification id.
     */
    public static final int NOTIFICATION_ID = 777777;

    /**
     * Null when nothing is playing or preparing. It is set on play, then released and cleared on
     * stop.
     */
    MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action other than ACTION_PLAYER_PLAY, STOP included, counts as a stop. intent must
        // not be null, and START_NOT_STICKY keeps the system from restarting the service with a
        // null intent.
        boolean play = "com.quarotor.q1075.ACTION_PLAYER_PLAY".equals(intent.getAction());
        // A service started with startForegroundService must call startForeground at once.
        startForeground(NOTIFICATION_ID, buildNotification(play));
        // A play while a player already exists only refreshes the notification.
        if (play && player == null) {
            player = new MediaPlayer();
            try {
                player.setDataSource(getStreamUrl());
                // prepareAsync returns at once, and playback starts from this listener once the
                // source is prepared.
                player.setOnPreparedListener(MediaPlayer::start);
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (!play) {
            // A stop with no player still detaches the notification and stops the service.
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            // Detaching leaves the notification, now showing Play, on the lock screen.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * playing true gives a Stop button that sends BROADCAST_PLAYER_STOP, and false gives a Play
     * button that sends BROADCAST_PLAYER_PLAY. setClass makes the broadcast explicit to the
     * subclass's receiver.
     */
    private Notification buildNotification(boolean playing) {
        Intent actionIntent = new Intent(playing ? "com.quarotor.q1075.BROADCAST_PLAYER_STOP"
                : "com.quarotor.q1075.BROADCAST_PLAYER_PLAY").setClass(this, getReceiverClass());
        PendingIntent pendingActionIntent = PendingIntent.getBroadcast(this, 0, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id must match the one BrandedApplication creates on Android 8 and later.
        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getStreamTitle())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, getString(playing ? R.string.action_stop : R.string.action_play), pendingActionIntent)
                .build();
    }

    /**
     * The live stream url comes from resources, and PodcastService overrides it with the selected
     * podcast's url.
     */
    protected String getStreamUrl() {
        return getString(R.string.stream_url);
    }

    protected String getStreamTitle() {
        return getString(R.string.app_name);
    }

    /**
     * PodcastService swaps in its own receiver, so its button drives the podcast instead of the
     * stream.
     */
    protected Class<?> getReceiverClass() {
        return NotificationPlayerBroadcastReceiver.class;
    }
}
