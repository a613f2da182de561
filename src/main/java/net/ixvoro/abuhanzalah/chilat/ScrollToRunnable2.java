/*
 * Scrolls the given view to the left edge and to the owner's trackInfoScrollY, which is read when
 * the runnable runs rather than when it is built.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.widget.ScrollView;

final class ScrollToRunnable2 implements Runnable {
		final Audio102401 owner;
		final ScrollView view;

		ScrollToRunnable2(Audio102401 audio, ScrollView scroller) {
			owner = audio;
			view = scroller;
		}

		@Override
		public final void run() {
			view.scrollTo(0, owner.trackInfoScrollY);
		}
	}
