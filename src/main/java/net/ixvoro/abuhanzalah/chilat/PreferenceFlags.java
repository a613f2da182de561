/*
 * Only isStorageAvailable reads device state; the other two flags are constants that callers can
 * rely on never changing at run time.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.os.Environment;

/**
 * Cache settings. The app has no settings screen, so the two flags are fixed: cached files are
 * kept, and queued downloads are started again.
 */
final class PreferenceFlags {
    static boolean isStorageAvailable() {
        // True only for MEDIA_MOUNTED; a read-only mount or removed card counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean keepCachedFiles() {
        return true;
    }

    static boolean autoDownload() {
        return true;
    }
}
