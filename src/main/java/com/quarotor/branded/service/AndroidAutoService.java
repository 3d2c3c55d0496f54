/*
 * Serves the app's audio to media browser clients such as Android Auto through one media session
 * held on the application object. It builds a small browse tree: a playable "Listen Live" item
 * and, when any podcast playlists are stored in Realm, a browsable "Podcasts" folder whose
 * contents come from PodcastService helpers. Session callbacks and media button key events become
 * action intents for StreamService or PodcastService. Which service gets them depends on shared
 * application state: the current player type, the playing flags and the selected podcast.
 * Transport callbacks also log streaming analytics tagged "android auto", but only while Utility
 * reports car UI mode.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * Protected so subclasses can drive the same session; both are set once in setupMediaSession.
     */
    protected MediaControllerCompat mController;
    protected MediaSessionCompat mSession;
    private MediaSessionCompat.Token mSessionToken;

    /**
     * The root ID is what onGetRoot hands out, the listen-live ID is also a playable media ID, and
     * the podcasts ID is a browsable folder. Any other ID that reaches onLoadChildren or
     * playAndroidAuto is treated as a playlist or podcast ID.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    /**
     * Matched by onCustomAction and always forwarded to PodcastService as its backward and forward
     * actions.
     */
    public final static String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public final static String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    /**
     * The session and its token are set up during creation, so the token is already published when
     * a browser client connects.
     */
    public void onCreate() {
        super.onCreate();
        setupMediaSession();
    }

    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(),MediaButtonIntentReceiver.class.getName());

        // This pending intent and the receiver component are only used when a new session is
        // built; a reused session keeps whatever it was created with.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);

        // Reusing the application's session keeps one session for the whole app; a newly built one
        // is stored back so that later instances and other code find it.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session",mediaButtonReceiver ,mediaPendingIntent);
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }
        mController = new MediaControllerCompat(this, mSession.getSessionToken());

        // The session is marked as handling buttons and transport controls and made active before
        // its token is published; it has to be active to receive media button events.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);

        // From here on, transport controls and media buttons on the session are handled by the
        // callback below.
        mSession.setCallback(mMediaSessionCallback);
    }

    /**
     * Play, pause and stop go through resumeAndroidAuto or stopAndroidAuto, which choose the
     * service by current player type, and a media ID choice goes through playAndroidAuto.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play","android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause","android auto", AndroidAutoService.this);
            }
        }

        // Stop does the same as pause and is also logged as "pause".
        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause","android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play","android auto", AndroidAutoService.this);
            }
        }

        // The query and extras are ignored: a voice search just resumes whichever player is
        // current.
        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play","android auto", AndroidAutoService.this);
            }
        }

        // An action other than the two jump constants does nothing.
        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent backIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                backIntent.setAction("com.quarotor.wgna.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, backIntent);
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent forwardIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                forwardIntent.setAction("com.quarotor.wgna.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, forwardIntent);
            }
        }

        // super is not called, so returning false means only that this method did not handle the
        // event.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            KeyEvent event;

            // With no session yet, every button event is reported as unhandled.
            if (mSession == null) {
                return false;
            }

            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
                event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events act, so one press and its release do not toggle playback
                // twice.
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                        // The toggle reads only isPlaying(): when it is true the stop helper runs,
                        // otherwise the resume helper runs, and both are logged with a "lock
                        // screen" tag.
                        if (BrandedApplication.getContext().isPlaying()) {
                            stopAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause","lock screen", AndroidAutoService.this);
                        } else {
                            resumeAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play","lock screen", AndroidAutoService.this);
                        }
                        break;
                    }
                    // Play, stop and pause keys call the same helpers without logging analytics.
                    case KeyEvent.KEYCODE_MEDIA_PLAY: {
                        resumeAndroidAuto();
                        break;
                    }
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        stopAndroidAuto();
                        break;
                    // Next and previous are not supported and are reported as unhandled, as is any
                    // other key code.
                    case KeyEvent.KEYCODE_MEDIA_NEXT: {
                        return false;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                        return false;
                    }
                    case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                        stopAndroidAuto();
                        break;
                    }
                    default:
                        return false;
                }
                // Reached only by the handled keys, which are then reported as consumed.
                return true;
            }

            return false;
        }
    };

    /**
     * Named as the session's media button component. It prints the key action and, when the
     * broadcast is ordered, abortBroadcast stops it from reaching other receivers.
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver
    {
        private KeyEvent event;
        @Override
        public void onReceive(Context context, Intent intent) {
            // A different action, or no key event, returns before the abort, so such broadcasts go
            // on to other receivers.
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) { return; }
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) { return; }
            try {
                System.out.println(event.getAction());
            } catch (Exception e) {

            }

            abortBroadcast();
        }
    }

    /**
     * The package and uid are not checked, so every client gets the same root ID with no extras.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    /**
     * Playlists are queried before the branch because both the root branch and the podcasts branch
     * use them.
     */
    @Override
    public void onLoadChildren(final String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        final List<MediaBrowserCompat.MediaItem> availableMediaItems = new ArrayList<>();

        // check for podcasts
        Realm openRealm = Realm.getDefaultInstance();

        // Playlists are sorted by title in ascending order.
        RealmResults<PodcastPlaylist> playlistsArray = openRealm.where(PodcastPlaylist.class).findAll().
                sort("title", Sort.ASCENDING);

        // Worked case: with zero stored playlists the root lists only "Listen Live"; with one or
        // more it lists "Listen Live" and then "Podcasts".
        if (parentId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
            builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
            builder.setTitle("Listen Live");
            // Flagged playable, so choosing it calls onPlayFromMediaId with LISTEN_LIVE_MEDIA_ID.
            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            availableMediaItems.add(item);

            if (playlistsArray.size() > 0) {
                MediaDescriptionCompat.Builder podcastBuilder = new MediaDescriptionCompat.Builder();
                podcastBuilder.setMediaId(PODCASTS_MEDIA_ID);
                podcastBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                podcastBuilder.setTitle("Podcasts");
                // Flagged browsable, so opening it calls onLoadChildren again with
                // PODCASTS_MEDIA_ID.
                MediaBrowserCompat.MediaItem podcastItem = new MediaBrowserCompat.MediaItem(podcastBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                availableMediaItems.add(podcastItem);
            }

            // Closing the realm before sending is possible because these items hold only constants
            // and decoded resources, not Realm objects.
            openRealm.close();
            result.sendResult(availableMediaItems);
        } else {
            // In these branches this method neither closes the realm nor sends the result; both
            // are left to the PodcastService helper, which receives the open realm and the result.
            if (parentId.equals(PODCASTS_MEDIA_ID)) {
                PodcastService.generateAndroidAutoPlaylistItems(result, openRealm, playlistsArray, availableMediaItems, AndroidAutoService.this);
            } else {
                // Any parent ID other than the root or podcasts ID is passed to the podcast item
                // helper unchanged.
                PodcastService.generateAndroidAutoPodcastItems(result, openRealm, parentId, availableMediaItems, AndroidAutoService.this);
            }
        }
    }

    /**
     * The listen-live ID starts the stream; any other ID is looked up as a podcastId and the first
     * match is used.
     */
    private void playAndroidAuto(String mediaId) {
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent streamIntent = new Intent(AndroidAutoService.this, StreamService.class);
            streamIntent.setAction("com.quarotor.wgna.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, streamIntent);
        } else {
            Realm openRealm = Realm.getDefaultInstance();
            Podcast podcast = openRealm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (podcast != null) {
                // The choice is stored as the podcast's URL, and the getSelectedPodcast() check
                // after it decides whether anything starts; if it yields null, nothing plays.
                BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent podcastIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                    // A media ID choice uses the PLAY_REMOTE action, while resuming uses plain
                    // PLAY.
                    podcastIntent.setAction("com.quarotor.wgna.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(AndroidAutoService.this, podcastIntent);
                }
            }

            // The realm is closed whether or not a podcast was found; the URL has already been
            // copied out, so the managed podcast is not read after closing.
            openRealm.close();
        }
    }

    private void resumeAndroidAuto() {
        // Only PODCASTS goes to PodcastService; any other player type, including LISTENLIVE,
        // resumes the stream.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.quarotor.wgna.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        } else {
            Intent streamIntent = new Intent(AndroidAutoService.this, StreamService.class);
            streamIntent.setAction("com.quarotor.wgna.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, streamIntent);
        }
    }

    private void stopAndroidAuto() {
        // A stop is sent only if the current player's own playing flag is set. For example, with
        // PODCASTS current but isPodcastPlaying() false, no intent is sent, and neither branch
        // applies to any other player type.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.quarotor.wgna.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent streamIntent = new Intent(AndroidAutoService.this, StreamService.class);
            streamIntent.setAction("com.quarotor.wgna.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, streamIntent);
        }
    }

    /**
     * Playing advertises only ACTION_STOP and not playing advertises only ACTION_PLAY. The
     * position is always 0 and the speed 1, so clients get no playback progress.
     */
    protected void toggleMediaPlaybackState(boolean playing) {
        PlaybackStateCompat playbackStateCompat;
        if (playing) {
            playbackStateCompat = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 1)
                    .build();
        } else {
            playbackStateCompat = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0L, 1)
                    .build();
        }

        // Needs mSession, so this works only after onCreate has run setupMediaSession.
        mSession.setPlaybackState(playbackStateCompat);
    }
}
