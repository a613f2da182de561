/*
 * Declares two calls: one restarts the fallback position, the other loads the next fallback into a
 * parent view.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad service's fallback listener, which is not part of this build: told to
 * restart the fallback sequence or to try the next network.
 */
interface FallbackListener
{
	void resetFallbackIndex();

	void loadNextFallback(Activity activity, View parent);
}
