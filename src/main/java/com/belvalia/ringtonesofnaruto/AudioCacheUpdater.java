/*
 * Records a finished download in a named cache file. It works on the registered map when there is
 * one, and otherwise on a map read from that file or newly made for it. The entry gets its path,
 * is marked kept and set to DOWNLOADED, and then the whole map is saved. The reply carries the
 * request's extras.
 */
package com.belvalia.ringtonesofnaruto;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of extra KEY at extra PATH in the cache file
 * AUDIO_CACHE_FILENAME (not the current one) and saves that file; answers SAVED or ERROR with the
 * request's extras. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.KEY");
        String result = "com.belvalia.ringtonesofnaruto.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCacheMap(file);
            // A map loaded here is not registered, so the change reaches only the file; a
            // registered map also notifies its status listener.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, file);
                } catch (FileNotFoundException e) {
                    // A missing file means no entries yet; the save below creates it.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and keep are set before the status, so a listener told of DOWNLOADED already
            // finds the path.
            map.setPath(key, intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.PATH"));
            map.setCached(key, true);
            map.updateStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.belvalia.ringtonesofnaruto.AudioCacheUpdater.broadcast.ERROR";
        }
        AudioCacheSaver.reply(this, result, intent);
    }
}
