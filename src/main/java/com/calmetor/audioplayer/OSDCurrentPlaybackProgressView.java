/*
 * Horizontal progress bar that asks for the player state over EventBus once a second and shows
 * elapsed time as a share of duration. Each request carries a callback that receives the state map
 * and sets the progress on a 0–100 scale.
 */
package com.calmetor.audioplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.facebook.react.bridge.ReactContext;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class OSDCurrentPlaybackProgressView extends ProgressBar {

  private Handler handler = new Handler(Looper.getMainLooper());
  private OSDPlayerModule playerModule;

  OSDCurrentPlaybackProgressView(Context context) {
    super(context, null, android.R.attr.progressBarStyleHorizontal);
    playerModule = ((ReactContext) context).getNativeModule(OSDPlayerModule.class);

    this.setMax(100);
    // Starts the one-second loop as soon as the view is built; attaching restarts it.
    updateProgressInterval();
  }

  private void updateProgressInterval() {
    updateProgress();

    handler.postDelayed(new Runnable() {
      @Override public void run() {
        updateProgressInterval();
      }
    }, 1000);
  }

  /**
   * A detached view stops its refresh loop; attached again, it refreshes at once and every second.
   */
  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Clears pending runs first so a re-attach cannot leave two loops posting requests.
    handler.removeCallbacksAndMessages(null);
    updateProgressInterval();
  }

  @Override protected void onDetachedFromWindow() {
    handler.removeCallbacksAndMessages(null);
    super.onDetachedFromWindow();
  }

  public void updateProgress() {
    EventBus.getDefault().post(new OSDStateRequestEvent(new OSDStateRequestEvent.Callback() {
      @Override public void onReceivedPlayerState(HashMap<String, Object> state) {
        // Example: 30.0 s of 120.0 s gives 0.25, times 100 is 25. intValue truncates, so 25.9
        // shows as 25.
        Double percent = getProgressValue(state) * 100;

        setProgress(percent.intValue());
      }
    }));
  }

  public Double getProgressValue(HashMap<String, Object> state) {
    // Missing time or duration in the state map shows as an empty bar.
    if (!state.containsKey("currentPlaybackTime") || !state.containsKey("playbackDuration")) {
      return 0.0;
    }

    Double currentPlaybackTime = (Double) state.get("currentPlaybackTime");
    Double playbackDuration = (Double) state.get("playbackDuration");

    // A negative time or a duration of zero or less returns 0, which also avoids dividing by zero.
    if (currentPlaybackTime < 0 || playbackDuration <= 0) {
      return 0.0;
    }

    return currentPlaybackTime / playbackDuration;
  }
}
