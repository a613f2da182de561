/*
 * Toggles the current-time view on each run. When blinkVisible is true the view is shown and the
 * flag flips to false, so the next run hides it.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.view.View;

final class BlinkRunnable5 implements Runnable {
		final Audio102401 owner;

		BlinkRunnable5(Audio102401 audio) {
			owner = audio;
		}

		@Override
		public final void run() {
			if(owner.timeCurrentView != null) {
				if(owner.blinkVisible) {
					owner.timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					owner.timeCurrentView.setVisibility(View.INVISIBLE);
				}
    			
				owner.blinkVisible = !owner.blinkVisible;
			}
		}
	}
