/*
 * Plays one audio stream through one of three backends and exposes the same play, pause, stop,
 * seek and query calls for all of them: a TritonPlayer, a plain MediaPlayer fed from the settings'
 * stream_url, or a cast receiver's RemoteMediaClient while isCasting is true. Only the Triton path
 * listens for cast session events, and those callbacks move playback between local and remote
 * through switchToRemotePlayback and switchToLocalPlayback. The playback position is carried
 * across a switch in requestedSeekTimeInteger and lastKnownCastSessionStreamPosition. State is
 * kept as a string and changed only through setState, so the single listener hears every change.
 */
package com.calmetor.audioplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.tritondigital.player.TritonPlayer;

import java.io.IOException;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class OSDPlayer implements SessionManagerListener<Session>, RemoteMediaClient.Listener {
	/**
	 * The MediaPlayer and cast paths store these values, but the Triton path stores whatever
	 * TritonPlayer.debugStateToStr returns, so state is not limited to this set.
	 */
	public static final String STATE_STOPPED = "Stopped";
	public static final String STATE_COMPLETED = "Completed";
	public static final String STATE_ERROR = "Error";
	public static final String STATE_RELEASED = "Released";
	public static final String STATE_UNKNOWN = "Unknown";
	public static final String STATE_PAUSED = "Paused";
	public static final String STATE_PLAYING = "Playing";
	public static final String STATE_CONNECTING = "Connecting";

	/**
	 * The public constructor creates exactly one of tritonPlayer and mediaPlayer, chosen by
	 * useTritonPlayer; release sets it back to null.
	 */
	private TritonPlayer tritonPlayer;
	private String state = STATE_STOPPED;
	private MediaPlayer mediaPlayer;
	/**
	 * Set by onPrepared; the MediaPlayer branches of getDuration, getPosition and seekTo return 0
	 * or do nothing until it is true.
	 */
	private boolean prepared = false;
	/**
	 * Set when stop() halts a playing MediaPlayer, so that the next play() prepares it again
	 * instead of calling start.
	 */
	private boolean mediaPlayerStopped = false;
	/**
	 * -1 means no error; otherwise it holds MediaPlayer's 'what' code, or 1 when setDataSource
	 * threw.
	 */
	private int errorCode = -1;
	/**
	 * Records a play() made before preparation finished; onPrepared calls play() when it is set.
	 */
	private boolean requestPlay = false;
    /**
     * Pending seek in milliseconds; it is set to null once it has been applied or rejected.
     */
    private Integer requestedSeekTimeInteger = null;
	private OnStateChangedListener stateChangedListener;
    private boolean isCasting = false;
	private CastContext castContext;
	private boolean isLive = false;
	/**
	 * Holds the first non-empty URL found and is never cleared, so later calls return the same id.
	 */
	private String cachedContentId;
	private Bundle settings;
	/**
	 * Updated on every cast status update, even while not casting, and used as the resume point
	 * when playback returns to local.
	 */
	private Long lastKnownCastSessionStreamPosition;
	/**
	 * Set when casting was requested before a content id existed; switchedBackToCasting retries on
	 * the next Triton state change or session start.
	 */
	private boolean shouldSwitchToCastingAfterProvisioning = false;
	/**
	 * Until Triton first reports playing, getContentId does not ask it for the cast URL and uses
	 * stream_url instead.
	 */
	private boolean hasLoadedLiveStreamUrl = false;

	private OSDPlayer() {

	}

	/**
	 * seekToTime is a start offset in milliseconds; it is applied only after the stream reports a
	 * usable duration.
	 */
	public OSDPlayer(final Context context, Bundle parameters, boolean useTritonPlayer, Integer seekToTime) {
        castContext = CastContext.getSharedInstance(context);
        requestedSeekTimeInteger = seekToTime;
        settings = parameters;
		if (useTritonPlayer) {
			// Liveness depends only on whether the station_mount key is present, so the
			// MediaPlayer path is never live.
			isLive = parameters.containsKey("station_mount");
			tritonPlayer = new TritonPlayer(context, parameters);
			tritonPlayer.setOnStateChangedListener(new com.tritondigital.player.MediaPlayer.OnStateChangedListener() {
				@Override
				public void onStateChanged(com.tritondigital.player.MediaPlayer mediaPlayer, int state) {
					if (state == TritonPlayer.STATE_PLAYING) {
						hasLoadedLiveStreamUrl = true;
					}
					OSDUtil.debugLog("tritonPlayerStateChange:" + TritonPlayer.debugStateToStr(state) + " isCasting:" + isCasting + " contentId:" + getContentId());
					// A pending switch back to casting takes priority; while casting, local Triton
					// states are ignored so that cast status alone drives state.
					if (switchedBackToCasting()) {
						return;
					}
					if (isCasting) {
						return;
					}
					setState(TritonPlayer.debugStateToStr(state));
					if (requestedSeekTimeInteger != null && state == TritonPlayer.STATE_PLAYING) {
						int duration = mediaPlayer.getDuration();
						OSDUtil.debugLog("seekToTime:" + seekToTime + " and:"+requestedSeekTimeInteger + " duration:" + duration);
						// The seek happens only if more than 3000 ms would remain. For example,
						// with duration 60000 a request of 58000 leaves 2000 and is dropped, while
						// 50000 seeks; either way the request is then cleared.
						boolean shouldSeek = (duration != 0 && duration != -1 && duration - requestedSeekTimeInteger > 3000);
						if (shouldSeek) {
							tritonPlayer.seekTo(requestedSeekTimeInteger);
						}
						requestedSeekTimeInteger = null;
					}
				}
			});
			// This is the only place the session listener is added, so MediaPlayer instances never
			// react to cast sessions.
			castContext.getSessionManager().addSessionManagerListener(this);

			// State is still Stopped here, so neither branch starts playback: the remote branch
			// only sets isCasting and attaches the media listener.
			if (getCastSession() != null) {
				OSDUtil.debugLog("aboutToSwitchToRemote2");
				switchToRemotePlayback(false);
			} else {
				switchToLocalPlayback(false);
			}
		} else {
			setState(STATE_CONNECTING);
			final String streamUrl = parameters.getString("stream_url");


			mediaPlayer = new MediaPlayer();
			// A partial wake lock keeps the CPU running while the screen is off during playback.
			mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

			try {
				mediaPlayer.setDataSource(streamUrl);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						OSDPlayer.this.prepared = true;
						errorCode = -1;

						int duration = mp.getDuration();
						// A requested offset of 0 counts as no seek. Duration 0 or -1 (unknown)
						// also leaves the request in place instead of clearing it.
						if (requestedSeekTimeInteger != null && requestedSeekTimeInteger != 0 && duration != 0 && duration != -1) {
							boolean shouldSeek = duration - requestedSeekTimeInteger > 3000;
							if (shouldSeek) {
								mp.seekTo(requestedSeekTimeInteger);
							}
							requestedSeekTimeInteger = null;
						}

						if (requestPlay) {
							play();
						}
					}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						errorCode = what;
						setState(STATE_ERROR);
						// Returning true marks the error as handled, so MediaPlayer does not go on
						// to call the completion listener.
						return true;
					}
				});
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						errorCode = -1;
						setState(STATE_COMPLETED);
					}
				});
				// Preparation runs asynchronously, so play() calls made before onPrepared only set
				// requestPlay.
				mediaPlayer.prepareAsync();
			} catch (IOException ex) {
				errorCode = 1;
				setState(STATE_ERROR);
			}
		}
	}

	/**
	 * The flag is cleared before switching, so each pending request is retried once;
	 * forcePlay=true loads the cast media even if isCasting is already true.
	 */
	private boolean switchedBackToCasting() {
		if (shouldSwitchToCastingAfterProvisioning && getContentId() != null) {
			shouldSwitchToCastingAfterProvisioning = false;
			OSDUtil.debugLog("aboutToSwitchToRemote11");
			switchToRemotePlayback(true);
			return true;
		}
		return false;
	}

	/**
	 * Returns null when there is no cast context, no session manager, or no current cast session.
	 */
	private CastSession getCastSession() {
		if (castContext != null && castContext.getSessionManager() != null) {
			return castContext.getSessionManager().getCurrentCastSession();
		}
		return null;
	}

	private RemoteMediaClient getRemoteMediaClient() {
		if (getCastSession() != null) {
			return getCastSession().getRemoteMediaClient();
		}
		return null;
	}

	private void switchToRemotePlayback(boolean forcePlay) {
		// Read before the local players are stopped, so the decision reflects how things stood
		// before the switch.
		boolean wasPlaying = (state.equals(STATE_PLAYING) || state.equals(STATE_CONNECTING));
		stopOrPauseLocalPlayers();
		// Without force, repeated session events while already casting do not reload the media.
		if (isCasting && !forcePlay) {
			return;
		}
		// The position is taken before isCasting is set, so on a first switch it comes from the
		// local player; on a forced re-switch it comes from the cast receiver.
		Integer position = getPosition();
		// The media listener is attached only on the switch from local, so it is not registered
		// twice.
		if (!isCasting) {
			if (getRemoteMediaClient() != null) {
				getRemoteMediaClient().addListener(this);
			}
		}
		isCasting = true;
		OSDUtil.debugLog("switchToRemote:" + state + " force:" + forcePlay);

		// For example, when Paused and not forced, the mode changes but no media is loaded.
		if (wasPlaying || forcePlay) {
			startCastingAt((long) (position));
		}
	}

	private void switchToLocalPlayback(boolean forcePlay) {
		boolean wasPlaying = (state.equals(STATE_PLAYING) || state.equals(STATE_CONNECTING));
		stopRemotePlayback();
		// If playback is already local and not forced, only the remote stop above takes effect.
		if (!isCasting && !forcePlay) {
			return;
		}
		isCasting = false;
		OSDUtil.debugLog("switchToLocal:" + state+ " force:" + forcePlay);

		if (wasPlaying || forcePlay) {
			// Resumes at the last cast position; the Triton listener or onPrepared consumes this
			// value once duration is known.
			if (lastKnownCastSessionStreamPosition != null) {
				requestedSeekTimeInteger = lastKnownCastSessionStreamPosition.intValue();
			} else {
				requestedSeekTimeInteger = null;
			}
			play();
		}
	}

	private String getContentId() {
		if (cachedContentId != null) {
			return cachedContentId;
		}
		String streamURL = null;
		if (isLive && tritonPlayer != null && hasLoadedLiveStreamUrl) {
			streamURL = tritonPlayer.getCastStreamingUrl();				
		} else {
			streamURL = settings.getString("stream_url");			
		}
		// A missing or empty URL returns null without caching, so the next call looks again.
		if (streamURL != null && streamURL.length() > 0) {
			cachedContentId = streamURL;
			return cachedContentId;
		}
		return null;
	}

	/**
	 * The listener is told on every call, even when the state did not change.
	 */
	private void setState(String newState) {
		state = newState;
		notifyStateChanged();
	}

	private void notifyStateChanged() {
		if (stateChangedListener != null) {
			stateChangedListener.onStateChanged(this, state);
		}
	}

	public void setStateChangedListener(OnStateChangedListener listener) {
		stateChangedListener = listener;
	}

	/**
	 * Copies title to title, artist to subtitle and art URI to an image. Live streams are sent as
	 * live AAC, and everything else as buffered MP3 with a fixed stream duration.
	 */
	private MediaInfo buildMediaInfo(String contentId) {
		MediaMetadata trackMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
		Bundle bundle = settings.getBundle("mediaItemMetadata");
        if (bundle != null && bundle.containsKey(MediaMetadataCompat.METADATA_KEY_TITLE)) {
            trackMetadata.putString(MediaMetadata.KEY_TITLE, bundle.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        }
        if (bundle != null && bundle.containsKey(MediaMetadataCompat.METADATA_KEY_ARTIST)) {
            trackMetadata.putString(MediaMetadata.KEY_SUBTITLE, bundle.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        }
        if (bundle != null && bundle.containsKey(MediaMetadataCompat.METADATA_KEY_ART_URI)) {
            trackMetadata.addImage(new WebImage(Uri.parse(bundle.getString(MediaMetadataCompat.METADATA_KEY_ART_URI))));
		}

		MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(contentId)
			.setStreamType(isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
				.setContentType(isLive ? "audio/aac" : "audio/mp3")
			.setMetadata(trackMetadata);
		return (isLive ? mediaInfoBuilder : mediaInfoBuilder.setStreamDuration(5000)).build();
	}

	private boolean isAlreadyCastingSameContent() {
		// Any null link in the chain gives false, and so does a null getContentId(), because
		// equals(null) is false.
		if (getRemoteMediaClient() != null && getRemoteMediaClient().getMediaStatus() != null && getRemoteMediaClient().getMediaStatus().getMediaInfo() != null && getRemoteMediaClient().getMediaStatus().getMediaInfo().getContentId() != null && getRemoteMediaClient().getMediaStatus().getMediaInfo().getContentId().equals(getContentId())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Live streams are stopped and on-demand streams paused, for whichever local player exists.
	 */
	private void stopOrPauseLocalPlayers() {
		if (tritonPlayer != null) {
			if (isLive) {
				tritonPlayer.stop();
			} else {
				tritonPlayer.pause();
			}
		}
		if (mediaPlayer != null) {
			if (isLive) {
				mediaPlayer.stop();
			} else {
				mediaPlayer.pause();
			}
		}	
	}

	private void stopRemotePlayback() {
		if (getRemoteMediaClient() != null) {
			getRemoteMediaClient().stop();
		}
	}

	public void play() {
		if (isCasting) {
			// Only on-demand content that the receiver already holds is resumed in place; anything
			// else is loaded again from the pending seek or from 0.
			if (isAlreadyCastingSameContent() && !isLive) {
				getRemoteMediaClient().play();
			} else {
			    // For example, a pending 42000 starts the cast at 42000 ms and clears the request.
			    if (requestedSeekTimeInteger != null) {
					Long seekTime = requestedSeekTimeInteger.longValue();
					requestedSeekTimeInteger = null;
                    startCastingAt(seekTime);
                } else {
					startCastingAt(0L);
                }
			}
			// Without a content id startCastingAt has gone back to local playback, which goes on.
			if (isCasting) {
				stopOrPauseLocalPlayers();
			}
		} else {
			// Starting local playback stops any media still playing on the receiver.
			if (tritonPlayer != null) {
				tritonPlayer.play();
				stopRemotePlayback();
			} else if (mediaPlayer != null) {
				errorCode = -1;
				if (mediaPlayerStopped) {
					// A stopped MediaPlayer must be prepared again; onPrepared then starts it.
					mediaPlayerStopped = false;
					prepared = false;
					requestPlay = true;
					mediaPlayer.prepareAsync();
				} else if (prepared) {
					mediaPlayer.start();
					setState(STATE_PLAYING);
					stopRemotePlayback();
				} else {
					// Not yet prepared, so onPrepared will call play() once preparation finishes.
					requestPlay = true;
				}
			}
		}
	}

	public void stop() {
		if (isCasting) {
			if (getRemoteMediaClient() != null) {
				getRemoteMediaClient().stop();
			}
		} else {
			if (tritonPlayer != null) {
				tritonPlayer.stop();
			} else if (mediaPlayer != null) {
				requestPlay = false;
				errorCode = -1;
				// MediaPlayer.stop runs only while Playing. From Paused, for example, only the
				// state becomes Stopped, mediaPlayerStopped stays false, and the next play() calls
				// start directly.
				if (state.equals(STATE_PLAYING)) {
					// Until play prepares it again, the stopped MediaPlayer keeps its position and
					// duration.
					mediaPlayer.stop();
					mediaPlayerStopped = true;
				}
				setState(STATE_STOPPED);
			}
		}
	}

	public void pause() {
		if (isCasting) {
			if (getRemoteMediaClient() != null) {
				getRemoteMediaClient().pause();
			}
		} else {
			if (tritonPlayer != null) {
				tritonPlayer.pause();
			} else if (mediaPlayer != null) {
				// Clearing requestPlay cancels a start that would otherwise follow preparation;
				// the state becomes Paused even if playback had not begun.
				requestPlay = false;
				mediaPlayer.pause();
				setState(STATE_PAUSED);
			}
		}
	}

	public int getDuration() {
		if (isCasting) {
			// The cast duration is a long narrowed to int; 0 means unknown or no client.
			return getRemoteMediaClient() != null ? (int)getRemoteMediaClient().getStreamDuration() : 0;
		}
		if (tritonPlayer != null) {
			return tritonPlayer.getDuration();
		} else if (mediaPlayer != null && prepared) {
			return mediaPlayer.getDuration();
		}
		return 0;
	}

	public int getPosition() {
		if (isCasting) {
			// The cast stream position is only read on the main thread
			return Looper.getMainLooper().getThread() != Thread.currentThread() || getRemoteMediaClient() == null ? 0 : (int)getRemoteMediaClient().getApproximateStreamPosition();
		}
		if (tritonPlayer != null) {
			return tritonPlayer.getPosition();
		} else if (mediaPlayer != null && prepared) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	/**
	 * On the MediaPlayer path, a seek before preparation is dropped without being queued.
	 */
	public void seekTo(int msec) {
		if (isCasting) {
			if (getRemoteMediaClient() != null) {
				getRemoteMediaClient().seek(msec);
			}
		} else {
			if (tritonPlayer != null) {
				tritonPlayer.seekTo(msec);
			} else if (mediaPlayer != null && prepared) {
				mediaPlayer.seekTo(msec);
			}
		}
	}

	/**
	 * Affects only the local player; the same gain goes to both channels, and the cast receiver's
	 * volume is left alone.
	 */
	public void setVolume(float volume) {
		if (tritonPlayer != null) {
			tritonPlayer.setVolume(volume);
		} else if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume, volume);
		}
	}

	/**
	 * Listeners are removed and the local player is released and set to null, so later local calls
	 * fall through and do nothing; state is not changed.
	 */
	public void release() {
		castContext.getSessionManager().removeSessionManagerListener(this);
		if (getRemoteMediaClient() != null) {
			getRemoteMediaClient().removeListener(this);
		}
		if (tritonPlayer != null) {
			tritonPlayer.release();
			tritonPlayer = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public boolean isPausable() {
		// While casting, pause is always offered, even for live streams.
		if (isCasting) {
			return true;
		}
		if (tritonPlayer != null) {
			return tritonPlayer.isPausable();
		} else if (mediaPlayer != null) {
			return STATE_PLAYING.equals(state);	
		}
		return false;
	}

	public boolean isSeekable() {
		if (isCasting) {
			// On the cast receiver, only on-demand content can be seeked.
			return !isLive;
		}
		if (tritonPlayer != null) {
			return tritonPlayer.isSeekable();
		} else if (mediaPlayer != null) {
			return  (STATE_PLAYING.equals(state) || STATE_PAUSED.equals(state));	
		}
		return false;
	}

	public int getErrorCode() {
		// On the Triton path the code comes from TritonPlayer, where getErrorMessage treats 0 as
		// no error; on the MediaPlayer path -1 means none.
		if (tritonPlayer != null) {
			return tritonPlayer.getErrorCode();
		} else if (mediaPlayer != null) {
			return errorCode;
		}
		return -1;
	}

	public String getErrorMessage() {
		if (tritonPlayer != null && tritonPlayer.getErrorCode() != 0) {
			return TritonPlayer.debugErrorToStr(tritonPlayer.getErrorCode());
		} else if (mediaPlayer != null && errorCode != -1) {
			// MediaPlayer errors only produce the generic Error text, not the stored code.
			return STATE_ERROR;
		}
		return "";
	}

	public String getState() {
		return state;
	}

	public boolean isPlayValidInState() {
		if (isCasting) {
			return true;
		}
		if (tritonPlayer != null) {
			return TritonPlayer.isPlayValidInState(tritonPlayer.getState());
		} else if (mediaPlayer != null) {
			// Connecting counts as valid, so play() can be called before preparation and be queued
			// through requestPlay.
			return STATE_STOPPED.equals(state) || STATE_PAUSED.equals(state) || STATE_CONNECTING.equals(state);	
		}
		return false;
	}

	/**
	 * Does nothing without a cast session. With no content id it plays locally with force and
	 * leaves a flag so casting is retried later.
	 */
	private void startCastingAt(Long pos) {
		if (getCastSession() != null) {
			stopOrPauseLocalPlayers();
			String contentId = getContentId();
			if (contentId == null) {
				OSDUtil.debugLog("startCastingAt:contentId is NULL");
				shouldSwitchToCastingAfterProvisioning = true;
				switchToLocalPlayback(true);
				return;
			}
			MediaLoadOptions.Builder builder = new MediaLoadOptions.Builder().setAutoplay(true).setPlaybackRate(1.0);
			builder.setCustomData(new JSONObject());
			// Live streams load without a start position; on-demand streams start at pos, with
			// null treated as 0.
			if (!isLive) {
				builder.setPlayPosition(pos == null ? 0 : pos);
			}
			OSDUtil.debugLog("loading!! "+contentId);
			// setAutoplay(true) makes the receiver start playing as soon as the load completes.
			getRemoteMediaClient().load(buildMediaInfo(contentId), builder.build());
		}
	}

	/**
	 * The stored metadata is replaced with only title, artist and art URI, and null input changes
	 * nothing. While casting, the media is loaded again from position 0 so the receiver picks up
	 * the new metadata.
	 */
	public void updateCastMetadata(Bundle metadata) {
	    Bundle newMetaData = new Bundle();
	    if (metadata != null) {
			if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_TITLE)) {
				newMetaData.putString(MediaMetadataCompat.METADATA_KEY_TITLE, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
			}
			if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ARTIST)) {
				newMetaData.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
			}
			if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ART_URI)) {
				newMetaData.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
			}

			settings.putBundle("mediaItemMetadata", newMetaData);
			if (isCasting) {
				startCastingAt(0L);
			}
		}
	}

	// My SessionManagerListener implementation
	@Override
	public void onSessionResumed(Session session, boolean wasSuspended) {
		// A pending cast retry is handled first; otherwise playback moves to remote only if it was
		// playing or connecting.
		OSDUtil.debugLog("aboutToSwitchToRemote3");
		if (switchedBackToCasting()) return;
		switchToRemotePlayback(false);
	}

	/**
	 * A failed resume, as in the other failure and ending callbacks, returns to local without
	 * force, so local play resumes only if the player was casting and active.
	 */
	@Override
	public void onSessionResumeFailed(Session session, int error) {
		switchToLocalPlayback(false);
	}

	@Override
	public void onSessionStarted(Session session, String sessionId) {
		OSDUtil.debugLog("aboutToSwitchToRemote4");
		if (switchedBackToCasting()) return;
		switchToRemotePlayback(false);
	}

	@Override
	public void onSessionStartFailed(Session session, int error) {
		switchToLocalPlayback(false);
	}

	@Override
	public void onSessionEnding(Session session) {
		switchToLocalPlayback(false);
	}

	// My RemoteMediaClient.Listener implementation
	@Override
	public void onSendingRemoteMediaRequest() {

	}

	@Override
	public void onStatusUpdated() {
		if (getRemoteMediaClient() != null) {
			MediaStatus status = getRemoteMediaClient().getMediaStatus();
			if (status != null) {
				lastKnownCastSessionStreamPosition = status.getStreamPosition();
			}
			if (isCasting && status != null) {
				OSDUtil.debugLog("castStateChange:" + status.getPlayerState());
				switch (status.getPlayerState()) {
					case MediaStatus.PLAYER_STATE_UNKNOWN:
					case MediaStatus.PLAYER_STATE_IDLE:
					 	setState(STATE_STOPPED);
					 	break;
					case MediaStatus.PLAYER_STATE_BUFFERING:
						setState(STATE_CONNECTING);
						break;
					case MediaStatus.PLAYER_STATE_PLAYING:
						setState(STATE_PLAYING);
						break;
					case MediaStatus.PLAYER_STATE_PAUSED:
						setState(STATE_PAUSED);
						break;
				}

			}
		}
	}

	@Override
	public void onAdBreakStatusUpdated() {

	}

	@Override
	public void onMetadataUpdated() {

	}

	@Override
	public void onPreloadStatusUpdated() {

	}

	@Override
	public void onQueueStatusUpdated() {

	}

	// Unused SessionManagerListener METHODS:

	@Override
	public void onSessionResuming(Session session, String s) {

	}

	@Override
	public void onSessionStarting(Session session) {

	}

	@Override
	public void onSessionEnded(Session session, int error) {

	}

	@Override
	public void onSessionSuspended(Session session, int reason) {

	}

	/**
	 * Called with the player and the new state string on every setState.
	 */
	public interface OnStateChangedListener {
		void onStateChanged(OSDPlayer player, String state);
	}
}
