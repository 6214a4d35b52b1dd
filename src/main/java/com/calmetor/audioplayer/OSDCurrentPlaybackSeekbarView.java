/*
 * Seek bar that shows playback progress the same way as the progress bar and also lets the user
 * seek. While attached it polls the player state over EventBus each second. A user drag is turned
 * into a 0–1 fraction and passed to the player module's seekToProgress. Progress set by polling
 * arrives with fromUser false, so it never triggers a seek.
 */
package com.calmetor.audioplayer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatSeekBar;
import android.widget.SeekBar;

import com.facebook.react.bridge.ReactContext;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class OSDCurrentPlaybackSeekbarView extends AppCompatSeekBar {

  private Handler handler = new Handler(Looper.getMainLooper());
  private OSDPlayerModule playerModule;

  /**
   * Only drags by the user reach the player; the start and stop touch events are ignored.
   */
  private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
      // Without a player module from the React context there is nothing to seek, so the change is
      // dropped.
      if (playerModule == null) {
        return;
      }
      if (!fromUser) {
        return;
      }

      // Example: progress 40 on the 0–100 scale becomes 0.4.
      Double percent = (double) progress / 100;

      playerModule.seekToProgress(percent);
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
  };

  OSDCurrentPlaybackSeekbarView(Context context) {
    super(context);
    playerModule = ((ReactContext) context).getNativeModule(OSDPlayerModule.class);

    this.setMax(100);

    setOnSeekBarChangeListener(onSeekBarChangeListener);
    // Replaces the theme's thumb and bar with the library drawables. Zero padding and zero thumb
    // offset let the bar fill the view's full width.
    setupDrawables();
    updateProgressInterval();
  }

  private void setupDrawables() {
    setThumb(getResources().getDrawable(R.drawable.progress_dot));
    setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
    setPadding(0, 0, 0, 0);
    setThumbOffset(0);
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
    // Removes pending runs before restarting so attaching twice never runs two polling loops.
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
        // Same scale as the progress bar: 45.0 s of 90.0 s gives 0.5, shown as 50.
        Double percent = getProgressValue(state) * 100;

        setProgress(percent.intValue());
      }
    }));
  }

  public Double getProgressValue(HashMap<String, Object> state) {
    if (!state.containsKey("currentPlaybackTime") || !state.containsKey("playbackDuration")) {
      return 0.0;
    }

    Double currentPlaybackTime = (Double) state.get("currentPlaybackTime");
    Double playbackDuration = (Double) state.get("playbackDuration");

    // A negative time or a duration of zero or less gives 0 rather than dividing by zero.
    if (currentPlaybackTime < 0 || playbackDuration <= 0) {
      return 0.0;
    }

    return currentPlaybackTime / playbackDuration;
  }

  /**
   * Throws IllegalArgumentException if the text is not a color that Color.parseColor accepts; the
   * unfilled track is made transparent.
   */
  public void setBarColor(String barColor) {
    int color = Color.parseColor(barColor);
    getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    setProgressTintList(ColorStateList.valueOf(color));
    setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
  }
}
