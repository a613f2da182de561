package net.ixvoro.abuhanzalah.chilat;

import android.view.View;

/**
 * Toggles the time label on each run to make it blink. Whatever posts this sets the pace.
 */
final class BlinkRunnable implements Runnable {
  final Audio102381 audio;

  BlinkRunnable(Audio102381 a) {
    this.audio = a;
  }

  @Override
  public final void run() {
    if (audio.currentTimeView != null) {
      if (audio.blinkVisible) {
        audio.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        audio.currentTimeView.setVisibility(View.INVISIBLE);
      }
      // blinkVisible works as the blink phase. When it is true, the label shows this run and hides
      // on the next.
      audio.blinkVisible = !audio.blinkVisible;
    }
  }
}
