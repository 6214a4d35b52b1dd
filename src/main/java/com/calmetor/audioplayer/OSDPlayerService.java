/*
 * Runs background audio playback as a media browser service: it keeps a playlist of tracks, builds
 * one player at a time for the current track, and publishes state through a media session, its
 * extras and a notification. Transport controls, media buttons and custom actions arrive through
 * the session callback and end in play, pause, stop, seek or in playContent/playIndex, which look
 * up a saved position and a downloaded file on background threads before creating the player on
 * the main thread. Player state changes drive session, notification and extras updates and decide
 * autoplay of the next track. Receivers for network, Bluetooth bonding, noisy audio, audio focus
 * and settings pause, stop or resume playback. While a track plays, its position is written to the
 * database every five seconds so it can be resumed later.
 */
package com.calmetor.audioplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Media browser service that also listens for audio focus changes; almost all shared state here is
 * read and written on the main thread, with database work handed to short-lived threads whose
 * results are posted back to the main looper.
 */
public class OSDPlayerService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Set while the service is stopping or hiding; while true, updateNotification hides the
     * notification instead of posting it, focus gain does not resume, and late image loads are
     * ignored. Cleared only when playback actually starts in play, playContent or playIndex.
     */
    private boolean isResetting = false;

    /**
     * Intent actions handled in onStartCommand; the start action is private because only
     * playContent and playIndex send it.
     */
    public static final String ACTION_CLOSE_NOTIFICATION = "com.calmetor.audioplayer.ACTION_CLOSE_NOTIFICATION";
    private static final String ACTION_START_SERVICE = "com.calmetor.audioplayer.ACTION_START_SERVICE";
    public static final String ACTION_PREFETCH_IMAGE = "com.calmetor.audioplayer.ACTION_PREFETCH_IMAGE";

    /**
     * Values compared with playlistSource in autoplayEnabled to pick which autoplay setting
     * applies.
     */
    public static final String AUTOPLAY_SOURCE_PODCAST = "Podcast";
    public static final String AUTOPLAY_SOURCE_FAVORITES = "Favorites";
    public static final String AUTOPLAY_SOURCE_CUSTOM_PLAYLIST = "CustomPlaylist";
    public static final String AUTOPLAY_SOURCE_DOWNLOADS_PAGE = "DownloadsPage";

    private static final String TAG = "OSDPlayerService";
    /**
     * Custom action names dispatched in onCustomAction; clients send them with a Bundle whose
     * "params" or "value" entry carries the payload.
     */
    public static final String CUSTOM_ACTION_PLAY_CONTENT = "com.calmetor.audioplayer.CUSTOM_ACTION_PLAY_CONTENT";
    public static final String CUSTOM_ACTION_SET_TRACKS = "com.calmetor.audioplayer.CUSTOM_ACTION_SET_TRACKS";
    public static final String CUSTOM_ACTION_SEEK = "com.calmetor.audioplayer.CUSTOM_ACTION_SEEK";
    public static final String CUSTOM_ACTION_SEEK_TO_PROGRESS = "com.calmetor.audioplayer.CUSTOM_ACTION_SEEK_TO_PROGRESS";
    public static final String CUSTOM_ACTION_STOP_AND_RESET = "com.calmetor.audioplayer.CUSTOM_ACTION_STOP_AND_RESET";
    public static final String CUSTOM_ACTION_STOP_OR_PAUSE_AND_HIDE = "com.calmetor.audioplayer.CUSTOM_ACTION_STOP_OR_PAUSE_AND_HIDE";
    public static final String CUSTOM_ACTION_REQUEST_ON_EXTRAS_CHANGED = "com.calmetor.audioplayer.CUSTOM_ACTION_REQUEST_ON_EXTRAS_CHANGED";
    public static final String CUSTOM_ACTION_UPDATE_PLAYER_STATE = "com.calmetor.audioplayer.CUSTOM_ACTION_UPDATE_PLAYER_STATE";
    /**
     * Key under which the full state map from getCurrentState is stored in the session extras.
     */
    public static final String MEDIA_SESSION_EXTRAS_STATE_KEY = "com.calmetor.audioplayer.MEDIA_SESSION_EXTRAS_STATE_KEY";
    /**
     * Single id shared by startForeground, notify and cancel, so every update replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 512;

    /**
     * The one active player; replaced by createPlayer and set to null by releasePlayer, so many
     * methods treat null as having nothing to play.
     */
    private OSDPlayer player;
    private ArrayList<OSDAudioTrack> tracks;
    /**
     * Index into tracks; getCurrentTrack treats -1 as a request for currentPlayingTrack instead of
     * a list entry.
     */
    private int trackIndex;
    /**
     * Snapshot of the current track taken when playback starts; returned by getCurrentTrack only
     * when trackIndex is -1.
     */
    private OSDAudioTrack currentPlayingTrack;

    private OSDSettingsManager osdSettingsManager;
    /**
     * Cached copies of user settings, read in onCreate and refreshed on every preference change so
     * shouldAllowPlayback and autoplayEnabled need no settings lookup.
     */
    private Boolean wifiOnly;
    private Boolean podcastAutoPlay;
    private Boolean favoritesAutoPlay;
    private Boolean customPlaylistAutoPlay;
    private Boolean downloadsPageAutoPlay;

    /**
     * True when the current player streams a completed download; shouldAllowPlayback then skips
     * all network checks.
     */
    private boolean haveOfflineFile = false;
    /**
     * Where the playlist came from, matched against the AUTOPLAY_SOURCE_* constants; reset to an
     * empty string by initState.
     */
    private String playlistSource;

    private OSDAudioNotificationDetails notificationDetails;
    private MediaSessionCompat mediaSessionCompat;
    private MediaMetadataCompat.Builder mediaMetadataCompatBuilder;
    private PlaybackStateCompat.Builder playbackStateCompatBuilder;

    /**
     * Main-thread handler that drives the five second position persistence loop.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept so abandonAudioFocus can release the same request object on API 26 and later.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * Marks playback stopped by a focus loss, so a later AUDIOFOCUS_GAIN resumes it; cleared by
     * media buttons and by play.
     */
    private boolean isInterrupted = false;
    /**
     * Marks playback stopped by lost or disallowed network, so connectivity or settings changes
     * can resume it once playback is allowed again.
     */
    private boolean isNetworkInterrupted = false;

    private OSDProgramManager programManager;
    private Bitmap liveRadioDefaultImage;

    /**
     * Pauses on-demand audio, or stops live audio, when a bonded Bluetooth device stops being
     * bonded while playback is running or connecting.
     */
    private final BroadcastReceiver bluetoothListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    // The two defaults differ from each other and from BOND_BONDED, so an intent
                    // missing either extra never matches the test below.
                    int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -2);
                    if (prevState == BluetoothDevice.BOND_BONDED && state != BluetoothDevice.BOND_BONDED) {
                        String playerState = getCurrentState().get("state").toString();
                        if ("Playing".equals(playerState) || "Connecting".equals(playerState)) {
                            if (isLive()) {
                                stop(true);
                            } else {
                                pause();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * On a connectivity change, stops or pauses playback that the current network no longer allows
     * and flags it; later, if playback is stopped or paused, flagged and allowed again, it resumes
     * with a fresh focus request.
     */
    private final BroadcastReceiver connectivityChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    String playerState = getCurrentState().get("state").toString();
                    if ("Playing".equals(playerState) || "Connecting".equals(playerState)) {
                        if (!shouldAllowPlayback()) {
                            if (isLive()) {
                                stop(true);
                                // After a live stop the artwork falls back to the bundled default
                                // image.
                                setDefaultLiveRadioImage();
                            } else {
                                pause();
                            }
                            isNetworkInterrupted = true;
                        }
                    } else {
                        if (isNetworkInterrupted) {
                            if ("Stopped".equals(playerState) || "Paused".equals(playerState)) {
                                if (shouldAllowPlayback()) {
                                    // play(false) asks for audio focus again; the flag is cleared
                                    // here as well as inside play because play may return early
                                    // and leave it set.
                                    play(false);
                                    isNetworkInterrupted = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Reloads every cached setting on any preference change, whatever the key, then applies the
     * same stop-or-resume rule as the connectivity receiver, so switching on Wi-Fi only while on
     * mobile data hides and halts playback.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            wifiOnly = osdSettingsManager.getWifiOnly();
            podcastAutoPlay = osdSettingsManager.getPodcastAutoPlay();
            favoritesAutoPlay = osdSettingsManager.getFavoritesAutoPlay();
            customPlaylistAutoPlay = osdSettingsManager.getCustomPlaylistAutoPlay();
            downloadsPageAutoPlay = osdSettingsManager.getDownloadsPageAutoPlay();
            String playerState = getCurrentState().get("state").toString();
            if ("Playing".equals(playerState) || "Connecting".equals(playerState)) {
                if (!shouldAllowPlayback()) {
                    // Unlike the network path, this does not set isNetworkInterrupted, so turning
                    // the setting back off does not resume by itself.
                    stopOrPauseAndHideNotification(null);
                }
            } else {
                if (isNetworkInterrupted) {
                    if ("Stopped".equals(playerState) || "Paused".equals(playerState)) {
                        if (shouldAllowPlayback()) {
                            play(false);
                            isNetworkInterrupted = false;
                        }
                    }
                }
            }
        }
    };

    /**
     * Refreshes live program metadata when the program manager announces a new current program.
     */
    private BroadcastReceiver currentProgramBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleUpdateCurrentProgram();
        }
    };

    /**
     * Registered only while playing, via registerNoisyReceiver; when audio is about to come out of
     * the speaker, live audio stops and on-demand audio pauses.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    if (isLive()) {
                        stop(true);
                    } else {
                        pause();
                    }
                }
            }
        }
    };

    /**
     * Session callback that turns transport controls, media buttons and custom actions into
     * service calls; every handler other than onPlay first stops the periodic position writes.
     */
    private final MediaSessionCompat.Callback mediaSessionCompatCallback = new MediaSessionCompat.Callback() {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Any button press cancels a pending focus-loss resume, so a focus gain after the user
            // pressed a key does not restart audio.
            isInterrupted = false;
            final KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Only key-down events are handled here, so each press acts once; other events go to
            // the default handling.
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            int keyCode = keyEvent.getKeyCode();
            OSDUtil.debugLog("onMediaButtonEvent:"+keyCode);

            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                // Play/pause toggles by the player state: only "Playing" counts as playing, so a
                // "Connecting" player gets onPlay.
                if (player != null && "Playing".equals(player.getState())) {
                    onPause();
                } else {
                    onPlay();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                onPlay();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                onPause();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                onStop();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                onSkipToPrevious();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                onSkipToNext();
                return true;
            }

            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            // With a usable current track it just resumes; otherwise it loads the last played
            // track from the database and starts it from scratch.
            OSDUtil.debugLog("onPlay:"+hasContent());
            if (hasContent()) {
                play(false);
            } else {
                getLastPlayedTrack(new OSDCallback<OSDAudioTrack>() {
                    @Override
                    public void invoke(final OSDAudioTrack track) {
                        if (track != null) {
                            OSDUtil.debugLog("onPlay:invoke:params: "+track.toHashMap());
                            // Live tracks and tracks with no stored position start without a seek;
                            // others pass their stored timestamp, which playContent uses only when
                            // no saved previous position is found.
                            if (track.isLive || track.timestamp == null || track.timestamp == 0) {
                                playContent(track.toHashMap(), null);
                            } else {
                                playContent(track.toHashMap(), track.timestamp);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onPause() {
            stopPersistingCurrentTrack();
            OSDUtil.debugLog("onPause");
            // Live streams cannot be paused meaningfully here, so they are stopped and focus is
            // abandoned.
            if (isLive()) {
                stop(true);
            } else {
                pause();
            }
        }

        @Override
        public void onStop() {
            stopPersistingCurrentTrack();
            OSDUtil.debugLog("onStop");
            stop(true);
        }

        @Override
        public void onSkipToPrevious() {
            stopPersistingCurrentTrack();
            OSDAudioTrack track = getCurrentTrack();
            OSDUtil.debugLog("onSkipToPrevious:"+(track != null ? track.timestamp : null));
            previousTrack();
        }

        @Override
        public void onSkipToNext() {
            stopPersistingCurrentTrack();
            OSDUtil.debugLog("onSkipToNext");
            nextTrack();
        }

        // Dispatches custom actions by name; for PLAY_CONTENT and SET_TRACKS the "params" entry
        // must be a serialized HashMap in the shape getTrack and setTracks read.
        @Override
        public void onCustomAction(String action, Bundle extras) {
            stopPersistingCurrentTrack();
            OSDUtil.debugLog("onCustomAction:"+action);

            if (CUSTOM_ACTION_PLAY_CONTENT.equals(action)) {
                if (extras.containsKey("params")) {
                    playContent((HashMap<String, Object>) extras.getSerializable("params"), null);
                }
            } else if(CUSTOM_ACTION_SET_TRACKS.equals(action)) {
                setPlaylistTracks((HashMap<String, Object>) extras.getSerializable("params"));
            } else if (CUSTOM_ACTION_SEEK.equals(action)) {
                if (extras.containsKey("value")) {
                    // The value is an offset in seconds relative to the current position, positive
                    // or negative.
                    seek(extras.getDouble("value"));
                }
            } else if (CUSTOM_ACTION_SEEK_TO_PROGRESS.equals(action)) {
                if (extras.containsKey("value")) {
                    // The value is a fraction of the duration, 0.0 for the start and 1.0 for the
                    // end.
                    seekToProgress(extras.getDouble("value"));
                }
            } else if (CUSTOM_ACTION_STOP_AND_RESET.equals(action)) {
                stopAndReset();
            } else if (CUSTOM_ACTION_STOP_OR_PAUSE_AND_HIDE.equals(action)) {
                stopOrPauseAndHideNotification(null);
            } else if (CUSTOM_ACTION_REQUEST_ON_EXTRAS_CHANGED.equals(action)) {
                notifyStateChanged();
            } else if (CUSTOM_ACTION_UPDATE_PLAYER_STATE.equals(action)) {
                handleUpdateCurrentProgram();
            }
        }
    };

    /**
     * Reacts to every player state change: stamps a stop time, refreshes session, notification and
     * extras, then handles errors and track completion.
     */
    private OSDPlayer.OnStateChangedListener onStateChangedListener = new OSDPlayer.OnStateChangedListener() {
        @Override
        public void onStateChanged(OSDPlayer player, String playerState) {
            OSDUtil.debugLog("onStateChanged::"+playerState+" eCode:"+player.getErrorCode()+" eMessage:"+player.getErrorMessage());
            if ("Stopped".equals(playerState)) {
                OSDAudioTrack currentTrack = getCurrentTrack();
                if (currentTrack != null) {
                    HashMap<String, Object> extras = currentTrack.getExtras();
                    // Records the stop moment in milliseconds in the track extras, which clients
                    // see through the state map.
                    extras.put("stoppedAt", System.currentTimeMillis());
                    currentTrack.setExtras(extras);
                }
            }
            // These updates run before the error and completion handling, so clients see the
            // "Error" or "Completed" state before the follow-up stop changes it.
            updateSessionAndNotification();
            notifyStateChanged();
            if ("Error".equals(playerState)) {
                stop(true);
            }
            if ("Completed".equals(playerState)) {
                OSDUtil.debugLog("onStateChanged COMPLETED - "+shouldAutoPlay());
                if (shouldAutoPlay()) {
                    // stop(false) keeps audio focus while playIndex builds the next player.
                    stop(false);
                    playIndex(trackIndex+1);
                } else {
                    stop(true);
                }
            }
        }
    };

    /**
     * Guards registerNoisyReceiver and unregisterNoisyReceiver, since Android throws when
     * unregistering a receiver that is not registered.
     */
    private boolean noisyReceiverRegistered = false;

    /**
     * Builds initial state, the notification channel and the media session, registers receivers
     * and the event bus, and loads settings; onDestroy undoes each registration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        OSDUtil.debugLog("onCreate:service");

        // initState must run before initMediaSession because the session extras are built from the
        // state map.
        initState();
        OSDNotificationHelper.createNotificationChannel(this);
        initMediaSession();

        registerReceiver(currentProgramBroadcastReceiver,
                new IntentFilter(OSDProgramManager.UPDATE_CURRENT_PROGRAM_ACTION));
        registerReceiver(connectivityChangeListener,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(bluetoothListener,
                new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        programManager = OSDProgramManager.getInstance(this);
        EventBus.getDefault().register(this);

        osdSettingsManager = OSDSettingsManager.getInstance(this);
        osdSettingsManager.registerOnSharedPreferencesChangeListener(sharedPreferenceChangeListener);

        // Settings are read after the listener is registered, so a change made in between is still
        // caught.
        wifiOnly = osdSettingsManager.getWifiOnly();
        podcastAutoPlay = osdSettingsManager.getPodcastAutoPlay();
        favoritesAutoPlay = osdSettingsManager.getFavoritesAutoPlay();
        customPlaylistAutoPlay = osdSettingsManager.getCustomPlaylistAutoPlay();
        downloadsPageAutoPlay = osdSettingsManager.getDownloadsPageAutoPlay();
    }

    /**
     * A track counts as playable only with a player, a non-empty title and content id, and at
     * least one of mount or contentUrl; an empty list or missing current track returns false.
     */
    private boolean hasContent() {
        boolean rv = (player != null && tracks != null && tracks.size() > 0);
        if (!rv) {
            return false;
        }
        OSDAudioTrack track = getCurrentTrack();
        if (track == null) {
            return false;
        } else if (track.title == null || track.title.length() <= 0) {
            return false;
        } else if (track.contentId == null || track.contentId.length() <= 0) {
            return false;
        } else if ((track.mount == null || track.mount.length() <= 0) &&
                (track.contentUrl == null || track.contentUrl.length() <= 0)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null for an empty list or an index at or past its end, e.g. index 3 with three
     * tracks.
     */
    private OSDAudioTrack getTrack(int index) {
        return (tracks!= null && tracks.size() != 0 && index < tracks.size()) ? tracks.get(index) : null;
    }

    /**
     * For a list index, this also writes the player's position in milliseconds into the track's
     * timestamp, so every caller refreshes that field as a side effect; 0 is used when there is no
     * player.
     */
    private OSDAudioTrack getCurrentTrack() {
        if (trackIndex == -1) {
            return currentPlayingTrack;
        } else {
            OSDAudioTrack currentTrack = getTrack(trackIndex);
            if (currentTrack != null) {
                currentTrack.timestamp = player != null ? player.getPosition() : 0;
            }
            return currentTrack;
        }
    }

    /**
     * False when there is no current track, so callers fall back to the on-demand pause path.
     */
    private boolean isLive() {
        OSDAudioTrack currentTrack = getCurrentTrack();
        return currentTrack != null ? currentTrack.isLive : false;
    }

    private String trackImage() {
        OSDAudioTrack currentTrack = getCurrentTrack();
        return currentTrack != null ? currentTrack.image : null;
    }

    /**
     * Releases the player before reset so reset's state updates see no player and report the
     * default state.
     */
    @Override
    public void onDestroy() {
        OSDUtil.debugLog("onDestroy:service");

        releasePlayer();
        reset();
        unregisterNoisyReceiver();

        deinitMediaSession();

        unregisterReceiver(currentProgramBroadcastReceiver);
        unregisterReceiver(connectivityChangeListener);
        unregisterReceiver(bluetoothListener);

        programManager = null;
        EventBus.getDefault().unregister(this);

        OSDSettingsManager osdSettingsManager = OSDSettingsManager.getInstance(this);
        osdSettingsManager.unregisterOnSharedPreferencesChangeListener(sharedPreferenceChangeListener);

        super.onDestroy();
    }

    /**
     * Only for live tracks: asks the program manager for the current program and copies its title,
     * presenter and artwork onto the current track, then republishes everything.
     */
    private void handleUpdateCurrentProgram() {
        if (isLive()) {
            programManager = OSDProgramManager.getInstance(this);
            programManager.updateCurrentProgram(new OSDProgramManager.ProgramListener() {
                @Override
                public void onResult(OSDProgramManager.Program program) {
                    // The result may come after the live track has been reset or replaced.
                    if (program != null && isLive()) {
                        OSDAudioTrack track = getCurrentTrack();
                        // An empty program title keeps the old title; a null presenter keeps the
                        // old subtitle.
                        if (program.title != null && program.title.length() > 0) {
                            track.title = program.title;
                        }
                        if (program.directedBy != null) {
                            track.subtitle = program.directedBy;
                        }

                        if (program.program != null && program.program.ArtworkUrl != null &&
                            program.program.ArtworkUrl.length() > 0) {
                            track.image = program.program.ArtworkUrl;
                        } else {
                            // An empty image makes updateNotificationImage fall back to the
                            // default live radio artwork.
                            track.image = "";
                        }

                        updateNotificationImage();

                        // The same metadata is pushed to the player for casting before the local
                        // session is refreshed.
                        Bundle bundle = new Bundle();
                        bundle.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, track.image);
                        bundle.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title);
                        bundle.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.subtitle);
                        updateCastMetadata(bundle);

                        updateSessionAndNotification();
                        notifyStateChanged();
                    }
                }
            });
        }
    }

    private void updateCastMetadata(Bundle bundle) {
        if (player != null) {
            player.updateCastMetadata(bundle);
        }
    }

    /**
     * Releases the session and any audio focus; called only from onDestroy.
     */
    private void deinitMediaSession() {
        mediaSessionCompat.release();
        abandonAudioFocus();
    }

    private void initMediaSession() {
        ComponentName componentName = new ComponentName(getApplicationContext(),
                MediaButtonReceiver.class);

        // The session is flagged to handle both transport controls and media buttons, with
        // MediaButtonReceiver as the component that receives button broadcasts.
        mediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", componentName, null);
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent mediaButtonReceiver = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        mediaSessionCompat.setMediaButtonReceiver(mediaButtonReceiver);

        playbackStateCompatBuilder = new PlaybackStateCompat.Builder();
        mediaMetadataCompatBuilder = new MediaMetadataCompat.Builder();

        // Starts in STATE_NONE with no allowed actions, so controllers show nothing playable until
        // updateSessionData runs.
        playbackStateCompatBuilder.setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0 /* playback speed */);
        playbackStateCompatBuilder.setActions(0);
        mediaSessionCompat.setPlaybackState(playbackStateCompatBuilder.build());

        mediaSessionCompat.setCallback(mediaSessionCompatCallback);
        // Volume keys control the local music stream while the session is active.
        mediaSessionCompat.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        mediaSessionCompat.setActive(true);

        // Publishes the state map from the start, which is the default state because no player
        // exists yet.
        mediaSessionCompat.setExtras(getStateExtras());

        // Hands the session token to the browser service framework so connecting controllers can
        // reach this session.
        setSessionToken(mediaSessionCompat.getSessionToken());
    }

    /**
     * The player state is read once at the top; each focus change then acts only on the states
     * listed in its branch.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        String playerState = getCurrentState().get("state").toString();

        // Permanent loss stops and abandons focus, but still marks the interruption so a later
        // gain resumes.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if ("Playing".equals(playerState) || "Connecting".equals(playerState)) {
                isInterrupted = true;
                stop(true);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if ("Playing".equals(playerState) || "Connecting".equals(playerState)) {
                isInterrupted = true;
                if (isLive()) {
                    // Transient loss on live audio stops without abandoning focus, so the system
                    // can still send the gain that resumes it.
                    stop(false);
                } else {
                    pause();
                }
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking lowers volume to 30 percent; the gain branch and play both restore it to 100
            // percent.
            if (player != null) {
                player.setVolume(0.3f);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resume playback
            if (player != null) {
                player.setVolume(1.0f);
            }
            if (!isResetting && isInterrupted) {
                isInterrupted = false;
                // play(true) skips a new focus request because focus has just been granted.
                play(true);
            }
        }
    }

    /**
     * Swiping the app away pauses or stops playback and hides the notification, leaving the
     * service to be stopped by the system or a later close.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopOrPauseAndHideNotification(null);
    }

    /**
     * Every path returns START_STICKY, so the system restarts the service if it kills it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            OSDUtil.debugLog("onStartCommand:null");
        } else {
            OSDUtil.debugLog("onStartCommand:"+intent.getAction());
        }
        if (intent != null && ACTION_START_SERVICE.equals(intent.getAction())) {
            // Forced so the service goes to the foreground even before the player reports
            // "Playing".
            updateNotification(true);
            // Restart the service if the Android OS destroys it to reclaim memory.
            return START_STICKY;
        } else if (intent != null && ACTION_CLOSE_NOTIFICATION.equals(intent.getAction())) {
            // Closing from the notification also clears the network flag, so a later reconnect
            // does not restart audio.
            stopPersistingCurrentTrack();
            isNetworkInterrupted = false;
            stopOrPauseAndHideNotification(startId);
            return START_STICKY;
        } else if (intent != null && ACTION_PREFETCH_IMAGE.equals(intent.getAction())) {
            prefetchImage(intent.getStringExtra("url"));
            return START_STICKY;
        } else if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // Enters the foreground with the notification before the key is dispatched to the
            // session callback.
            if (hasContent()) {
                updateNotification(true);
            }
            MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
        }

        return START_STICKY;
    }

    /**
     * Asks the running service to warm the image cache for a URL, so artwork is ready when its
     * track plays.
     */
    public static void requestPrefetchImage(Context context, String url) {
        Intent i = new Intent(context, OSDPlayerService.class);
        i.setAction(ACTION_PREFETCH_IMAGE);
        i.putExtra("url", url);
        context.startService(i);
    }

    /**
     * Publishes current state first, so a client that binds reads fresh extras.
     */
    @Override
    public IBinder onBind(Intent intent) {
        notifyStateChanged();
        return super.onBind(intent);
    }

    // Player specific code

    private void initState() {
        // Clears playlist, flags and notification details; used at creation and by reset, with
        // trackIndex returning to 0, not -1.
        this.isInterrupted = false;
        this.isNetworkInterrupted = false;
        this.notificationDetails = new OSDAudioNotificationDetails();
        this.tracks = new ArrayList<>();
        this.trackIndex = 0;
        this.playlistSource = "";
        this.currentPlayingTrack = null;
    }

    /**
     * Setting the field to null matters: many methods treat a null player as having no content.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Clears playlist state, hides the notification, publishes the now default state and stops the
     * service; stopSelf comes before notifyStateChanged, which only updates the session, so the
     * state still reaches clients.
     */
    private void reset() {
        initState();
        hideNotification();
        updateSessionData();
        stopSelf();
        notifyStateChanged();
        stopPersistingCurrentTrack();
    }

    /**
     * Builds a player for the current track, preferring a completed download, then a mount, then a
     * content URL; the callback gets true only when one of those was found, and is always run
     * later on the main looper.
     */
    private void createPlayer(final OSDCallback<Boolean> callback, final Integer timestampToSeekTo) {
        // The old player is released first, so at most one player exists.
        releasePlayer();
        OSDAudioTrack track = getCurrentTrack();

        Bundle metadata = new Bundle();
        // The Bundle is captured by the lookup callback below and filled in there, once the
        // download path is known.
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, track.image);
        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title);
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.subtitle);
        Bundle settings = new Bundle();
        settings.putBundle("mediaItemMetadata", metadata);

        getFilePath(track.contentId, new OSDCallback<String>() {
            @Override
            public void invoke(final String path) {
                boolean success = false;

                // A local file wins even for tracks that also have a mount or URL, e.g. a
                // downloaded episode plays offline with haveOfflineFile set.
                if (track.contentId.length() > 0 && path != null) {
                    settings.putString("stream_url", path);
                    success = true;

                    haveOfflineFile = true;
                } else if (track.mount.length() > 0) {
                    settings.putString("station_mount", track.mount);
                    settings.putString("station_name", "DEMO_RADIO");
                    settings.putString("station_broadcaster", "Demo Broadcaster");
                    settings.putString("transport", "hls");
                    success = true;

                    haveOfflineFile = false;
                } else if (track.contentUrl.length() > 0) {
                    settings.putString("stream_url", track.contentUrl);
                    success = true;

                    haveOfflineFile = false;
                }

                final boolean cb = success;

                if (success) {
                    // The boolean argument tells the player whether the track has a mount;
                    // timestampToSeekTo may be null for no seek.
                    player = new OSDPlayer(OSDPlayerService.this, settings, track.mount.length() > 0, timestampToSeekTo);
                    player.setStateChangedListener(onStateChangedListener);
                    // Called by hand so session, notification and extras show "Connecting" at
                    // once.
                    onStateChangedListener.onStateChanged(player, "Connecting");
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.invoke(cb);
                    }
                });
            }
        });
    }

    /**
     * Requests full, non-delayed audio focus for media, with the builder API on API 26 and later
     * and the legacy stream call before it; only an immediate grant returns true.
     */
    private boolean successfullyRetrievedAudioFocus() {
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        if (audioManager == null) {
            return false;
        }

        int result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();

            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(this)
                .setAcceptsDelayedFocusGain(false)
                .setAudioAttributes(playbackAttributes)
                .build();

            result = audioManager.requestAudioFocus(audioFocusRequest);
            return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        } else {
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
    }

    /**
     * Releases focus the same way it was requested; on API 26 and later it does nothing if no
     * request was ever made.
     */
    private void abandonAudioFocus() {
        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        if (audioManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * False for trackIndex -1 and 0; true from 1 up.
     */
    private boolean hasPreviousTrack() {
        return trackIndex >= 0 && trackIndex-1 >= 0;
    }

    /**
     * True only when a list entry exists after the current one, e.g. index 1 of 3 tracks gives
     * true and index 2 gives false.
     */
    private boolean hasNextTrack() {
        return trackIndex >= 0 && trackIndex+1 < tracks.size();
    }

    /**
     * Expects hasNextTrack to be true, as autoplayEnabled checks before calling it.
     */
    private boolean isNextTrackRadio() {
        return tracks.get(trackIndex+1).isLive;
    }

    /**
     * Each source has its own setting; a custom playlist autoplays unless the next track is live
     * and its setting is off, e.g. a live next track with customPlaylistAutoPlay false gives
     * false.
     */
    private boolean autoplayEnabled() {
        boolean enabled = false;
        enabled |= (favoritesAutoPlay && AUTOPLAY_SOURCE_FAVORITES.equals(playlistSource));
        enabled |= (podcastAutoPlay && AUTOPLAY_SOURCE_PODCAST.equals(playlistSource));
        enabled |= (downloadsPageAutoPlay && AUTOPLAY_SOURCE_DOWNLOADS_PAGE.equals(playlistSource));
        // The short-circuit order means isNextTrackRadio only runs when a next track exists.
        enabled |= (AUTOPLAY_SOURCE_CUSTOM_PLAYLIST.equals(playlistSource) && (!hasNextTrack() || !isNextTrackRadio() || customPlaylistAutoPlay));
        return enabled;
    }

    /**
     * Consulted when a track completes; autoplay needs both a next track and a matching source
     * setting.
     */
    private boolean shouldAutoPlay() {
        return hasNextTrack() && autoplayEnabled();
    }

    /**
     * Clients observe state by reading the session extras, so every relevant change must end here.
     */
    private void notifyStateChanged() {
        mediaSessionCompat.setExtras(getStateExtras());
    }

    private Bundle getStateExtras() {
        Bundle extras = new Bundle();
        extras.putSerializable(MEDIA_SESSION_EXTRAS_STATE_KEY, getCurrentState());
        return extras;
    }

    /**
     * Does nothing without a player, playable content, allowed network or a player state that
     * permits play; force skips the focus request, used after focus was already granted or
     * requested.
     */
    private void play(boolean force) {
        if (player == null) {
            return;
        }

        if (!hasContent()) {
            return;
        }

        if (!shouldAllowPlayback()) {
            return;
        }

        if (!player.isPlayValidInState()) {
            return;
        }

        if (force || successfullyRetrievedAudioFocus()) {
            isResetting = false;
            isInterrupted = false;
            isNetworkInterrupted = false;
            player.play();
            player.setVolume(1.0f);
            // The noisy receiver is tied to active playback and removed by stop.
            registerNoisyReceiver();
            mediaSessionCompat.setActive(true);
            updateSessionAndNotification();
            // Refreshes live program metadata as playback starts; it is a no-op for on-demand
            // tracks.
            handleUpdateCurrentProgram();
        }
    }

    /**
     * Saves the position before pausing, so the stored position matches where playback stopped.
     */
    private void pause() {
        if (player != null && player.isPausable()) {
            persistCurrentTrack();
            player.pause();
            updateSessionAndNotification();
        }
    }

    /**
     * Persists position and drops the noisy receiver; abandonFocus is false when the service
     * expects to keep playing soon, such as autoplay or transient focus loss.
     */
    private void stop(boolean abandonFocus) {
        if (player != null) {
            persistCurrentTrack();
            player.stop();
            unregisterNoisyReceiver();
            if (abandonFocus) {
                abandonAudioFocus();
            }
            updateSessionAndNotification();
        }
    }

    private void previousTrack() {
        if (player != null && !isLive()) {
            // Within the first three seconds it goes to the previous track, otherwise it restarts
            // the current one, e.g. at 2500 ms on index 2 it plays index 1, at 12000 ms it seeks
            // to 0.
            if (getCurrentTrack().timestamp <= 3000 && hasPreviousTrack()) {
                playIndex(trackIndex-1);
            } else {
                seekToProgress(0.0);
            }
        }
    }

    /**
     * On the last track, next restarts it from the beginning instead of doing nothing.
     */
    private void nextTrack() {
        if (player != null && !isLive()) {
            if (hasNextTrack()) {
                playIndex(trackIndex+1);
            } else {
                seekToProgress(0.0);
            }
        }
    }

    /**
     * Counts a connecting network as connected, same as the check in shouldAllowPlayback.
     */
    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Downloaded files always play; streams need an active or connecting network, and with Wi-Fi
     * only set that network must be Wi-Fi, e.g. mobile data with wifiOnly true returns false.
     */
    private boolean shouldAllowPlayback() {
        if (!haveOfflineFile) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            if (!isConnected) {
                return false;
            }
            boolean isWifi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            if (wifiOnly && !isWifi) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    private void registerNoisyReceiver() {
        if (!noisyReceiverRegistered) {
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyReceiverRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (noisyReceiverRegistered) {
            unregisterReceiver(noisyReceiver);
            noisyReceiverRegistered = false;
        }
    }

    /**
     * The offset is truncated to whole seconds and clamped: at 10000 ms, -15.0 gives -5000 and
     * then 0; at 45000 ms with a 60000 ms duration, +30.0 gives 60000; 2.7 moves 2000 ms.
     */
    private void seek(Double seconds) {
        if (player != null && player.isSeekable()) {
            int currentSeek = player.getPosition();
            int newSeek = currentSeek + (seconds.intValue() * 1000);
            // An offset of exactly 0.0 takes the lower clamp, which leaves the position unchanged.
            if (seconds > 0.0) {
                newSeek = Math.min(newSeek, player.getDuration());
            } else {
                newSeek = Math.max(newSeek, 0);
            }
            player.seekTo(newSeek);
            persistCurrentTrack();
            updateSessionAndNotification();
        }
    }

    /**
     * Seeks to a fraction of the duration, e.g. 0.25 of 200000 ms gives 50000 ms; an unknown or
     * zero duration makes it do nothing.
     */
    private void seekToProgress(Double progress) {
        if (player != null && player.isSeekable()) {
            int duration = player.getDuration();
            if (duration > 0) {
                int offset = (int)(duration * progress);
                player.seekTo(offset);
                persistCurrentTrack();
                updateSessionAndNotification();
            }
        }
    }

    /**
     * isResetting is set first so the stop's notification update hides the notification instead of
     * reposting it.
     */
    private void stopAndReset() {
        isResetting = true;
        stop(true);
        reset();
    }

    /**
     * Stops live audio or pauses on-demand audio and hides the notification; startId is given only
     * from onStartCommand, so the service stops only for that start request.
     */
    private void stopOrPauseAndHideNotification(Integer startId) {
        isResetting = true;
        if (isLive()) {
            stop(true);
        } else {
            pause();
        }
        if (startId != null) {
            stopSelf(startId);
        }
        hideNotification();
    }

    /**
     * Replaces the playlist from params, either a "tracks" list with source and index or a single
     * track, then looks up a saved position and creates and starts the player.
     */
    private void playContent(HashMap<String, Object> params, final Integer timestampToSeekTo) {
        // Resets first, so playlistSource and trackIndex are back to their defaults before params
        // are read.
        stopAndReset();

        tracks.clear();
        if (params.containsKey("tracks")) {
            playlistSource = params.get("playlistSource") != null ? params.get("playlistSource").toString() : "";
            // Only a Double index is honoured; a missing or other-typed value gives 0, e.g. 3.0
            // gives 3.
            trackIndex = (params.get("trackIndex") != null && params.get("trackIndex") instanceof Double) ? ((Double)params.get("trackIndex")).intValue() : 0;
            setTracks((ArrayList<Object>)params.get("tracks"));
            currentPlayingTrack = getCurrentTrack();
        } else {
            // A single track has no playlist source, so autoplayEnabled is false for it.
            OSDAudioTrack track = getTrack(params);
            tracks.add(track);
            currentPlayingTrack = track;
        }

        // If there is no current track, this callback is never called and nothing after it runs.
        getTrackPreviousPlayPosition(new OSDCallback<OSDTrackPreviousPlayPosition>() {
            @Override
            public void invoke(OSDTrackPreviousPlayPosition output) {
                createPlayer(new OSDCallback<Boolean>() {
                    @Override
                    public void invoke(Boolean success) {
                        // A saved previous position wins over the caller's timestamp; failure to
                        // build a player, disallowed network or refused focus resets the service.
                        if (success && shouldAllowPlayback() && successfullyRetrievedAudioFocus()) {
                            isResetting = false;
                            play(true);
                            mediaSessionCompat.setActive(true);
                            updateNotificationImage();
                            // Sends ACTION_START_SERVICE so onStartCommand puts the service in the
                            // foreground.
                            startService(new Intent(OSDPlayerService.this, OSDPlayerService.class)
                                    .setAction(ACTION_START_SERVICE));
                            // Periodic position writes start only for on-demand tracks here.
                            if (!isLive()) {
                                startPersistingCurrentTrack();
                            }
                        } else {
                            reset();
                        }
                    }
                }, output != null ? output.previousPlayPosition : timestampToSeekTo);
            }
        });
    }

    /**
     * Moves to a list index and starts it like playContent but keeps the playlist; indexes outside
     * the list are ignored.
     */
    private void playIndex(final int index) {
        if (index >= 0 && index < tracks.size()) {
            trackIndex = index;
            // Taking the snapshot before the database lookup makes the lookup and player use this
            // index.
            currentPlayingTrack = getCurrentTrack();
            getTrackPreviousPlayPosition(new OSDCallback<OSDTrackPreviousPlayPosition>() {
                @Override
                public void invoke(OSDTrackPreviousPlayPosition output) {
                    createPlayer(new OSDCallback<Boolean>() {
                        @Override
                        public void invoke(Boolean success) {
                            if (success && shouldAllowPlayback() && successfullyRetrievedAudioFocus()) {
                                isResetting = false;
                                play(true);
                                mediaSessionCompat.setActive(true);
                                updateNotificationImage();
                                startService(new Intent(OSDPlayerService.this, OSDPlayerService.class)
                                        .setAction(ACTION_START_SERVICE));
                                // Unlike playContent, this starts periodic writes for live tracks
                                // too; persistCurrentTrack then saves only the track row for them.
                                startPersistingCurrentTrack();
                            } else {
                                reset();
                            }
                        }
                    }, output != null ? output.previousPlayPosition : null);
                }
            });
        }
    }

    /**
     * Builds a blank, non-live track with list index -1 and empty extras, timestamped with the
     * player position.
     */
    private OSDAudioTrack getTrack() {
        OSDAudioTrack audioTrack = new OSDAudioTrack(OSDAudioTrack.LAST_PLAYED_TRACK_ID, "", "", "","","", "", false, -1);
        audioTrack.setExtras(new HashMap<String, Object>());
        audioTrack.timestamp = player != null ? player.getPosition(): 0;
        return audioTrack;
    }

    private OSDAudioTrack getTrack(HashMap<String, Object> params) {
        return getTrack(params, -1);
    }

    /**
     * Missing keys become empty strings and a missing isLive becomes false, so hasContent rejects
     * tracks without a title or content id rather than failing on null.
     */
    private OSDAudioTrack getTrack(HashMap<String, Object> params, int index) {
        OSDAudioTrack audioTrack = new OSDAudioTrack(OSDAudioTrack.LAST_PLAYED_TRACK_ID,
                (params.get("contentId") == null ? "" : params.get("contentId").toString()),
                params.get("trackTitle") == null ? "" : params.get("trackTitle").toString(),
                params.get("trackSubtitle") == null ? "" : params.get("trackSubtitle").toString(),
                params.get("trackImage") == null ? "" : params.get("trackImage").toString(),
                params.get("contentUrl") == null ? "" : params.get("contentUrl").toString(),
                params.get("mount") == null ? "" : params.get("mount").toString(),
                params.get("isLive") == null ? false : (Boolean)params.get("isLive"),
                index);
        // The supplied extras map is used directly as the track's extras.
        HashMap<String, Object> extras = params.get("extras") == null ? new HashMap<String, Object>() : (HashMap<String, Object>) params.get("extras");
        audioTrack.setExtras(extras);
        audioTrack.timestamp = player != null ? player.getPosition(): 0;
        return audioTrack;
    }

    /**
     * Replaces the playlist without restarting playback; an index at or beyond the new list size
     * falls back to 0, e.g. index 5 with 3 tracks gives 0.
     */
    private void setPlaylistTracks(HashMap<String, Object> params) {
        ArrayList<Object> params_tracks = (ArrayList<Object>)params.get("tracks");
        if (params.get("trackIndex") != null) {
            trackIndex = (params.get("trackIndex") instanceof Double) ? ((Double) params.get("trackIndex")).intValue() : 0;
        }
        // Without a valid Double, trackIndex is left as it was unless it is out of range for the
        // new list.
        if (params_tracks.size() <= trackIndex) {
            trackIndex = 0;
        }
        setTracks(params_tracks);
    }

    /**
     * Each entry must be a map in the shape getTrack reads; list position becomes the track index.
     */
    private void setTracks(ArrayList<Object> params_tracks) {
        tracks.clear();
        for (int x=0;x<params_tracks.size();x++) {
            OSDAudioTrack track = getTrack((HashMap<String, Object>)params_tracks.get(x), x);
            tracks.add(track);
        }
    }

    /**
     * Reposts itself every five seconds, so the loop runs until stopPersistingCurrentTrack removes
     * it.
     */
    private Runnable persistCurrentTrackRunnable = new Runnable() {
        @Override
        public void run() {
            persistCurrentTrack();
            handler.postDelayed(this, 5000);
        }
    };

    private void startPersistingCurrentTrack() {
        persistCurrentTrack();
        // Removing before posting keeps only one loop active when called repeatedly.
        handler.removeCallbacks(persistCurrentTrackRunnable);
        handler.postDelayed(persistCurrentTrackRunnable, 5000);
    }

    private void stopPersistingCurrentTrack() {
        handler.removeCallbacks(persistCurrentTrackRunnable);
    }

    /**
     * Writes the current track and, for on-demand tracks, its position keyed by content id; every
     * track row carries the same last-played id that getLastPlayedTrack looks up.
     */
    private void persistCurrentTrack() {
        if (!hasContent()) {
            return;
        }

        // Taken on the main thread, which also refreshes its timestamp from the player.
        final OSDAudioTrack track = getCurrentTrack();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs at background priority so database writes do not compete with playback.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                OSDUtil.debugLog("persisting audio track");
                OSDDatabase db = OSDDatabaseManager.getInstance().init(OSDPlayerService.this).getDatabase();
                db.dao().insertTracks(track);

                // The track taken on the main thread, not the shared list, which may change meanwhile.
                if (!track.isLive) {
                    OSDUtil.debugLog("persisting previous position");
                    db.dao().insertTrackPreviousPlayPosition(new OSDTrackPreviousPlayPosition(track.contentId, track.timestamp));

                }
            }
        }).start();

    }

    /**
     * Looks up the saved position for the current track's content id off the main thread and
     * delivers it, possibly null, on the main looper.
     */
    private void getTrackPreviousPlayPosition(OSDCallback<OSDTrackPreviousPlayPosition> callback) {
        final OSDAudioTrack track = getCurrentTrack();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (track != null) {

                    final OSDTrackPreviousPlayPosition output = OSDDatabaseManager.getInstance().init(OSDPlayerService.this).getDatabase().dao().findTrackPreviousPlayPosition(track.contentId);
                    OSDUtil.debugLog("get track previous play position" + output);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.invoke(output);
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Loads the track saved under the last-played id; the callback gets null if none was found.
     */
    private void getLastPlayedTrack(OSDCallback<OSDAudioTrack> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final OSDAudioTrack output = OSDDatabaseManager.getInstance().init(OSDPlayerService.this).getDatabase().dao().findTrack(OSDAudioTrack.LAST_PLAYED_TRACK_ID);
                OSDUtil.debugLog("get last audio track" + output);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.invoke(output);
                    }
                });
            }
        }).start();
    }

    /**
     * Loads all download tasks on a background thread and returns them on the main looper.
     */
    private void getFiles(OSDCallback<List<OSDDownloadTask>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<OSDDownloadTask> output = OSDDatabaseManager.getInstance().init(OSDPlayerService.this).getDatabase().dao().getAllTasks();
                OSDUtil.debugLog("get download tasks" + output);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.invoke(output);
                    }
                });
            }
        }).start();
    }

    /**
     * Loads all stored tracks on a background thread and returns them on the main looper.
     */
    private void getTracks(OSDCallback<List<OSDAudioTrack>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<OSDAudioTrack> output = OSDDatabaseManager.getInstance().init(OSDPlayerService.this).getDatabase().dao().getAllTracks();
                OSDUtil.debugLog("get tracks");

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.invoke(output);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the absolute path of the first completed download whose identifier matches and whose
     * file still exists, or null; the result is posted to the main looper again, so it runs on a
     * later turn.
     */
    private void getFilePath(final String contentId, final OSDCallback<String> callback) {
        OSDCallback<List<OSDDownloadTask>> c = new OSDCallback<List<OSDDownloadTask>>() {
            @Override
            public void invoke(List<OSDDownloadTask> output) {
                if (output == null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.invoke(null);
                        }
                    });
                    return;
                }

                String outputPath = null;
                // A completed task whose file was deleted is skipped, so the search can continue
                // to another matching task.
                for (OSDDownloadTask task : output) {
                    if (task.identifier.equals(contentId) && task.state.equals(OSDDownloadTask.STATE_COMPLETED)) {
                        File file = task.getOutputFile();
                        if (file.exists()) {
                            outputPath = file.getAbsolutePath();
                            break;
                        }
                    }
                }
                final String foundPath = outputPath;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.invoke(foundPath);
                    }
                });

            }
        };
        getFiles(c);
    }

    /**
     * Answers state requests sent through the event bus on the main thread, with the same map
     * stored in the session extras.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStateRequestEvent(OSDStateRequestEvent event) {
        event.reply(getCurrentState());
    }

    private void updateSessionAndNotification() {
        OSDUtil.debugLog("updateSessionAndNotification");
        updateSessionData();
        updateNotification(false);
    }

    /**
     * Shows a foreground notification while playing or when forced; otherwise leaves the
     * foreground but keeps the notification visible and updatable. While resetting it only hides.
     */
    private void updateNotification(Boolean forced) {
        if (isResetting) {
            hideNotification();
            return;
        }

        OSDAudioTrack track = getCurrentTrack();
        notificationDetails.title = track.title;
        notificationDetails.subtitle = track.subtitle;
        if (player != null) {
            notificationDetails.playerState = player.getState();
        } else {
            notificationDetails.playerState = "Unknown";
        }
        notificationDetails.isLive = track.isLive;
        notificationDetails.hasNextTrack = hasNextTrack();
        notificationDetails.hasPreviousTrack = hasPreviousTrack();
        // forced lets callers keep foreground status while the player is still connecting.
        boolean isPlaying = forced || "Playing".equals(notificationDetails.playerState);

        Notification notification = OSDNotificationHelper.audioNotification(this,
                notificationDetails,
                mediaSessionCompat);
        if (isPlaying) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            // false keeps the notification so the user can resume from it after a pause or stop.
            stopForeground(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Maps the player state string onto session playback state and allowed actions, and copies
     * title, subtitle, artwork and duration into the session metadata.
     */
    private void updateSessionData() {
        HashMap<String, Object> m = getCurrentState();
        String state = m.get("state").toString();
        Double currentPlaybackTime = (Double)m.get("currentPlaybackTime");

        OSDAudioTrack track = getCurrentTrack();

        if ("Playing".equals(state)) {
            // Positions are seconds in the state map, so 12.345 becomes 12 and then 12000 ms; with
            // the default state, -1.0 becomes -1000.
            playbackStateCompatBuilder.setState(PlaybackStateCompat.STATE_PLAYING, currentPlaybackTime.longValue() * 1000, 1.0f);
            // Live tracks also offer STOP while playing; on-demand tracks offer only play/pause
            // and pause.
            playbackStateCompatBuilder.setActions((track != null && track.isLive) ?
                    PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP :
                    PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE);
        } else if ("Stopped".equals(state)) {
            playbackStateCompatBuilder.setState(PlaybackStateCompat.STATE_STOPPED, currentPlaybackTime.longValue() * 1000, 0.0f);
            playbackStateCompatBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY);
        } else if ("Paused".equals(state)) {
            playbackStateCompatBuilder.setState(PlaybackStateCompat.STATE_PAUSED, currentPlaybackTime.longValue() * 1000, 0.0f);
            playbackStateCompatBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY);
        } else {
            playbackStateCompatBuilder.setState(PlaybackStateCompat.STATE_NONE, currentPlaybackTime.longValue() * 1000, 0.0f);
            playbackStateCompatBuilder.setActions(0);
        }

        // The artwork bitmap comes from notificationDetails, set by the image loaders.
        mediaMetadataCompatBuilder
        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track != null ? track.title : "")
        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track != null ? track.subtitle : "")
        .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, notificationDetails.largeIcon);

        // Duration is left from the previous track when there is no player, since the builder is
        // reused.
        if (player != null) {
            mediaMetadataCompatBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());
        }

        if (mediaSessionCompat != null) {
            mediaSessionCompat.setMetadata(mediaMetadataCompatBuilder.build());
            mediaSessionCompat.setPlaybackState(playbackStateCompatBuilder.build());
        }
    }

    /**
     * Leaves the foreground and removes the notification; cancel also covers a notification posted
     * with notify after stopForeground.
     */
    private void hideNotification() {
        stopForeground(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Held so a new prefetch can cancel the previous one.
     */
    private Target<Bitmap> prefetchGlideTarget = null;

    private void prefetchImage(String url) {
        OSDUtil.debugLog("loading image "+url);
        // Only URLs containing "http" are loaded; empty or null URLs return at once.
        if (url == null || url.length() == 0 || !url.contains("http")) {
            return;
        }
        if (prefetchGlideTarget != null) {
            Glide.with(this).clear(prefetchGlideTarget);
        }
        prefetchGlideTarget = Glide.with(this)
        .asBitmap()
        .load(url)
        .preload();
    }

    /**
     * Held so a new artwork request can cancel the previous one before its result arrives.
     */
    private Target<Bitmap> glideTarget = null;

    /**
     * Loads the current track's artwork as a bitmap; URLs without "http", empty or failed loads
     * fall back to the default live radio image for any track type.
     */
    private void updateNotificationImage() {
        final String trackImageForRequest = trackImage();
        if (trackImageForRequest != null && trackImageForRequest.length() > 0 && trackImageForRequest.contains("http")) {
            if (glideTarget != null) {
                Glide.with(this).clear(glideTarget);
            }
            glideTarget = Glide.with(this)
            .asBitmap()
            .load(trackImageForRequest)
            .into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    OSDUtil.debugLog("onResourceReady:Glide");
                    // A load finishing after a stop or hide must not bring the notification back.
                    if (!isResetting) {
                        // Only apply the image if the track has not changed meanwhile
                        if (trackImageForRequest.equals(trackImage())) {
                            notificationDetails.largeIcon = resource;
                            updateSessionAndNotification();
                        }
                    }
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    OSDUtil.debugLog("onLoadedFailed:Glide");
                    setDefaultLiveRadioImage();
                }

            });
        } else {
            setDefaultLiveRadioImage();
        }
    }

    /**
     * Uses the cached default bitmap when available; the first call decodes it in the background
     * and updates later.
     */
    private void setDefaultLiveRadioImage() {
        if (liveRadioDefaultImage != null) {
            notificationDetails.largeIcon = liveRadioDefaultImage;
            updateSessionAndNotification();
        } else {
            new DecodeBitmapTask().execute(new String[]{"live_radio"});
        }
    }

    /**
     * Decodes a drawable named by the first argument from this app's resources off the main
     * thread, then applies it on the main thread.
     */
    private class DecodeBitmapTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            // A missing resource or lookup error returns null instead of throwing.
            int imageId;
            if (strings.length == 0) {
                return null;
            }
            try {
                Resources resources = getPackageManager().getResourcesForApplication(getPackageName());
                imageId = resources.getIdentifier(strings[0], "drawable", getPackageName());
                return BitmapFactory.decodeResource(resources, imageId);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Only a real bitmap is cached; a null result still clears the artwork below.
            if (bitmap != null) {
                liveRadioDefaultImage = bitmap;
            }
            notificationDetails.largeIcon = bitmap;
            updateSessionAndNotification();
        }
    }

    /**
     * Builds the state map clients read; with no player or no current track it returns the default
     * state. Times are in seconds, e.g. 12345 ms becomes 12.345.
     */
    private HashMap<String, Object> getCurrentState() {
        OSDAudioTrack track = getCurrentTrack();
        if (player == null || track == null) {
            return getDefaultState();
        }

        HashMap<String, Object> state = new HashMap<String, Object>();
        state.put("trackTitle", track.title);
        state.put("trackSubtitle", track.subtitle);
        state.put("trackImage", track.image);
        state.put("contentUrl", track.contentUrl);
        state.put("contentId", track.contentId);
        state.put("mount", track.mount);
        state.put("state", player.getState());
        state.put("currentPlaybackTime", player.getPosition() / 1000.0);
        state.put("playbackDuration", player.getDuration() / 1000.0);
        state.put("isLive", track.isLive);
        state.put("errorCode", player.getErrorCode());
        state.put("errorMessage", player.getErrorMessage());
        state.put("extras", track.getExtras());
        state.put("playlistSource", playlistSource);
        state.put("hasNextTrack", hasNextTrack());
        state.put("hasPreviousTrack", hasPreviousTrack());
        return state;
    }

    /**
     * Public state used when nothing can play; its "Stopped" state keeps the receivers that act on
     * "Playing" or "Connecting" from doing anything.
     */
    public static HashMap<String, Object> getDefaultState() {
        HashMap<String, Object> state = new HashMap<String, Object>();
        state.put("trackTitle", "");
        state.put("trackSubtitle", "");
        state.put("trackImage", "");
        state.put("contentUrl", "");
        state.put("contentId", "");
        state.put("mount", "");
        state.put("state", "Stopped");
        // -1.0 marks unknown time and duration, and -1 marks no error code.
        state.put("currentPlaybackTime", -1.0);
        state.put("playbackDuration", -1.0);
        state.put("isLive", false);
        state.put("errorCode", -1);
        state.put("errorMessage", "");
        state.put("extras", new HashMap<String, Object>());
        state.put("playlistSource", "");
        state.put("hasNextTrack", false);
        state.put("hasPreviousTrack", false);
        return state;
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets a browse root, so any app can connect to the session.
        return new BrowserRoot("DemoRadio", null);
    }

    /**
     * The root has no children; browsing returns an empty list while control goes through the
     * session.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }
}
