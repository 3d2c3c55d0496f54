/*
 * Drives AndroidAutoService the way a car does: a MediaBrowserCompat bound to it for browsing, and
 * commands invoked on the binder callback stub of the application's media session. The browse tree
 * has a root listing Listen Live and, once playlists are stored, Podcasts; Podcasts lists the
 * playlists, and each playlist lists its podcasts. Commands are checked by the next service
 * started and by the analytics events, which show that play, pause, stop and search go to the
 * current player and are logged only in car UI mode.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.TestSupport.events;
import static com.quarotor.branded.TestSupport.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.support.v4.media.MediaBrowserCompat;
import android.view.KeyEvent;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test goes the way the car goes: a media browser connected to the service, and commands that
 * reach its session as the system hands them on (Robolectric's controllers do not reach a session).
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    /**
     * Package name passed as the calling controller on every command.
     */
    private static final String CAR = "com.google.android.projection.gearhead";

    /**
     * The application created by onCreate; every test acts on its shared state.
     */
    private final BrandedApplication app = BrandedApplication.getContext();
    private MediaBrowserCompat browser;
    /**
     * The session's callback stub, through which the system hands controller commands to the
     * session.
     */
    private ISessionCallback car;

    @Before
    public void connect() {
        ComponentName name = new ComponentName(app, AndroidAutoService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(name);
        // Robolectric hands this service's binder to anyone binding this component name, which is
        // what the browser does on connect.
        shadowOf(app).setComponentNameAndServiceForBindService(name, Robolectric.buildService(AndroidAutoService.class).create().get().onBind(bind));
        browser = new MediaBrowserCompat(app, name, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Idles the main looper so the connection completes, and discards any start it caused, so
        // each test's first nextStartedService sees only its own command.
        nextStartedService();
        // Read after connecting, when the application's session is expected to exist.
        car = ReflectionHelpers.getField((MediaSession) app.getmSession().getMediaSession(), "mCbStub");
    }

    /**
     * Two playlists, with two podcasts in news and one in arts, stored in this order.
     */
    private static void storeLibrary() {
        TestSupport.store(new PodcastPlaylist("news", "News"), new PodcastPlaylist("arts", "Arts"),
                new Podcast("n1", "http://127.0.0.1/n1.mp3", "Monday", "news"),
                new Podcast("n2", "http://127.0.0.1/n2.mp3", "Tuesday", "news"),
                new Podcast("a1", "http://127.0.0.1/a1.mp3", "Gallery", "arts"));
    }

    /** Each child as "id title flags" (1 browsable, 2 playable), with "icon" where it has one. */
    private List<String> children(String parentId) {
        // Filled by the callback while nextStartedService idles the looper below.
        List<String> children = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                for (MediaBrowserCompat.MediaItem item : items) {
                    children.add(item.getMediaId() + " " + item.getDescription().getTitle() + " " + item.getFlags()
                            + (item.getDescription().getIconBitmap() == null ? "" : " icon"));
                }
            }
        });
        // Lets the subscription result be delivered before the list is returned.
        nextStartedService();
        // Unsubscribing allows the same parent to be subscribed again later in the same test.
        browser.unsubscribe(parentId);
        return children;
    }

    @Test
    public void rootListsListenLiveAndPodcastsWhenPlaylistsAreStored() {
        // With nothing stored, only Listen Live appears, as a playable item with an icon; Podcasts
        // appears once playlists exist.
        assertEquals(List.of("listenLiveMediaId Listen Live 2 icon"), children("rootMediaId"));
        storeLibrary();
        assertEquals(List.of("listenLiveMediaId Listen Live 2 icon", "podcastsMediaId Podcasts 1 icon"), children("rootMediaId"));
    }

    @Test
    public void podcastsListsThePlaylistsByTitle() {
        storeLibrary();
        // Arts comes before News although News was stored first, so the playlists are ordered by
        // title.
        assertEquals(List.of("arts Arts 1", "news News 1"), children("podcastsMediaId"));
    }

    @Test
    public void playlistListsItsPodcasts() {
        storeLibrary();
        // Only news podcasts appear, in stored order; an unknown id gives an empty list.
        assertEquals(List.of("n1 Monday 2", "n2 Tuesday 2"), children("news"));
        assertEquals(List.of(), children("unknown"));
    }

    @Test
    public void playFromMediaIdPlaysTheStreamOrThatPodcast() throws Exception {
        storeLibrary();
        // The Listen Live id starts the stream, a podcast id selects that podcast and restarts it
        // with PLAY_REMOTE, and an unknown id starts nothing.
        car.onPlayFromMediaId(CAR, 0, 0, "listenLiveMediaId", null);
        assertEquals("StreamService PLAY", nextStartedService());
        car.onPlayFromMediaId(CAR, 0, 0, "n2", null);
        assertEquals("PodcastService PLAY_REMOTE", nextStartedService());
        // Shows the podcast was selected by its address, since getSelectedPodcast looks it up
        // again.
        assertEquals("n2", app.getSelectedPodcast().getPodcastId());
        car.onPlayFromMediaId(CAR, 0, 0, "unknown", null);
        assertNull(nextStartedService());
    }

    @Test
    public void transportControlsDriveTheCurrentPlayerAndLogInCarModeOnly() throws Exception {
        // With PODCASTS current, play reaches PodcastService, pause starts nothing while
        // isPodcastPlaying is false, and nothing is logged outside car mode.
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        car.onPlay(CAR, 0, 0);
        assertEquals("PodcastService PLAY", nextStartedService());
        car.onPause(CAR, 0, 0);
        assertNull(nextStartedService());
        assertEquals(List.of(), events());

        // Car UI mode makes the following commands log streaming_player events with source
        // "android auto".
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        // Marked as playing so that stop has something to stop.
        app.setPodcastPlaying(true);
        car.onStop(CAR, 0, 0);
        assertEquals("PodcastService STOP", nextStartedService());
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        // With LISTENLIVE current, a search starts the live stream.
        car.onPlayFromSearch(CAR, 0, 0, "news", null);
        assertEquals("StreamService PLAY", nextStartedService());
        // The podcast stop is also logged as a streaming_player pause.
        assertEquals(List.of("streaming_player action=pause source=android auto", "streaming_player action=play source=android auto"), events());
    }

    @Test
    public void customActionsSkipThePodcast() throws Exception {
        // jumpBack30 and jumpForward30 become PodcastService BACKWARD and FORWARD even though the
        // live stream is current; other custom actions are ignored.
        car.onCustomAction(CAR, 0, 0, "jumpBack30", null);
        assertEquals("PodcastService BACKWARD", nextStartedService());
        car.onCustomAction(CAR, 0, 0, "jumpForward30", null);
        assertEquals("PodcastService FORWARD", nextStartedService());
        car.onCustomAction(CAR, 0, 0, "shuffle", null);
        assertNull(nextStartedService());
    }

    private String press(int action, int keyCode) throws Exception {
        // Passes the key event inside an ACTION_MEDIA_BUTTON intent, as a controller's media
        // button.
        car.onMediaButtonFromController(CAR, 0, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        return nextStartedService();
    }

    @Test
    public void mediaButtonsActOnKeyDownOnly() throws Exception {
        // Play/pause toggles on isPlaying: it sends PLAY while the stream is stopped and STOP
        // after setPlaying(true), and both presses log with source "lock screen".
        assertEquals("StreamService PLAY", press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        app.setPlaying(true);
        assertEquals("StreamService STOP", press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(List.of("streaming_player action=play source=lock screen", "streaming_player action=pause source=lock screen"), events());
        // Dedicated pause and play keys map straight to STOP and PLAY, while key-up events and
        // keys such as NEXT start nothing.
        assertEquals("StreamService STOP", press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals("StreamService PLAY", press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertNull(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
        assertNull(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
    }

    @Test
    public void mediaButtonReceiverAbortsTheOrderedBroadcast() {
        // An array, so the anonymous receiver can set the flag.
        boolean[] reachedLater = {false};
        IntentFilter later = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Below the default priority of 0, so this receiver runs only after receivers at the
        // default priority in the ordered broadcast.
        later.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reachedLater[0] = true;
            }
        }, later);
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        // Ordered delivery lets an earlier receiver abort the broadcast; the flag stays false only
        // if one does.
        app.sendOrderedBroadcast(button, null);
        nextStartedService();
        assertFalse(reachedLater[0]);
    }
}
