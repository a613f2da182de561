/*
 * Looks up a child view by id, answering null for a null parent instead of throwing a
 * NullPointerException.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.view.View;

/**
 * Stand-in for the ad service's view lookup, which is not part of this build: finds the view with
 * the given id inside parent, or null.
 */
final class ViewFinder
{
	static View find(View parent, int id)
	{
		return parent == null ? null : parent.findViewById(id);
	}
}
