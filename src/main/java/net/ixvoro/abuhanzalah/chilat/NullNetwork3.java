/*
 * AdNetwork that never takes part: it reports itself unavailable, returns ad view id 0, and its
 * showAd and addAdView return false without touching the activity or views.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullNetwork3 extends AdNetwork
{
	@Override
	protected final boolean isAvailable()
	{
		return false;
	}

	@Override
	protected final int getAdViewId()
	{
		return 0;
	}

	@Override
	protected final boolean showAd(Activity activity, View view)
	{
		return false;
	}

	@Override
	public final boolean addAdView(Activity activity, ViewGroup viewToAddTo, AdListener listener)
	{
		return false;
	}
}
