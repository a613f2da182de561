/*
 * Shares only the app's name as plain text; the activity is used just to resolve the string
 * resource.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the intent the dashboard's share item hands to the share provider.
 */
final class ShareIntentFactory {
    static Intent create(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name));
        return intent;
    }
}
