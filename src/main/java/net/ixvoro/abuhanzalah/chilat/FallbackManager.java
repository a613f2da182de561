/*
 * Forwards lifecycle events to a set of ad network objects and steps through a fallback sequence,
 * with all state held in static fields, so every FallbackManager instance shares the same networks
 * and the same fallback position. The dispatch methods pass start, resume and pause to each
 * non-null network in one fixed order. As a FallbackListener, resetFallbackIndex restarts the
 * sequence and loadNextFallback advances currentFallbackIndex. When that call picks a network, it
 * registers this manager on it as fallback listener and asks it to show an ad in a view found
 * under the given parent.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;
import android.view.View;

/**
 * Instances have no fields of their own, so a reset or advance made through one instance is seen
 * by every other.
 */
public final class FallbackManager implements FallbackListener
{
	/**
	 * Compile-time constant false; it makes maxFallbackIndex resolve to Math.max(0, 9) = 9 and
	 * guards the only branch inside the loadNextFallback loop.
	 */
	private static final boolean flagA = false;
	private static final boolean flagB = false;

	private static int slot1 = -1;
	private static int slot2 = -1;
	private static int slot3 = -1;
	private static int slot4 = -1;
	private static int slot5 = -1;
	private static int slot6 = -1;
	private static int slot7 = 0;
	private static int slot8 = -1;
	private static int slot9 = -1;
	private static int slot10 = -1;
	private static int slot11 = -1;
	private static int slot12 = -1;
	private static int slot13 = -1;
	private static int slot14 = -1;
	private static int slot15 = -1;
	private static int slot16 = -1;
	private static int slot17 = -1;
	private static int slot18 = -1;
	private static int slot19 = -1;
	private static int slot20 = -1;
	private static int slot21 = -1;
	private static int slot22 = -1;
	private static int slot23 = -1;
	private static int slot24 = -1;
	private static int slot25 = -1;
	private static int slot26 = -1;
	private static int slot27 = -1;
	private static int slot28 = -1;
	private static int slot29 = -1;
	private static int slot30 = -1;

	private static boolean initialized = false;

	/**
	 * Each network reference is null-checked before every use, so an unset network is simply
	 * skipped by the dispatch methods.
	 */
	private static AlphaNetwork network1;
	private static BetaNetwork network2;
	private static LeadBoltNetwork network3;
	private static GammaNetwork network4;
	private static DeltaNetwork network5;
	private static EpsilonNetwork network6;
	private static ZetaNetwork network7;
	private static EtaNetwork network8;
	private static ThetaNetwork network9;
	private static IotaNetwork network10;

	/**
	 * The five Null networks report themselves unavailable and show nothing, but they still
	 * receive lifecycle calls when set.
	 */
	private static NullNetwork1 network11;
	private static NullNetwork2 network12;
	private static NullNetwork3 network13;
	private static NullNetwork4 network14;
	private static NullNetwork5 network15;

	/**
	 * Current position in the fallback sequence.
	 */
	private static int currentFallbackIndex;

	/**
	 * Highest index tried by the fallback sequence.
	 */
	private static final int maxFallbackIndex = Math.max(flagA ? 1 : 0, 9);

	/**
	 * Reads each registered network without any further effect.
	 */
	@SuppressWarnings({"RedundantCast", "PointlessBooleanExpression"})
	static void checkStart()
	{
		// Visits the networks in the same order as dispatchStart.
		if (network10 != null)
		{
			IotaNetwork network = network10;
		}

		if (network1 != null)
		{
			AlphaNetwork network = network1;
		}

		if (network4 != null)
		{
			GammaNetwork network = network4;
		}

		if (network5 != null)
		{
			DeltaNetwork network = network5;
		}

		if (network11 != null)
		{
			NullNetwork1 network = network11;
		}

		if (network2 != null)
		{
			BetaNetwork network = network2;
		}

		if (network3 != null)
		{
			LeadBoltNetwork network = network3;
		}

		if (network9 != null)
		{
			ThetaNetwork network = network9;
		}

		if (network14 != null)
		{
			NullNetwork4 network = network14;
		}

		if (network6 != null)
		{
			EpsilonNetwork network = network6;
		}

		if (network15 != null)
		{
			NullNetwork5 network = network15;
		}

		if (network7 != null)
		{
			ZetaNetwork network = network7;
		}

		if (network13 != null)
		{
			NullNetwork3 network = network13;
		}

		if (network12 != null)
		{
			NullNetwork2 network = network12;
		}

		if (network8 != null)
		{
			EtaNetwork network = network8;
		}
	}

	/**
	 * Sends the start event to all registered ad networks.
	 *
	 * @param activity The currently running activity.
	 */
	static void dispatchStart(Activity activity)
	{
		// The order is fixed: network10 first, then 1, 4, 5, 11, 2, 3, 9, 14, 6, 15, 7, 13, 12,
		// and network8 last. dispatchResume and dispatchPause use the same order, so a network
		// added here must also be added to both of them.
		if (network10 != null)
		{
			network10.onStart(activity);
		}

		if (network1 != null)
		{
			network1.onStart(activity);
		}

		if (network4 != null)
		{
			network4.onStart(activity);
		}

		if (network5 != null)
		{
			network5.onStart(activity);
		}

		if (network11 != null)
		{
			network11.onStart(activity);
		}

		if (network2 != null)
		{
			network2.onStart(activity);
		}

		if (network3 != null)
		{
			network3.onStart(activity);
		}

		if (network9 != null)
		{
			network9.onStart(activity);
		}

		if (network14 != null)
		{
			network14.onStart(activity);
		}

		if (network6 != null)
		{
			network6.onStart(activity);
		}

		if (network15 != null)
		{
			network15.onStart(activity);
		}

		if (network7 != null)
		{
			network7.onStart(activity);
		}

		if (network13 != null)
		{
			network13.onStart(activity);
		}

		if (network12 != null)
		{
			network12.onStart(activity);
		}

		if (network8 != null)
		{
			network8.onStart(activity);
		}
	}

	/**
	 * Reads each registered network without any further effect.
	 */
	@SuppressWarnings({"RedundantCast", "PointlessBooleanExpression"})
	static void checkResume()
	{
		// Same order as checkStart and dispatchResume.
		if (network10 != null)
		{
			IotaNetwork network = network10;
		}

		if (network1 != null)
		{
			AlphaNetwork network = network1;
		}

		if (network4 != null)
		{
			GammaNetwork network = network4;
		}

		if (network5 != null)
		{
			DeltaNetwork network = network5;
		}

		if (network11 != null)
		{
			NullNetwork1 network = network11;
		}

		if (network2 != null)
		{
			BetaNetwork network = network2;
		}

		if (network3 != null)
		{
			LeadBoltNetwork network = network3;
		}

		if (network9 != null)
		{
			ThetaNetwork network = network9;
		}

		if (network14 != null)
		{
			NullNetwork4 network = network14;
		}

		if (network6 != null)
		{
			EpsilonNetwork network = network6;
		}

		if (network15 != null)
		{
			NullNetwork5 network = network15;
		}

		if (network7 != null)
		{
			ZetaNetwork network = network7;
		}

		if (network13 != null)
		{
			NullNetwork3 network = network13;
		}

		if (network12 != null)
		{
			NullNetwork2 network = network12;
		}

		if (network8 != null)
		{
			EtaNetwork network = network8;
		}
	}

	/**
	 * Sends the resume event to all registered ad networks.
	 *
	 * @param activity The currently running activity.
	 */
	static void dispatchResume(Activity activity)
	{
		// Same order as dispatchStart.
		if (network10 != null)
		{
			network10.onResume(activity);
		}

		if (network1 != null)
		{
			network1.onResume(activity);
		}

		if (network4 != null)
		{
			network4.onResume(activity);
		}

		if (network5 != null)
		{
			network5.onResume(activity);
		}

		if (network11 != null)
		{
			network11.onResume(activity);
		}

		if (network2 != null)
		{
			network2.onResume(activity);
		}

		if (network3 != null)
		{
			network3.onResume(activity);
		}

		if (network9 != null)
		{
			network9.onResume(activity);
		}

		if (network14 != null)
		{
			network14.onResume(activity);
		}

		if (network6 != null)
		{
			network6.onResume(activity);
		}

		if (network15 != null)
		{
			network15.onResume(activity);
		}

		if (network7 != null)
		{
			network7.onResume(activity);
		}

		if (network13 != null)
		{
			network13.onResume(activity);
		}

		if (network12 != null)
		{
			network12.onResume(activity);
		}

		if (network8 != null)
		{
			network8.onResume(activity);
		}
	}

	/**
	 * Sends the pause event to all registered ad networks.
	 *
	 * @param activity The currently running activity.
	 */
	static void dispatchPause(Activity activity)
	{
		// Same order as dispatchStart.
		if (network10 != null)
		{
			network10.onPause(activity);
		}

		if (network1 != null)
		{
			network1.onPause(activity);
		}

		if (network4 != null)
		{
			network4.onPause(activity);
		}

		if (network5 != null)
		{
			network5.onPause(activity);
		}

		if (network11 != null)
		{
			network11.onPause(activity);
		}

		if (network2 != null)
		{
			network2.onPause(activity);
		}

		if (network3 != null)
		{
			network3.onPause(activity);
		}

		if (network9 != null)
		{
			network9.onPause(activity);
		}

		if (network14 != null)
		{
			network14.onPause(activity);
		}

		if (network6 != null)
		{
			network6.onPause(activity);
		}

		if (network15 != null)
		{
			network15.onPause(activity);
		}

		if (network7 != null)
		{
			network7.onPause(activity);
		}

		if (network13 != null)
		{
			network13.onPause(activity);
		}

		if (network12 != null)
		{
			network12.onPause(activity);
		}

		if (network8 != null)
		{
			network8.onPause(activity);
		}
	}

	/**
	 * Intentionally does nothing.
	 */
	static void release()
	{
	}

	/**
	 * Restarts the fallback sequence from the beginning.
	 */
	@Override
	public final void resetFallbackIndex()
	{
		// loadNextFallback pre-increments the index, so after this reset the next search begins at
		// index 1.
		String message = "resetting mCurrentFallbackIndex from " + currentFallbackIndex + " to 0";
		currentFallbackIndex = 0;
	}

	/**
	 * Picks the next network after {@link #currentFallbackIndex} and lets it show an ad in the
	 * view it finds inside {@code parent}.
	 *
	 * @param activity The current {@link Activity}.
	 * @param parent   Layout which will be used to hold the ad-view.
	 */
	@Override
	public final void loadNextFallback(Activity activity, View parent)
	{
		// With a null parent the method does nothing and leaves currentFallbackIndex unchanged,
		// because the increment happens only inside this block.
		if (parent != null)
		{
			String message;

			message = "getNextFallbackNetwork - mCurrentFallbackIndex is: " + currentFallbackIndex;

			message = "getNextFallbackNetwork starting from: " + (currentFallbackIndex + 1);
			// The index is advanced before the search whether or not a network is chosen, so
			// repeated calls keep moving forward until resetFallbackIndex runs. Example: with
			// maxFallbackIndex at 9 and the index already at 9, the pre-increment sets it to 10,
			// the loop body does not run, and network stays null.
			AdNetwork network = null;

			/**
			 * Iterates to find next available network
			 */
			for (int i = ++currentFallbackIndex; i <= maxFallbackIndex; i++)
			{

				// On a match, i is stored back in currentFallbackIndex, the LeadBolt network is
				// created on first use and reused after that, and the search stops.
				if (flagA && i == -1)
				{
					currentFallbackIndex = i;

					if (network3 == null)
					{
						network3 = new LeadBoltNetwork();
					}

					network = network3;
					message = "chose LeadBolt, index: " + i;

					break;
				}
			}

			if (network != null)
			{
				// The listener and fallback flag are set on the network before showAd is called,
				// so both are in place when the ad is shown.
				network.fallbackListener = this;
				network.isFallback = true;
			}

			if (network != null)
			{
				// The ad view is looked up under parent by the network's own view id; if none is
				// found, no ad is shown, but the index stays advanced.
				View ad = ViewFinder.find(parent, network.getAdViewId());

				if (ad != null)
				{
					network.showAd(activity, ad);
				}
			}

		}
	}
}
