/*
 * Base type for ad networks whose defaults report no availability, a view id of 0, and false from
 * every show or add call. Callers that check these results therefore never display anything.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service's network base class, which is not part of this build. A network is
 * unavailable: it has no ad view and never shows or adds an ad; the lifecycle methods do nothing.
 */
public abstract class AdNetwork
{
	/**
	 * Package fields with no default behaviour attached here; callers or subclasses set them.
	 */
	FallbackListener fallbackListener;
	boolean isFallback;

	protected boolean isAvailable()
	{
		return false;
	}

	protected int getAdViewId()
	{
		return 0;
	}

	protected boolean showAd(Activity activity, View view)
	{
		return false;
	}

	public boolean addAdView(Activity activity, ViewGroup viewToAddTo, AdListener listener)
	{
		return false;
	}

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
