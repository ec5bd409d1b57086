/*
 * Saves one registered cache map on the IntentService worker and broadcasts the outcome. The
 * service is started with startForegroundService, so onCreate posts an ongoing notification at
 * once. showForeground and reply are shared with the loader and the updater.
 */
package com.belvalia.ringtonesofnaruto;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra FILENAME to that file of the app's storage and
 * answers SAVED or ERROR. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in onCreate, before any intent is handled, because a service started with
        // startForegroundService must call startForeground promptly or the system stops it.
        showForeground(this);
    }

    /** The foreground notification that a service started with startForegroundService owes. */
    static void showForeground(Service service) {
        // The notification id is a resource id shared with the updater, so both services post the
        // same notification.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
    }

    /** Local broadcast of action with every extra of the request. */
    static void reply(Context context, String action, Intent request) {
        // putExtras copies every extra of the request, so receivers can match a reply to its
        // request, for example by FILENAME.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        // LocalBroadcastManager delivers only inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(file);
        String result = "com.belvalia.ringtonesofnaruto.AudioCacheSaver.broadcast.SAVED";
        try {
            // A missing map is reported as ERROR through the same path as a failed write.
            if (map == null)
                throw new IOException("No cache map for " + file);
            map.save(this, file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.belvalia.ringtonesofnaruto.AudioCacheSaver.broadcast.ERROR";
        }
        reply(this, result, intent);
    }
}
