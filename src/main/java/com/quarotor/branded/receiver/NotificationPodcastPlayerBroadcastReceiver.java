/*
 * Turns notification stop and play broadcasts into start commands for the podcast service, but
 * only while the application reports a selected podcast. Each handled action logs two analytics
 * events: a general podcast event ("pause" or "play") with the selected podcast, and a podcast
 * player event tagged "lock screen". Any other action, or either action with no podcast selected,
 * is dropped without starting the service or logging.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

/**
 * Notification Action broadcast listener class
 */
public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.wgna.BROADCAST_PLAYER_STOP")) {
            // The selected podcast is read again for each analytics call rather than kept in a
            // local, so all three calls go through the application object.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent stopIntent = new Intent(context, PodcastService.class);
                stopIntent.setAction("com.quarotor.wgna.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, stopIntent);
                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                // Stop maps to AUDIO_PAUSE here, while play maps to AUDIO_PLAYBACK below.
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.quarotor.wgna.BROADCAST_PLAYER_PLAY")) {
            // Same guard as the stop branch: with no selected podcast, a play broadcast starts
            // nothing.
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent playIntent = new Intent(context, PodcastService.class);
                playIntent.setAction("com.quarotor.wgna.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, playIntent);
                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
