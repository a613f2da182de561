package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for an ad network of the ad service, which is not part of this build: unavailable, like
 * {@link NullNetwork1}.
 */
final class EpsilonNetwork extends AdNetwork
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
