/*
 * Runs the podcast player. Each start command re-reads the selected podcast from
 * BrandedApplication, then creates, resumes, pauses or seeks one MediaPlayer that is kept across
 * commands. After every command it copies its playing flag to the application, marks podcasts as
 * the current player while playing, and shows the notification through StreamService.showPlayer
 * with the podcast's title. The two static helpers build Android Auto browse results from Realm
 * and close the Realm they are given.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Plays the selected podcast: PLAY_REMOTE from the start, PLAY resumes, STOP pauses, BACKWARD and
 * FORWARD move 30 seconds.
 */
public class PodcastService extends AndroidAutoService {

    /**
     * Thirty seconds in milliseconds; for example, at 60000 BACKWARD goes to 30000, and at 10000
     * it goes to 0.
     */
    private static final int JUMP_MILLIS = 30000;

    private MediaPlayer mediaPlayer;
    private boolean playing;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent becomes an empty action, which matches no case below, so the command only
        // republishes the current state.
        String action = intent == null ? "" : intent.getAction();
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // PLAY_REMOTE always restarts the selected podcast from its beginning. PLAY does the same
        // only when no player exists yet; otherwise PLAY resumes.
        if (action.equals("com.quarotor.wgna.ACTION_PLAYER_PLAY_REMOTE")
                || (action.equals("com.quarotor.wgna.ACTION_PLAYER_PLAY") && mediaPlayer == null)) {
            // The previous player is released before it is replaced, so the old podcast does not
            // keep playing next to the new one.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            // If no podcast is selected, or startPlayer refuses the address, there is no player
            // and playing becomes false.
            mediaPlayer = podcast == null ? null : StreamService.startPlayer(podcast.getPodcastURL());
            // Counts as playing as soon as preparation starts, because startPlayer begins playback
            // once the player is prepared.
            playing = mediaPlayer != null;
        } else if (mediaPlayer != null) {
            switch (action) {
                case "com.quarotor.wgna.ACTION_PLAYER_PLAY":
                    mediaPlayer.start();
                    playing = true;
                    break;
                case "com.quarotor.wgna.ACTION_PLAYER_STOP":
                    mediaPlayer.pause();
                    playing = false;
                    break;
                case "com.quarotor.wgna.ACTION_PLAYER_BACKWARD":
                    // Clamped at 0, so from 20000 it seeks to 0 rather than to a negative
                    // position.
                    mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() - JUMP_MILLIS));
                    break;
                case "com.quarotor.wgna.ACTION_PLAYER_FORWARD":
                    // Clamped at the duration; with a 600000 duration at position 590000, it seeks
                    // to 600000, not 620000.
                    mediaPlayer.seekTo(Math.min(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition() + JUMP_MILLIS));
                    break;
            }
        }
        // Set only while playing; pausing leaves PODCASTS current, so transport controls keep
        // reaching this service.
        if (playing) {
            BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        }
        BrandedApplication.getContext().setPodcastPlaying(playing);
        // Runs after every command, skips and ignored commands included, so the notification and
        // session state always follow the flag. The title is "Podcasts" when no podcast is
        // selected.
        StreamService.showPlayer(this, playing, podcast == null ? "Podcasts" : podcast.getTitle(), NotificationPodcastPlayerBroadcastReceiver.class);
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * One browsable item per playlist. Closes the caller's Realm and sends the result.
     */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
            RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> items, Context context) {
        // Items are appended to the caller's list in the order the playlists are iterated.
        for (PodcastPlaylist playlist : playlists) {
            items.add(mediaItem(playlist.getId(), playlist.getTitle(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        // Closing here means the caller must not use the Realm, or the playlists read from it,
        // after this call.
        realm.close();
        result.sendResult(items);
    }

    /**
     * One playable item per podcast of the playlist. Closes the caller's Realm and sends the result.
     */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm,
            String playlistId, List<MediaBrowserCompat.MediaItem> items, Context context) {
        // A playlist id that matches no podcast yields an empty list, not an error.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", playlistId).findAll()) {
            items.add(mediaItem(podcast.getPodcastId(), podcast.getTitle(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(items);
    }

    /**
     * Only the id and title are set, so these items carry no icon.
     */
    private static MediaBrowserCompat.MediaItem mediaItem(String mediaId, String title, int flags) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build();
        return new MediaBrowserCompat.MediaItem(description, flags);
    }
}
