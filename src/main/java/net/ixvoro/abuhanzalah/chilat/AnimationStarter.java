package net.ixvoro.abuhanzalah.chilat;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Runnable that starts an animation on a view, if the view still exists and is not gone.
 */
final class AnimationStarter implements Runnable
{
	/**
	 * Reference to view being animated. A weak-reference is used in case the view is reclaimed.
	 */
	private final WeakReference<View> viewRef;

	/**
	 * Animation for the view.
	 */
	private final Animation animation;

	/**
	 * Creates a new runnable for a given view and animation.
	 */
	public AnimationStarter(View view, Animation anim)
	{
		// The weak reference lets the view be collected while this runnable is still queued.
		viewRef = new WeakReference<View>(view);
		animation = anim;
	}

	@Override
	public final void run()
	{
		final View view = viewRef.get();
		final Animation anim = animation;

		/** Confirm both view and animation still exist. */
		if ((view != null) && (anim != null))
		{
			/** Determine if view is visible still. */
			if (view.getVisibility() != View.GONE)
			{
				// INVISIBLE views are still animated; only GONE views are skipped.
				view.startAnimation(anim);
			}
		}
	}
}
