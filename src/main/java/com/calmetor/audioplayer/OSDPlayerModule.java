/*
 * Bridges React Native JavaScript to the playback service: JS calls become transport-control
 * commands or custom actions on a MediaControllerCompat, and service state flows back as JS
 * "change" events. The constructor posts all setup to the main thread. That setup connects a
 * MediaBrowserCompat to OSDPlayerService, and on connection handleConnected builds the controller
 * for the current Activity; until then every playback command returns without doing anything.
 * Download tasks and saved play positions come from database LiveData. Observers cache each new
 * list and mark it dirty, and two main-thread timer loops push the dirty lists to JS every 2 and 5
 * seconds. Settings, state queries and download control go through other singletons or EventBus
 * rather than the controller.
 */
package com.calmetor.audioplayer;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers the module under the same TAG string that getName returns, so JS sees one consistent
 * module name.
 */
@ReactModule(name = OSDPlayerModule.TAG)
public class OSDPlayerModule extends ReactContextBaseJavaModule {
    public static final String TAG = "OSDPlayerModule";

    /**
     * True once the browser has connected or a controller was built; cleared on suspension,
     * failure, host destroy or an exception in handleConnected. Commands need this and a non-null
     * controller, as checked by haveTransportControls.
     */
    private boolean bound = false;
    /**
     * Ad URL from the last live playContent that carried one, so play() can show the ad again
     * before resuming. Cleared by a non-ad playContent and by stopAndReset.
     */
    private String adUrl;
    /**
     * Dirty flag: set by liveTasksObserver and cleared by updateDownloadTask after it emits, so
     * the 2 s loop only sends when the task list changed.
     */
    private boolean liveTasksHaveBeenUpdated = false;
    /**
     * Dirty flag for play positions, paired with liveTrackPreviousPlayPositionsObserver and
     * updatePreviousPlayPosition in the same way.
     */
    private boolean previousPlayPositionsHaveBeenUpdated = false;
    private OSDProgramManager programManager;
    private MediaBrowserCompat mediaBrowserCompat;
    private MediaControllerCompat mediaControllerCompat;
    private LiveData<List<OSDDownloadTask>> liveTasks;
    private LiveData<List<OSDTrackPreviousPlayPosition>> liveTrackPreviousPlayPositions;
    private List<OSDDownloadTask> downloadTasks;
    private List<OSDTrackPreviousPlayPosition> trackPreviousPlayPositions;
    /**
     * Main-looper handler that carries both polling loops. Observers, loops and send all run on
     * this thread, so the dirty flags and cached lists are not shared across threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ReactContext reactContext;


    /**
     * Only stores the newest list and marks it dirty; the JS event waits for the next 2 s tick, so
     * a burst of database changes yields a single filesChange.
     */
    Observer<List<OSDDownloadTask>> liveTasksObserver = new Observer<List<OSDDownloadTask>>() {
        @Override
        public void onChanged(@Nullable List<OSDDownloadTask> tasks) {
            downloadTasks = tasks;
            liveTasksHaveBeenUpdated = true;
        }
    };

    /**
     * Same coalescing as liveTasksObserver, flushed by the 5 s loop as
     * trackPreviousPlayPositionsChange.
     */
    Observer<List<OSDTrackPreviousPlayPosition>> liveTrackPreviousPlayPositionsObserver = new Observer<List<OSDTrackPreviousPlayPosition>>() {
        @Override
        public void onChanged(@Nullable List<OSDTrackPreviousPlayPosition> trackPreviousPlayPositionsList) {
            trackPreviousPlayPositions = trackPreviousPlayPositionsList;
            previousPlayPositionsHaveBeenUpdated = true;
        }
    };

    /**
     * Ties the browser connection to the React host lifecycle: the connection is dropped when the
     * host is destroyed and rebuilt on the next resume.
     */
    private final LifecycleEventListener lifecycleEventListener = new LifecycleEventListener() {
        @Override
        public void onHostResume() {
            // After onHostDestroy dropped the connection, the browser connects again; once it has,
            // handleConnected gives the new Activity a controller of its own.
            if (!bound && mediaControllerCompat != null) {
                // Detaches callback from the controller bound to the old Activity, so that
                // controller stops forwarding extras into this module before it is dropped.
                mediaControllerCompat.unregisterCallback(callback);
                mediaControllerCompat = null;
                // Disconnecting first resets the browser before connect starts a new connection.
                // connectionCallback.onConnected then sets bound and calls handleConnected again.
                mediaBrowserCompat.disconnect();
                mediaBrowserCompat.connect();
            }
            // Does nothing unless bound and no controller exists yet. This covers a browser that
            // connected while getCurrentActivity() was null, which makes handleConnected bail out.
            handleConnected();

            // set volume control stream as STREAM_MUSIC
            Activity activity = getCurrentActivity();
            if (activity != null) {
                // Routes hardware volume keys in this Activity to the music stream instead of the
                // ringer.
                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
        }

        @Override
        public void onHostPause() { }

        @Override
        public void onHostDestroy() {
            // Disconnects only a connected browser, and clears bound so onHostResume knows to
            // reconnect.
            if (mediaBrowserCompat != null && mediaBrowserCompat.isConnected()) {
                mediaBrowserCompat.disconnect();
                bound = false;
            }
        }
    };

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            // Must be set before handleConnected, which returns at once while bound is false.
            bound = true;
            handleConnected();
        }

        @Override
        public void onConnectionSuspended() {
            bound = false;
        }

        @Override
        public void onConnectionFailed() {
            bound = false;
        }
    };

    /**
     * The service publishes its whole player state as a HashMap in the session extras; each change
     * is forwarded to JS as a stateChange event.
     */
    private final MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback() {
        @Override
        public void onExtrasChanged(Bundle extras) {
            if (extras != null) {
                if (extras.containsKey(OSDPlayerService.MEDIA_SESSION_EXTRAS_STATE_KEY)) {
                    // The value is read as Serializable and cast to a map; makeNativeMap then
                    // converts it for the bridge.
                    HashMap<String, Object> state = (HashMap<String, Object>) extras.getSerializable(OSDPlayerService.MEDIA_SESSION_EXTRAS_STATE_KEY);
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("type", "stateChange");
                    writableMap.putMap("data", Arguments.makeNativeMap(state));
                    send(writableMap);
                }
            }
            super.onExtrasChanged(extras);
        }
    };

    /**
     * On each UPDATE_CURRENT_PROGRAM_ACTION broadcast, asks programManager for the current program
     * and emits currentProgramChange with its toString() text, or null when there is none.
     */
    private final BroadcastReceiver currentProgramBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            programManager.updateCurrentProgram(new OSDProgramManager.ProgramListener() {
                @Override
                public void onResult(OSDProgramManager.Program program) {
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("type", "currentProgramChange");
                    writableMap.putString("data", (program != null) ? program.toString() : null);
                    send(writableMap);
                }
            });
        }
    };

    public OSDPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // These two steps run synchronously on the constructing thread; the remaining setup is
        // deferred below.
        OSDVideoAdManager.resetAdImpressionTimestamp(reactContext);
        OSDDownloadService.startService(reactContext);
        //run the rest on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // programManager, mediaBrowserCompat and both LiveData fields stay null until this
                // runnable has run on the main thread.
                reactContext.registerReceiver(currentProgramBroadcastReceiver, new IntentFilter(OSDProgramManager.UPDATE_CURRENT_PROGRAM_ACTION));
                reactContext.addLifecycleEventListener(lifecycleEventListener);
                programManager = OSDProgramManager.getInstance(reactContext);
                mediaBrowserCompat = new MediaBrowserCompat(reactContext,
                        new ComponentName(reactContext, OSDPlayerService.class), connectionCallback, null);
                mediaBrowserCompat.connect();

                //downloadTasks is kept up to date by liveTasksObserver
                liveTasks = OSDDatabaseManager.getInstance().init(reactContext).getDatabase().dao().getAllLiveTasks();
                // Seeds the cache with whatever the LiveData holds now, possibly null; getFiles
                // tolerates null until the observer delivers a list.
                downloadTasks = liveTasks.getValue();

                //trackPreviousPlayPositions is kept up to date by liveTrackPreviousPlayPositionsObserver
                liveTrackPreviousPlayPositions = OSDDatabaseManager.getInstance().init(reactContext).getDatabase().dao().getAllLiveTrackPreviousPlayPositions();
                trackPreviousPlayPositions = liveTrackPreviousPlayPositions.getValue();

                // observeForever has no lifecycle owner, so both observers stay attached; it must
                // be called on the main thread, which this posted runnable guarantees.
                liveTasks.observeForever(liveTasksObserver);
                liveTrackPreviousPlayPositions.observeForever(liveTrackPreviousPlayPositionsObserver);
                // Starts both self-rescheduling loops. The first pass emits only if an observer
                // has already delivered a value and set its flag.
                updateDownloadTaskInterval();
                updatePreviousPlayPositionInterval();
            }
        });

    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> constants = new HashMap<>();
        // Offset at the current instant, including daylight saving, converted from milliseconds to
        // whole hours with truncation: -18000000 ms gives -5, and a +5:30 zone (19800000 ms) gives
        // 5.
        constants.put(
                "timezoneOffset",
                TimeUnit.HOURS.convert(Calendar.getInstance().getTimeZone().getOffset(new Date().getTime()), TimeUnit.MILLISECONDS)
        );
        // Lets JS start from the service's default state before any stateChange event arrives.
        constants.put("initialPlayerState", Arguments.makeNativeMap(OSDPlayerService.getDefaultState()));
        return constants;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Sends any pending change, then reposts itself every 2000 ms on the main handler. Nothing in
     * this class removes the posted runnable.
     */
    private void updateDownloadTaskInterval() {
        updateDownloadTask();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDownloadTaskInterval();
            }
        }, 2000);
    }

    /**
     * Returns early when no new task list has arrived since the last emit; otherwise sends the
     * full file map from getFiles, not a diff.
     */
    public void updateDownloadTask() {
        if (!liveTasksHaveBeenUpdated) {
            return;
        }
        // Send download update to JS
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("type", "filesChange");
        writableMap.putMap("data", getFiles());
        send(writableMap);
        liveTasksHaveBeenUpdated = false;
    }

    /**
     * Same self-rescheduling loop as updateDownloadTaskInterval, with a 5000 ms period.
     */
    private void updatePreviousPlayPositionInterval() {
        updatePreviousPlayPosition();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePreviousPlayPositionInterval();
            }
        }, 5000);
    }

    public void updatePreviousPlayPosition() {
        if (!previousPlayPositionsHaveBeenUpdated) {
            return;
        }
        // Send updated positions to JS
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("type", "trackPreviousPlayPositionsChange");
        writableMap.putMap("data", getTrackPreviousPlayPositions());
        send(writableMap);
        // Cleared only after send runs, so a change that lands between ticks is reported on the
        // next tick.
        previousPlayPositionsHaveBeenUpdated = false;
    }

    /**
     * Builds the controller from the connected session token, registers callback and installs the
     * controller on the Activity, which routes media buttons there. Requires bound, no existing
     * controls and a current Activity; otherwise it returns with no change.
     */
    private void handleConnected() {
        try {
            if (!bound || haveTransportControls()) {
                return;
            }
            Activity activity = getCurrentActivity();
            if (activity == null) {
                return;
            }
            MediaSessionCompat.Token token = mediaBrowserCompat.getSessionToken();
            this.mediaControllerCompat = new MediaControllerCompat(reactContext, token);
            this.mediaControllerCompat.registerCallback(this.callback);
            MediaControllerCompat.setMediaController(activity, mediaControllerCompat);
            // Asks the service to republish its state extras, so the new controller's callback
            // emits an initial stateChange to JS.
            getTransportControls().sendCustomAction(OSDPlayerService.CUSTOM_ACTION_REQUEST_ON_EXTRAS_CHANGED, null);
            bound = true;
        } catch (RemoteException | NullPointerException e) {
            bound = false;
            e.printStackTrace();
        }
    }

    /**
     * All events share the JS event name "change" and are told apart by their "type" field. They
     * are dropped while no JS instance is active.
     */
    private void send(WritableMap writableMap) {
        if(reactContext != null && reactContext.hasActiveCatalystInstance()) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("change", writableMap);
        }
    }

    private boolean haveTransportControls() {
        return bound && getTransportControls() != null;
    }

    private MediaControllerCompat.TransportControls getTransportControls() {
        return (mediaControllerCompat == null) ? null : mediaControllerCompat.getTransportControls();
    }

    @ReactMethod
    public void getNowPlaying(ReadableMap config, final Promise promise) {
        OSDProgramManager.Config programConfig = new OSDProgramManager.Config(
                config.getString("baseUrl"),
                config.getString("quebecorUrl"),
                config.getBoolean("useQuebecor"),
                config.getString("channel"),
                config.getInt("year"),
                config.getInt("month"),
                config.getInt("date")
        );
        programManager.config(programConfig).fetchAndUpdateCurrentProgram(new OSDProgramManager.ProgramListener() {
            @Override
            public void onResult(OSDProgramManager.Program program) {
                WritableMap writableMap = Arguments.createMap();
                writableMap.putString("data", (program != null) ? program.toString() : null);
                promise.resolve(writableMap);
            }
        });
    }

    @ReactMethod
    public void play() {
        if (!haveTransportControls()) {
            return;
        }
        // if an ad should be played first, then play it and continue with playing when the ad is finished
        if (this.adUrl != null) {
            // The callback value is ignored; playback resumes after the ad only if the controller
            // still exists when it finishes.
            new OSDVideoAdManager(getReactApplicationContext(), this.adUrl, new OSDCallback<Boolean>() {
                @Override
                public void invoke(Boolean callbackValue) {
                    if (haveTransportControls()) {
                        getTransportControls().play();
                    }
                }
            }).showAdIfAvailable();
        } else {
            getTransportControls().play();
        }
    }

    @ReactMethod
    public void pause() {
        if (!haveTransportControls()) {
            return;
        }
        getTransportControls().pause();
    }

    @ReactMethod
    public void stop() {
        if (!haveTransportControls()) {
            return;
        }
        getTransportControls().stop();
    }

    @ReactMethod
    public void previousTrack() {
        if (!haveTransportControls()) {
            return;
        }
        getTransportControls().skipToPrevious();
    }

    @ReactMethod
    public void nextTrack() {
        if (!haveTransportControls()) {
            return;
        }
        getTransportControls().skipToNext();
    }

    @ReactMethod
    public void seek(Double position) {
        if (!haveTransportControls()) {
            return;
        }
        Bundle params = new Bundle();
        // Sent as a custom action under the key "value"; the service interprets the number.
        params.putDouble("value", position);
        getTransportControls().sendCustomAction(OSDPlayerService.CUSTOM_ACTION_SEEK, params);
    }

    @ReactMethod
    public void playContent(ReadableMap readableMap) {
        if (!haveTransportControls()) {
            return;
        }
        ReactApplicationContext reactContext = getReactApplicationContext();
        final Bundle params = new Bundle();
        // The whole JS map is serialized under "params" so the service receives every field
        // unchanged.
        params.putSerializable("params", readableMap.toHashMap());
        // if an ad should be played first, then play it and continue with playing when the ad is finished
        if (!( reactContext != null && readableMap.hasKey("isLive") && readableMap.getBoolean("isLive") && readableMap.hasKey("adUrl") )) {
            this.adUrl = null;
            // if no ad should be played
            getTransportControls().sendCustomAction(OSDPlayerService.CUSTOM_ACTION_PLAY_CONTENT, params);
            return;
        }

        // stop the previous content if needed
        if (readableMap.hasKey("isCurrentlyPlayingSomethingElse") && readableMap.getBoolean("isCurrentlyPlayingSomethingElse")) {
            // Stops current playback before the ad is shown, so the old content does not keep
            // playing underneath it.
            getTransportControls().stop();
        }

        this.adUrl = readableMap.getString("adUrl"); // store the ad url for later use if the user pauses and play
        new OSDVideoAdManager(reactContext, this.adUrl, new OSDCallback<Boolean>() {
            @Override
            public void invoke(Boolean callbackValue) {
                if (haveTransportControls()) {
                    // params is final so this callback can send the same play request once the ad
                    // ends.
                    getTransportControls().sendCustomAction(OSDPlayerService.CUSTOM_ACTION_PLAY_CONTENT, params);
                }
            }
        }).showAdIfAvailable();
    }

    @ReactMethod
    public void setPlaylistTracks(ReadableMap readableMap) {
        if (!haveTransportControls()) {
            return;
        }
        Bundle params = new Bundle();
        params.putSerializable("params", readableMap.toHashMap());
        getTransportControls().sendCustomAction(OSDPlayerService.CUSTOM_ACTION_SET_TRACKS, params);
    }

    @ReactMethod
    public void downloadFile(final ReadableMap filesParams) {
        if (filesParams == null) {
            return;
        }

        HashMap<String, Object> params = filesParams.toHashMap();

        // if unvalidated params, return
        if (!OSDUtil.validateMap(params, new String[]{"id", "remoteUrl"})) {
            return;
        }

        if (params.get("imageUrl") != null) {
            String imageUrl = params.get("imageUrl").toString();
            OSDPlayerService.requestPrefetchImage(reactContext, imageUrl);
        }

        OSDDownloadTask task = new OSDDownloadTask(
                params.get("id").toString(),
                params.get("remoteUrl").toString(),
                params.get("extras") != null ? params.get("extras").toString() : null,
                reactContext.getFilesDir()
        );

        OSDDownloadService.startDownload(reactContext, task);
    }

    @ReactMethod
    void getState(final Promise promise) {
        // Queries the service through EventBus instead of the controller, so it works without
        // bound. The promise settles only when a subscriber invokes the callback.
        EventBus.getDefault().post(new OSDStateRequestEvent(new OSDStateRequestEvent.Callback() {
            @Override
            public void onReceivedPlayerState(HashMap<String, Object> state) {
                promise.resolve(Arguments.makeNativeMap(state));
            }
        }));
    }

    @ReactMethod
    void stopAndReset() {
        if (!haveTransportControls()) {
            return;
        }
        this.adUrl = null;
        getTransportControls().sendCustomAction(OSDPlayerService.CUSTOM_ACTION_STOP_AND_RESET, null);
    }

    @ReactMethod
    void stopOrPauseAndHideNotification() {
        if (!haveTransportControls()) {
            return;
        }
        getTransportControls().sendCustomAction(OSDPlayerService.CUSTOM_ACTION_STOP_OR_PAUSE_AND_HIDE, null);
    }

    /**
     * Each settings setter updates the shared settings singleton and resolves with the full
     * settings map after the change, not just the changed flag.
     */
    @ReactMethod
    void setWifiOnly(Boolean value, Promise promise) {
        promise.resolve(Arguments.makeNativeMap(OSDSettingsManager.getInstance(reactContext)
                .setWifiOnly(value)
                .getSettings()
        ));
    }

    @ReactMethod
    void setDownloadWifiOnly(Boolean value, Promise promise) {
        promise.resolve(Arguments.makeNativeMap(OSDSettingsManager.getInstance(reactContext)
                .setDownloadWifiOnly(value)
                .getSettings()
        ));
    }

    @ReactMethod
    void setPodcastAutoPlay(Boolean value, Promise promise) {
        promise.resolve(Arguments.makeNativeMap(OSDSettingsManager.getInstance(reactContext)
                .setPodcastAutoPlay(value)
                .getSettings()
        ));
    }

    @ReactMethod
    void setFavoritesAutoPlay(Boolean value, Promise promise) {
        promise.resolve(Arguments.makeNativeMap(OSDSettingsManager.getInstance(reactContext)
                .setFavoritesAutoPlay(value)
                .getSettings()
        ));
    }

    @ReactMethod
    void setCustomPlaylistAutoPlay(Boolean value, Promise promise) {
        promise.resolve(Arguments.makeNativeMap(OSDSettingsManager.getInstance(reactContext)
                .setCustomPlaylistAutoPlay(value)
                .getSettings()
        ));
    }

    @ReactMethod
    void setDownloadsPageAutoPlay(Boolean value, Promise promise) {
        promise.resolve(Arguments.makeNativeMap(OSDSettingsManager.getInstance(reactContext)
                .setDownloadsPageAutoPlay(value)
                .getSettings()
        ));
    }

    @ReactMethod
    void getSettings(Promise promise) {
        promise.resolve(Arguments.makeNativeMap(OSDSettingsManager.getInstance(reactContext).getSettings()));
    }

    @ReactMethod
    void forceUpdatePlayerState() {
        if (!haveTransportControls()) {
            return;
        }
        Bundle params = new Bundle();
        // The empty Bundle asks the service to republish its state, which then arrives through
        // onExtrasChanged.
        getTransportControls().sendCustomAction(OSDPlayerService.CUSTOM_ACTION_UPDATE_PLAYER_STATE, params);
    }

    @ReactMethod
    void getFiles(final Promise promise) {
        // Resolves with the cached snapshot, which can trail the database until the observer has
        // delivered its latest list.
        promise.resolve(getFiles());
    }

    @ReactMethod
    void pauseDownload(String id) {
        // Pause is signalled via EventBus with the user-paused state, so the download service can
        // tell it apart from other pause reasons.
        EventBus.getDefault().post(new OSDDownloadEvent(id, OSDDownloadTask.STATE_USER_PAUSED));
    }

    @ReactMethod
    void deleteDownloads(ReadableArray ids) {
        if (ids == null) {
            return;
        }

        // Null entries are skipped, and every other id is converted to its string form before the
        // delete request.
        ArrayList<String> idsList = new ArrayList<>(ids.size());

        for (Object id : ids.toArrayList()) {
            if (id != null) {
                idsList.add(id.toString());
            }
        }

        OSDDownloadService.deleteDownloads(reactContext, idsList);
    }

    @ReactMethod
    void pauseAllDownloads() {
        // Uses the special id OSD_MATCH_ALL_ID in place of a task id to pause every download in a
        // single event.
        EventBus.getDefault().post(new OSDDownloadEvent("OSD_MATCH_ALL_ID", OSDDownloadTask.STATE_USER_PAUSED));
    }

    @ReactMethod
    void getTrackPreviousPlayPositions(final Promise promise) {
        promise.resolve(getTrackPreviousPlayPositions());
    }

    // convert downloadTasks from a List to a WriteableMap
    private WritableMap getFiles() {
        WritableMap files = Arguments.createMap();

        // check for null in case that DB or LiveData isn't yet initialized when the method is called
        if (downloadTasks != null) {
            for (OSDDownloadTask task : downloadTasks) {
                // Keyed by task identifier; two tasks with the same identifier leave only the
                // later one in the map.
                files.putMap(task.identifier, Arguments.makeNativeMap(task.toHashMap()));
            }
        }

        return files;
    }

    /**
     * Not exposed to JS; Java callers use it to seek by progress through its own custom action.
     */
    public void seekToProgress(final Double progress) {
        if (!haveTransportControls()) {
            return;
        }
        Bundle params = new Bundle();
        params.putDouble("value", progress);
        getTransportControls().sendCustomAction(OSDPlayerService.CUSTOM_ACTION_SEEK_TO_PROGRESS, params);
    }

    // convert trackPreviousPlayPositions from a List to a WriteableMap
    private WritableMap getTrackPreviousPlayPositions() {
        WritableMap trackPreviousPlayPositionsWritableMap = Arguments.createMap();

        // check for null in case that DB or LiveData isn't yet initialized when the method is called
        if (this.trackPreviousPlayPositions != null) {
            for (OSDTrackPreviousPlayPosition trackPreviousPlayPosition : this.trackPreviousPlayPositions) {
                HashMap<String, Object> trackPreviousPlayPositionsHashMap = trackPreviousPlayPosition.toHashMap();
                // convert milliseconds to seconds
                trackPreviousPlayPositionsHashMap.put("previousPlayPosition", (Integer)trackPreviousPlayPositionsHashMap.get("previousPlayPosition") / 1000);
                // Keys are the identifiers in string form, because WritableMap only accepts String
                // keys.
                trackPreviousPlayPositionsWritableMap.putMap(String.valueOf(trackPreviousPlayPosition.identifier), Arguments.makeNativeMap(trackPreviousPlayPositionsHashMap));
            }
        }

        return trackPreviousPlayPositionsWritableMap;
    }
}
