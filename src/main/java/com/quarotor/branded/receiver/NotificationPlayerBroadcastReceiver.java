/*
 * Turns notification stop and play broadcasts into matching start commands for the live stream
 * service, and logs each as a streaming player event tagged "lock screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

/**
 * Notification Action broadcast listener class
 */
public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // With either argument null, nothing is started or logged.
        if (context == null || intent == null) {
            return;
        }

        // Only these two broadcast actions are handled and any other action is ignored; each
        // broadcast action is mapped to the service action of the same kind.
        if (intent.getAction().equals("com.quarotor.wgna.BROADCAST_PLAYER_STOP")) {
            Intent stopIntent = new Intent(context, StreamService.class);
            stopIntent.setAction("com.quarotor.wgna.ACTION_PLAYER_STOP");
            // ContextCompat uses startForegroundService on Android 8.0 and later and plain
            // startService below that.
            ContextCompat.startForegroundService(context, stopIntent);
            // A stop from the notification is logged as "pause", not "stop".
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause","lock screen", context);
        } else if (intent.getAction().equals("com.quarotor.wgna.BROADCAST_PLAYER_PLAY")) {
            Intent playIntent = new Intent(context, StreamService.class);
            playIntent.setAction("com.quarotor.wgna.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, playIntent);
            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play","lock screen", context);
        }
    }
}
