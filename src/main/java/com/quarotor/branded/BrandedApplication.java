/*
 * Holds process-wide playback state that the services, receivers and tests share through the
 * static instance set in onCreate: the media session, which player was used last, whether the live
 * stream and a podcast are playing, and the address of the selected podcast. onCreate must run
 * before getContext returns non-null and before any Realm query, because Realm.init is called
 * there. getSelectedPodcast looks the stored address up in Realm again on each call and returns a
 * detached Podcast.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * The application: it keeps the one shared media session and what the two players report.
 */
public class BrandedApplication extends Application {

    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Set only in onCreate, so this stays null until the application has been created.
     */
    private static BrandedApplication context;

    private MediaSessionCompat mSession;
    /**
     * Decides which player transport commands go to. PodcastService sets it to PODCASTS whenever a
     * podcast is playing, and StreamService sets it back to LISTENLIVE when the stream starts.
     */
    private PlayerType currentPlayer = PlayerType.LISTENLIVE;
    private boolean playing;
    private boolean podcastPlaying;
    /**
     * Matched by equality against Podcast.podcastURL, so selecting a podcast means storing its
     * exact address.
     */
    private String selectedPodcastURL;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    /**
     * Whether the live stream is playing.
     */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    /**
     * The stored podcast whose podcastURL is the selected one, or null.
     */
    public Podcast getSelectedPodcast() {
        Realm realm = Realm.getDefaultInstance();
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        if (podcast != null) {
            // The match is copied out before close so that the caller can keep using it after the
            // Realm instance is closed. The copy is skipped when nothing matched.
            podcast = realm.copyFromRealm(podcast);
        }
        realm.close();
        return podcast;
    }
}
