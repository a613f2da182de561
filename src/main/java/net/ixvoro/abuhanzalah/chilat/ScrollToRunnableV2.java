/*
 * Scrolls the view to x zero and the activity's trackInfoScrollY. The offset is read when the
 * runnable runs, not when it is constructed.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.ScrollView;

final class ScrollToRunnableV2 implements Runnable {
  final Audio102381 audio;
  final ScrollView view;

  ScrollToRunnableV2(Audio102381 a, ScrollView v) {
    this.audio = a;
    this.view = v;
  }

  @Override
  public final void run() {
    view.scrollTo(0, audio.trackInfoScrollY);
  }
}
