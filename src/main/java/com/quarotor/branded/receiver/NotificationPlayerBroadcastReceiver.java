/*
 * Turns lock-screen player broadcasts into StreamService commands. Stop sends ACTION_PLAYER_STOP
 * and logs a "pause" event, play sends ACTION_PLAYER_PLAY and logs "play", both with source "lock
 * screen". Other actions are ignored.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.q1075.BROADCAST_PLAYER_STOP")) {
                Intent stopServiceIntent = new Intent(context, StreamService.class);
                stopServiceIntent.setAction("com.quarotor.q1075.ACTION_PLAYER_STOP");
                // ContextCompat.startForegroundService uses startForegroundService on Android O
                // and newer, so the command can start the service while the app is in the
                // background. Older versions use startService.
                ContextCompat.startForegroundService(context, stopServiceIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.q1075.BROADCAST_PLAYER_PLAY")) {
                Intent playServiceIntent = new Intent(context, StreamService.class);
                playServiceIntent.setAction("com.quarotor.q1075.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playServiceIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
