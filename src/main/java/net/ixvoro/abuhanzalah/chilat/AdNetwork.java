package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service's network base class, which is not part of this build. The
 * lifecycle methods do nothing; every network reports itself unavailable.
 */
public abstract class AdNetwork
{
	FallbackListener fallbackListener;
	boolean isFallback;

	protected abstract boolean isAvailable();

	protected abstract int getAdViewId();

	protected abstract boolean showAd(Activity activity, View view);

	public abstract boolean addAdView(Activity activity, ViewGroup viewToAddTo, AdListener listener);

	void onStart(Activity activity)
	{
	}

	void onResume(Activity activity)
	{
	}

	void onPause(Activity activity)
	{
	}
}
