/*
 * Runs StreamService and PodcastService directly under Robolectric, with every address reported as
 * a ten-minute media file. The tests check the player, the application's flags, the session's
 * playback state, and what the notification's single action starts. Playback positions come from
 * Robolectric's simulated MediaPlayer, which advances as the main looper is idled.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.TestSupport.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.model.Podcast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    private final BrandedApplication app = BrandedApplication.getContext();

    @Before
    public void everyAddressPlaysTenMinutes() {
        // A duration of 600000 ms and no preparation delay, so a prepared player starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /** Hands the command to the service as the system does, then lets the player run for some seconds. */
    private static MediaPlayer command(ServiceController<?> service, String action, int seconds) {
        // The action suffix becomes the service's command, for example STOP gives
        // ACTION_PLAYER_STOP.
        service.withIntent(new Intent("com.quarotor.wgna.ACTION_PLAYER_" + action)).startCommand(0, 0);
        // Idling advances the clock, so a playing player's position moves by that many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Read by reflection from the service's private field.
        return ReflectionHelpers.getField(service.get(), "mediaPlayer");
    }

    /**
     * The playback state and its actions (3 1: playing, offering stop; 1 4: stopped, offering play),
     * and the service that the notification's action starts.
     */
    private String shown(Service service) throws Exception {
        // Read before the action fires, because the action's broadcast leads to a service start
        // that is appended to the result.
        PlaybackStateCompat state = app.getmSession().getController().getPlaybackState();
        // Fires the notification's only action, a broadcast to the player's receiver.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        // State 3 is STATE_PLAYING and 1 is STATE_STOPPED; action 1 is ACTION_STOP and 4 is
        // ACTION_PLAY.
        return state.getState() + " " + state.getActions() + " " + nextStartedService();
    }

    @Test
    public void liveStreamPlaysAndStops() throws Exception {
        ServiceController<StreamService> stream = Robolectric.buildService(StreamService.class).create();
        // Five seconds after PLAY, the stream has been prepared and is playing.
        assertTrue(command(stream, "PLAY", 5).isPlaying());
        assertTrue(app.isPlaying());
        assertEquals("3 1 StreamService STOP", shown(stream.get()));

        // STOP releases the stream's player instead of pausing it.
        command(stream, "STOP", 0);
        assertFalse(app.isPlaying());
        assertEquals("1 4 StreamService PLAY", shown(stream.get()));
    }

    @Test
    public void selectedPodcastPlaysPausesResumesAndSkips() throws Exception {
        TestSupport.store(new Podcast("p1", "http://127.0.0.1/p1.mp3", "First", "list"));
        app.setSelectedPodcastURL("http://127.0.0.1/p1.mp3");
        ServiceController<PodcastService> podcasts = Robolectric.buildService(PodcastService.class).create();
        // Started from the beginning, 60 seconds of play leave the position at 60000.
        assertEquals(60000, command(podcasts, "PLAY_REMOTE", 60).getCurrentPosition());
        assertEquals(app.getCurrentPlayer(), BrandedApplication.PlayerType.PODCASTS);
        assertEquals("3 1 PodcastService STOP", shown(podcasts.get()));

        // Paused, so another 60 seconds do not move it.
        assertEquals(60000, command(podcasts, "STOP", 60).getCurrentPosition());
        assertFalse(app.isPodcastPlaying());
        assertEquals("1 4 PodcastService PLAY", shown(podcasts.get()));

        // Resumed at 60000, ten more seconds give 70000; back 30 seconds gives 40000, and forward
        // 30 seconds returns it to 70000.
        assertEquals(70000, command(podcasts, "PLAY", 10).getCurrentPosition());
        assertEquals(40000, command(podcasts, "BACKWARD", 0).getCurrentPosition());
        assertEquals(70000, command(podcasts, "FORWARD", 0).getCurrentPosition());
        // PLAY_REMOTE replaces the player, so the new player starts at 0.
        assertEquals(0, command(podcasts, "PLAY_REMOTE", 0).getCurrentPosition());
    }
}
