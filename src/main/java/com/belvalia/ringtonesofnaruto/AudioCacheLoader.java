/*
 * Loads a saved cache file on the IntentService worker thread and folds it into the shared
 * registry. A new name gets the loaded map registered, while an existing map absorbs the loaded
 * entries through merge. The outcome goes back as a local broadcast that carries the request's
 * extras.
 */
package com.belvalia.ringtonesofnaruto;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME into the map registered under that name (or
 * registers it) and answers LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME");
        String result = "com.belvalia.ringtonesofnaruto.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheMap loaded = AudioCacheMap.load(this, file);
            AudioCacheMap map = AudioCacheService.findCacheMap(file);
            // Merging instead of replacing keeps the in-memory entries that win under merge's
            // rules.
            if (map == null)
                AudioCacheService.registerCacheMap(file, loaded);
            else
                map.merge(loaded);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // is reported apart from a damaged one.
            result = "com.belvalia.ringtonesofnaruto.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.belvalia.ringtonesofnaruto.AudioCacheLoader.broadcast.ERROR";
        }
        AudioCacheSaver.reply(this, result, intent);
    }
}
