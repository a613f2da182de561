package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper methods for starting activities, either from an intent or by class name.
 */
public final class ActivityLauncher
{
	/**
	 * Starts the activity described by the given intent through {@link AdController}.
	 *
	 * @param currentActivity Context that is launching the intent.
	 * @param newIntent       Object describing the Activity to start.
	 */
	public static void launch(Activity currentActivity, Intent newIntent)
	{
		// reset runs before execute, the same order launchByName uses.
		AdController.reset();
		AdController.execute(currentActivity, new StartActivityAction(currentActivity, newIntent));
	}

	/**
	 * Starts a class of the application's package by its simple name. An Activity subclass is
	 * started with {@link Intent#FLAG_ACTIVITY_CLEAR_TOP}; any other class is instantiated and
	 * each of its declared methods named {@code runIntent} is invoked with the activity.
	 *
	 * @param currentActivity Context that is launching the Activity.
	 * @param activityName    Simple name of the class to start.
	 * @param caption         Label used in the message for an unknown class.
	 */
	public static void launchByName(Activity currentActivity, String activityName, String caption)
	{
		Class<?> c = null;
		Object object;
		// The name is resolved within the app's package: "Settings" becomes getPackageName() +
		// ".Settings".
		activityName = currentActivity.getPackageName() + "." + activityName;

		try
		{
			c = Class.forName(activityName);

			if (Activity.class.isAssignableFrom(c))
			{
				Intent intent = new Intent(currentActivity, c);
				// CLEAR_TOP brings an existing instance forward and finishes the activities above
				// it, instead of stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				AdController.reset();
				AdController.execute(currentActivity, new StartActivityAction(currentActivity, intent));
			}
			else
			{
				// Non-activity classes need a no-argument constructor that can be accessed.
				// Otherwise the exception is caught below and nothing runs.
				object = c.newInstance();
				// getDeclaredMethods skips inherited methods, so runIntent must be declared on the
				// class itself.
				Method[] methods = c.getDeclaredMethods();

				for (Method method : methods)
				{
					if (method.getName().equals("runIntent"))
					{

						try
						{
							// Exceptions thrown inside runIntent are printed. An
							// IllegalAccessException ends the loop through the outer catch.
							method.invoke(object, currentActivity);
						}
						catch (InvocationTargetException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		catch (ClassNotFoundException exception)
		{
			// An unknown class starts nothing and throws nothing; the message is logged.
			Log.e("ActivityLauncher", "Unknown class '" + activityName + "' for '" + caption +
					"' activity.");
		}
		catch (InstantiationException e)
		{
			// ignore
		}
		catch (IllegalAccessException e)
		{
			// ignore
		}
	}
}
