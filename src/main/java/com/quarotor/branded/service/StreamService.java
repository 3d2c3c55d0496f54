package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the station's live stream. Started in the foreground by the lock-screen receiver and
 * AndroidAutoService with ACTION_PLAYER_PLAY or ACTION_PLAYER_STOP.
 */
public class StreamService extends AndroidAutoService {

    private static final String CHANNEL_ID = "player";

    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.quarotor.wgna.ACTION_PLAYER_PLAY".equals(action) && mediaPlayer == null) {
            BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
            mediaPlayer = startPlayer(getString(R.string.stream_url));
        } else if ("com.quarotor.wgna.ACTION_PLAYER_STOP".equals(action) && mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        BrandedApplication.getContext().setPlaying(mediaPlayer != null);
        showPlayer(this, mediaPlayer != null, "Listen Live", NotificationPlayerBroadcastReceiver.class);
        return START_NOT_STICKY;
    }

    /**
     * A player that starts once the address is prepared, or null when the address is refused.
     */
    static MediaPlayer startPlayer(String url) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (IOException | IllegalArgumentException e) {
            player.release();
            return null;
        }
        player.setOnPreparedListener(MediaPlayer::start);
        player.prepareAsync();
        return player;
    }

    /**
     * Publishes the playback state and shows the lock-screen notification, whose one action
     * broadcasts stop while playing and play when stopped, to the player's receiver. The service
     * stays in the foreground only while it plays.
     */
    static void showPlayer(AndroidAutoService service, boolean playing, String title, Class<?> receiver) {
        service.toggleMediaPlaybackState(playing);
        NotificationManagerCompat.from(service).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("Player").build());
        Intent actionIntent = new Intent(playing ? "com.quarotor.wgna.BROADCAST_PLAYER_STOP" : "com.quarotor.wgna.BROADCAST_PLAYER_PLAY");
        actionIntent.setClass(service, receiver);
        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.android_auto_listen_live)
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Stop" : "Play",
                        PendingIntent.getBroadcast(service, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setStyle(new MediaStyle().setMediaSession(service.mSession.getSessionToken()).setShowActionsInCompactView(0))
                .build();
        service.startForeground(1, notification);
        if (!playing) {
            service.stopForeground(false);
        }
    }
}
