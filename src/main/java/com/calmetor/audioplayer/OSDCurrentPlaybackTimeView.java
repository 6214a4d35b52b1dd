/*
 * Text view showing elapsed playback time as HH:MM:SS. While attached it refreshes once a second
 * by posting a state request over EventBus and formatting the currentPlaybackTime it gets back.
 */
package com.calmetor.audioplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;

import com.facebook.react.views.text.ReactTextUpdate;
import com.facebook.react.views.text.ReactTextView;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class OSDCurrentPlaybackTimeView extends ReactTextView {

  private Handler handler = new Handler(Looper.getMainLooper());

  OSDCurrentPlaybackTimeView(Context context) {
    super(context);

    updateTimeInterval();

    // Sets a zero time as the initial text.
    ReactTextUpdate textUpdate = new ReactTextUpdate(
      new SpannableString("00:00:00"), 0, false, 0, 0, 0, 0, 0, 1, 0);
    setText(textUpdate);
  }

  private void updateTimeInterval() {
    updateTime();

    handler.postDelayed(new Runnable() {
      @Override public void run() {
        updateTimeInterval();
      }
    }, 1000);
  }

  /**
   * A detached view stops its refresh loop; attached again, it refreshes at once and every second.
   */
  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Removes pending runs before restarting the loop, so a re-attach keeps a single one-second
    // refresh.
    handler.removeCallbacksAndMessages(null);
    updateTimeInterval();
  }

  @Override protected void onDetachedFromWindow() {
    handler.removeCallbacksAndMessages(null);
    super.onDetachedFromWindow();
  }

  @SuppressWarnings("DefaultLocale") public void updateTime() {
    EventBus.getDefault().post(new OSDStateRequestEvent(new OSDStateRequestEvent.Callback() {
      @Override public void onReceivedPlayerState(HashMap<String, Object> state) {
        Double currentTimeDouble = (Double) state.get("currentPlaybackTime");
        // intValue drops fractional seconds. Example: 3725.9 becomes 3725, which splits into 1
        // hour, 2 minutes and 5 seconds, shown as "01:02:05".
        int currentTime = currentTimeDouble.intValue();

        int hours = currentTime / 3600;
        int minutes = (currentTime % 3600) / 60;
        int seconds = currentTime % 60;

        // %02d pads to at least two digits but does not cap them, so 100 hours shows as "100".
        String text = String.format("%02d:%02d:%02d", hours, minutes, seconds);

        ReactTextUpdate textUpdate = new ReactTextUpdate(
          new SpannableString(text), 0, false, 0, 0, 0, 0, 0, 1, 0);
        setText(textUpdate);
      }
    }));
  }
}
