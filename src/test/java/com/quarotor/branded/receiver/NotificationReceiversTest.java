/*
 * Checks the lock-screen notification receivers by sending them the broadcasts that the
 * notification actions carry, then reading which service command and which analytics events
 * follow. The live-stream receiver turns stop and play into StreamService STOP and PLAY and logs
 * streaming_player events. The podcast receiver does nothing until a selected podcast can be
 * found; after that it starts PodcastService and logs both a podcast event and a podcast_player
 * event for each press.
 */
package com.quarotor.branded.receiver;

import static com.quarotor.branded.TestSupport.events;
import static com.quarotor.branded.TestSupport.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.model.Podcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {

    /**
     * The same action strings that StreamService.showPlayer puts on the notification's action.
     */
    private static final String STOP = "com.quarotor.wgna.BROADCAST_PLAYER_STOP";
    private static final String PLAY = "com.quarotor.wgna.BROADCAST_PLAYER_PLAY";

    /**
     * Sends the broadcast directly to the given receiver class and returns the service it started,
     * or null.
     */
    private String broadcast(Class<?> receiver, String action) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action).setClass(app, receiver));
        return nextStartedService();
    }

    @Test
    public void lockScreenStopsAndPlaysTheLiveStream() {
        assertEquals("StreamService STOP", broadcast(NotificationPlayerBroadcastReceiver.class, STOP));
        assertEquals("StreamService PLAY", broadcast(NotificationPlayerBroadcastReceiver.class, PLAY));
        assertEquals(List.of("streaming_player action=pause source=lock screen", "streaming_player action=play source=lock screen"), events());
    }

    @Test
    public void lockScreenPausesAndPlaysTheSelectedPodcastOnly() {
        // Stored but not selected, so no selected address matches it and getSelectedPodcast finds
        // nothing.
        TestSupport.store(new Podcast("p1", "http://127.0.0.1/p1.mp3", "First", "list"));
        assertNull(broadcast(NotificationPodcastPlayerBroadcastReceiver.class, STOP));
        assertNull(broadcast(NotificationPodcastPlayerBroadcastReceiver.class, PLAY));
        // Neither press logs anything while no podcast is selected.
        assertEquals(List.of(), events());

        // Selecting by address is what lets the receiver find p1.
        BrandedApplication.getContext().setSelectedPodcastURL("http://127.0.0.1/p1.mp3");
        assertEquals("PodcastService STOP", broadcast(NotificationPodcastPlayerBroadcastReceiver.class, STOP));
        assertEquals("PodcastService PLAY", broadcast(NotificationPodcastPlayerBroadcastReceiver.class, PLAY));
        // Each press logs a podcast event, then a podcast_player event with source "lock screen".
        // Parameters appear in key order.
        assertEquals(List.of(
                "podcast action=pause podcast_id=p1 podcast_title=First",
                "podcast_player event=AUDIO_PAUSE podcast_id=p1 podcast_title=First source=lock screen",
                "podcast action=play podcast_id=p1 podcast_title=First",
                "podcast_player event=AUDIO_PLAYBACK podcast_id=p1 podcast_title=First source=lock screen"), events());
    }
}
