package net.ixvoro.abuhanzalah.chilat;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Audio102383 activity;

    CacheServiceConnection3(Audio102383 activity) {
        this.activity = activity;
    }

    /**
     * Binding sets resumed to true and loads or queues this activity's own cache file, named after
     * the activity class.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        activity.cacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        activity.resumed = true;
        activity.cacheService.loadOrQueue("Audio102383_cache.dat");
        Audio102383 audio102383 = activity;
        Audio102383.access$4800();
    }

    /**
     * resumed goes false before access$7800 runs. cacheService keeps its last reference.
     */
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.resumed = false;
        Audio102383.access$7800(activity);
        Audio102383 audio102383 = activity;
        Audio102383.access$4800();
    }
}
