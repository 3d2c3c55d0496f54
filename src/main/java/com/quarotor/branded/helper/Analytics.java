/*
 * Turns player and podcast actions into Firebase Analytics events, each with a fixed name and a
 * Bundle of string parameters. streaming_player carries action and source. podcast carries
 * podcast_id, podcast_title, action and an optional label. podcast_player carries the podcast
 * fields, event and source. One instance per process is created lazily from the application
 * context, and the Context parameters of the track methods are not read.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/**
 * Logs the players' events to Firebase Analytics, one event per call.
 */
public class Analytics {

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    /**
     * Created on the first getInstance call; synchronized so that concurrent first calls still
     * build only one.
     */
    private static Analytics instance;

    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold on to the activity or
            // service that was passed in.
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    /**
     * The label is left out of the event when it is null.
     */
    public void trackFirebasePodcastEvent(String action, Podcast podcast, String label, Context context) {
        Bundle params = podcastParams(podcast);
        params.putString("action", action);
        if (label != null) {
            params.putString("label", label);
        }
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = podcastParams(podcast);
        // Uses the enum constant's name, so the value is AUDIO_PLAYBACK or AUDIO_PAUSE.
        params.putString("event", event.name());
        params.putString("source", source);
        firebaseAnalytics.logEvent("podcast_player", params);
    }

    /**
     * Shared podcast fields; podcast must be non-null, because its getters are called directly.
     */
    private static Bundle podcastParams(Podcast podcast) {
        Bundle params = new Bundle();
        params.putString("podcast_id", podcast.getPodcastId());
        params.putString("podcast_title", podcast.getTitle());
        return params;
    }
}
