/*
 * Scrolls the view to x zero and the activity's trackInfoScrollY. The offset is read when the
 * runnable runs, not when it is built.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.ScrollView;

final class ScrollToRunnable implements Runnable {
  final Audio102379 audio;
  final ScrollView view;

  ScrollToRunnable(Audio102379 a, ScrollView v) {
    this.audio = a;
    this.view = v;
  }

  @Override
  public final void run() {
    view.scrollTo(0, audio.trackInfoScrollY);
  }
}
