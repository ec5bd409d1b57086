/*
 * Keeps an in-memory audio cache map for the current cache file, and coordinates separate loader,
 * saver, updater and downloader services that it starts with intents and hears back from through
 * four local broadcast receivers. Outcomes from those services are turned into AudioCache
 * broadcasts for the rest of the app. The state the receivers share is a set of file names:
 * currentFileName, loadingFileName, savingFileName and queuedFileName. Alongside them,
 * activeDownloads and pendingUrls count running downloads, and the service leaves the foreground
 * and saves when that count reaches zero. Changes are saved only when lastChangeTime is later than
 * lastSaveTime. A static registry, cacheMaps, holds maps by file name across service instances,
 * and onCreate must run before any broadcast is sent.
 */
package com.belvalia.ringtonesofnaruto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache over whichever AudioCacheMap is current in audioCache. After onDestroy
 * sets that field to null, most public methods below do nothing or return a default such as false,
 * "" or CacheItem.empty().
 */
public class AudioCacheService
    extends Service
    implements AudioCache
{
    /**
     * Handles loader outcomes in two modes, told apart by the MERGE_AND_DELETE extra: plain loads
     * of the selected file, and merge loads of another file. Plain outcomes count only when the
     * name matches loadingFileName. Resetting loadingFileName to "" is what lets loadFile request
     * that name again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {}

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file;
            boolean mergeAndDelete;

            // Set only when a merge really took place, so that LOADED is rebroadcast for a merge
            // load only in that case.
            mergeAndDelete = false;
            if(!"com.belvalia.ringtonesofnaruto.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                if("com.belvalia.ringtonesofnaruto.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    file = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME");
                    // A cancellation for a name other than the one loading is stale and is
                    // ignored, so a newer load keeps its guard.
                    if(file != null && file.equals(loadingFileName)) {
                        broadcastCancelled(file);
                        loadingFileName = "";
                    }
                } else
                if("com.belvalia.ringtonesofnaruto.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    file = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME");
                    // For a merge load, a missing file is flagged in preferences so that
                    // mergeCacheFile skips it later. No error is broadcast, and loadingFileName is
                    // left as it is, since merge loads never set it.
                    if(intent.getBooleanExtra("com.belvalia.ringtonesofnaruto.extra.MERGE_AND_DELETE", false)) {
                        markNotFound(AudioCacheService.this, file);
                    } else
                    if(file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                } else
                if("com.belvalia.ringtonesofnaruto.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    file = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME");
                    // Errors from merge loads are silent. A plain load error broadcasts only when
                    // it matches the load in progress.
                    if(!intent.getBooleanExtra("com.belvalia.ringtonesofnaruto.extra.MERGE_AND_DELETE", false) && file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else {
                file = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME");
                // A missing or empty file name carries nothing to apply, so the broadcast is
                // dropped.
                if(file != null && file.length() > 0) {
                    if(intent.getBooleanExtra("com.belvalia.ringtonesofnaruto.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        if(file.length() > 0 && !file.equals(currentFileName)) {
                            // The loaded map is looked up in the static registry by file name. If
                            // no map is there, nothing is merged or deleted, mergeAndDelete stays
                            // false and no LOADED is sent.
                            AudioCacheMap audiocachemap = findCacheMap(file);
                            if(audiocachemap != null) {
                                // The service's listeners move onto the loaded map so that status
                                // changes and delete outcomes keep reaching this service once that
                                // map becomes current.
                                audiocachemap.deleteListener = deleteListener;
                                audiocachemap.statusListener = statusCallback;
                                // The map in use is merged into the loaded map, not the other way
                                // round, and the loaded map then replaces audioCache.
                                if(audiocachemap != audioCache && audioCache != null)
                                    audiocachemap.merge(audioCache);
                                audioCache = audiocachemap;
                                // Registers the merged map under the current file name, so that
                                // the next save of the current file writes it. For a moment the
                                // registry holds the same map under both names, until the other
                                // name is removed below.
                                registerCacheMap(currentFileName, audioCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as a background task, and its
                                // result is ignored.
                                File loadedFile = getFileStreamPath(file);
                                String loadedPath = loadedFile.getAbsolutePath();
                                if(loadedFile.exists())
                                    (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

                                        public void onDeleteResult(boolean deleted) {
                                        }


                                    })).execute(new String[] {
                                        loadedPath
                                    });
                                // Flags the merged file as not found right away, even though the
                                // delete finishes later. A repeat mergeCacheFile for this name is
                                // then skipped.
                                markNotFound(AudioCacheService.this, file);
                                if(file.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(file);
                                mergeAndDelete = true;
                            }
                        }
                        if(mergeAndDelete) {
                            // Bumping lastChangeTime makes the merged content count as unsaved, so
                            // saveIfChanged will write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else
                    if(file.equals(currentFileName)) {
                        // With merge true, if the registry now holds a different map for this file
                        // than the one in use, the map in use is merged into it before it becomes
                        // current. If no map is registered at all, setCurrentFile starts another
                        // load.
                        setCurrentFile(file, true);
                        if(file.equals(queuedFileName))
                            queuedFileName = "";
                        // Marks every completed load as a change. With lastSaveTime still 0 and
                        // lastChangeTime set to now, hasUnsavedChanges returns true, so the next
                        // save point writes the file even if the user changed nothing.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFileName = "";
                    } else
                    if(file.equals(loadingFileName))
                        loadingFileName = "";
                }
            }
        }

        

    }

    /**
     * Handles outcomes from the updater service, which records finished downloads into cache files
     * other than the current one. The key is the download URL. Any outcome for a pending key
     * removes the key and lowers activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.belvalia.ringtonesofnaruto.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                if("com.belvalia.ringtonesofnaruto.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.KEY");
                    // Only URLs in pendingUrls affect the count, so an outcome for a download this
                    // service never tracked cannot lower activeDownloads.
                    if(key != null && key.length() > 0 && isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            // Rule kept throughout: pendingUrls is null whenever nothing is
                            // pending. isPending and trackPending both accept the null set.
                            if(pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        // Clamping at zero keeps the count from going negative if more outcomes
                        // arrive than downloads were started. Each time the count reaches zero,
                        // the cache is saved if changed, and stopForeground(true) removes the
                        // download notification.
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } else
                if("com.belvalia.ringtonesofnaruto.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    String key = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.KEY");
                    if(key != null && key.length() > 0 && isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else {
                String key = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.KEY");
                if(key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.PATH");
                    // The autoplay PendingIntent is fired before the bookkeeping. If its sender
                    // has cancelled it, the exception is swallowed and processing goes on.
                    if(intent.getBooleanExtra("com.belvalia.ringtonesofnaruto.extra.AUTOPLAY", false)) {
                        PendingIntent pendingintent = intent.getParcelableExtra("com.belvalia.ringtonesofnaruto.extra.AUTOPLAY_INTENT");
                        try {
                            if(pendingintent != null)
                                pendingintent.send();
                        }
                        catch(PendingIntent.CanceledException ignore) { }
                    }

                    // Only a pending key lowers the count. Either way, DOWNLOADED is rebroadcast
                    // with the key and the saved path.
                    if(isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if(pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
        }

    }

    /**
     * Routes downloader broadcasts. forUs is true when the broadcast's AUDIO_CACHE_FILENAME equals
     * currentFileName. Otherwise an event is still applied if the current map already tracks the
     * URL. For example, a download started under file "a" finishes after the user switched to "b":
     * it updates b's map only if b holds the URL, and it is also handed to the updater for "a".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action;
            String cacheFileName;
            boolean forUs;

            action = intent.getAction();
            cacheFileName = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.AUDIO_CACHE_FILENAME");
            forUs = cacheFileName != null && cacheFileName.equals(currentFileName);
            // DOWNLOADING is checked in its own if, ahead of the else-if chain that starts with
            // DOWNLOADED. Its action string matches none of the later tests, so it falls through
            // that chain unchanged.
            if("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (forUs || audioCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.TO_PATH");
                    audioCache.updateStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URL pending, as startDownload does. Later outcomes for it then
                    // adjust activeDownloads, and a repeat startDownload for it returns true at
                    // once.
                    trackPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.belvalia.ringtonesofnaruto.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(forUs || audioCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.TO_PATH");
                        audioCache.setCached(fromUri, true);
                        audioCache.updateStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.belvalia.ringtonesofnaruto.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belvalia.ringtonesofnaruto.extra.AUTOPLAY_INTENT");
                            try {
                                if(autoplayIntent != null)
                                    autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) { }
                        }
                        // Computed before the URL leaves pendingUrls, because isPending would
                        // return false after the removal.
                        boolean countActive = forUs || isPending(fromUri);
                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if(countActive) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Also runs when the current map tracks the URL but the download belongs to
                    // another file. Both maps then record it: the current one above, and the
                    // owning file through the updater.
                    if(!forUs) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.TO_PATH");
                        // Both the owning file name and the saved path are needed for the
                        // hand-off. Without either, the updater is not started.
                        if(cacheFileName != null && !cacheFileName.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent startUpdaterIntent = new Intent("com.belvalia.ringtonesofnaruto.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra from the downloader broadcast, then overwrites
                            // the file name, key and path with the values the updater action
                            // reads.
                            if(intent != null) startUpdaterIntent.putExtras(intent.getExtras());
                            startUpdaterIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            startUpdaterIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.KEY", fromUri);
                            startUpdaterIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, startUpdaterIntent);
                        }
                    }
                }
            } else
            if("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (forUs || audioCache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.belvalia.ringtonesofnaruto.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.belvalia.ringtonesofnaruto.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.TO_PATH");
                    // Reduces the path to its last segment for the notification text, for example
                    // "/files/audio/abc.mp3" becomes "abc.mp3". A backslash is used only when the
                    // path has no '/', and a null path leaves the text empty.
                    String fileName = "";
                    if(toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if(slash < 0) slash = toPath.lastIndexOf('\\');
                        if(slash >= 0)
                            toPath = toPath.substring(slash + 1);
                        fileName = toPath;
                    }
                    // Posting under the same id that startForeground used replaces the foreground
                    // notification in place. The progress bar uses totalBytes as its maximum and
                    // is determinate.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else
            if("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (forUs || audioCache.hasItem(fromUri))) {
                    audioCache.updateStatus(fromUri, CacheItem.Status.CANCELLED);
                    // The status becomes CANCELLED whenever the URL is relevant, but the count
                    // drops only for a download of this file or a pending URL.
                    if(forUs || isPending(fromUri)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (forUs || audioCache.hasItem(fromUri))) {
                    audioCache.updateStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMsg = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.ERROR_MESSAGE");
                    // A message from the downloader is sent as ERROR_MESSAGE with the URL as FILE;
                    // without one, the generic error with an empty FILE is sent.
                    if(errorMsg != null && errorMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.belvalia.ringtonesofnaruto.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.ERROR_MESSAGE", errorMsg);
                        errorIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    if(forUs || isPending(fromUri)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if(pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver outcomes for savingFileName. SAVED, CANCELLED and ERROR each clear
     * savingFileName, then start the load held in queuedFileName, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.belvalia.ringtonesofnaruto.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                if("com.belvalia.ringtonesofnaruto.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String file = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME");
                    // An outcome for a name other than the one being saved is stale. It must not
                    // clear the guard of the save now running.
                    if(file != null && file.equals(savingFileName)) {
                        broadcastCancelled(file);
                        savingFileName = "";
                        if(queuedFileName != null && queuedFileName.length() > 0) {
                            loadFile(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                } else
                if("com.belvalia.ringtonesofnaruto.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String file = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME");
                    if(file != null && file.equals(savingFileName)) {
                        broadcastError();
                        savingFileName = "";
                        if(queuedFileName != null && queuedFileName.length() > 0) {
                            loadFile(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else {
                String file = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME");
                // Worked example: a save starts at t=100, an item changes at t=150, and SAVED
                // arrives. lastSaveTime becomes 100, which is still below 150, so the cache stays
                // unsaved.
                if(file != null && file.equals(savingFileName)) {
                    // lastSaveTime moves only on a confirmed save, so after CANCELLED or ERROR,
                    // hasUnsavedChanges still reports true. It takes the time the save started, so
                    // a change made while it ran still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.belvalia.ringtonesofnaruto.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if(queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

    }

    // Remembers that a cache file does not exist, so it is not merged again
    private static void markNotFound(Context context, String key) {
        // Null or empty names are not recorded.
        if(key == null || key.length() <= 0) return;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if(ed != null) {
                // Stored as "notfound_" plus the file name and written with apply, which commits
                // asynchronously. Nothing in this class clears the flag.
                ed.putBoolean("notfound_" + key, true);
                ed.apply();
            }
        }
    }

    /**
     * Field state before onCreate: savingFileName and loadingFileName stay null until onCreate
     * sets them to "" while it registers the receivers. localBroadcastManager is also null, so no
     * broadcast can be sent yet.
     */
    public AudioCacheService() {
        localBroadcastManager = null;
        notificationManager = null;
        notificationBuilder = null;
        currentFileName = "";
        savingFileName = null;
        queuedFileName = "";
        loadingFileName = null;
        lastChangeTime = 0L;
        lastSaveTime = 0L;
        activeDownloads = 0;
        pendingUrls = null;
        audioCache = null;
        // Receives delete outcomes from the current map. It rebroadcasts DELETED, or an ERROR
        // whose message is formatted with the path that could not be deleted.
        deleteListener = new AudioCacheMap.DeleteOutcomeListener() {
            public final void onDeleteOutcome(String url, String filePath, boolean deleted) {
                if(deleted)
                {
                    AudioCacheService.this.broadcastDeleted(url, filePath);
                } else {
                    AudioCacheService.this.broadcastErrorWithMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] {
                        filePath
                    }));
                }
            }

        };
        // This line must come after deleteListener is created, since the map takes the listener in
        // its constructor. The map gets no statusListener here; onCreate attaches statusCallback.
        audioCache = new AudioCacheMap(deleteListener);
        // Every status change on the current map marks the cache as changed, rebroadcasts
        // STATUS_CHANGE with the status name and the URL, and is then passed to the optional
        // statusListener.
        statusCallback = new AudioCache.StatusListener() {

            public final void onStatusChanged(String url, CacheItem.Status newStatus) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.belvalia.ringtonesofnaruto.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.belvalia.ringtonesofnaruto.extra.STATUS", newStatus.name());
                intent.putExtra("com.belvalia.ringtonesofnaruto.extra.FILE", url);
                localBroadcastManager.sendBroadcast(intent);
                if(AudioCacheService.this.statusListener != null)
                    AudioCacheService.this.statusListener.onStatusChanged(url, newStatus);
            }

        };
    }

    /**
     * Static registry shared by every service instance. It is created on first use, ignores empty
     * keys, and a null map removes the key.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if(key == null || key.length() <= 0) return;
        if(cacheMaps == null)
            cacheMaps = new ConcurrentHashMap();
        if(map != null)
            cacheMaps.put(key, map);
        else
            cacheMaps.remove(key);
    }

    /**
     * Returns null for an empty key, for an unregistered key, or before the registry has been
     * created.
     */
    public static AudioCacheMap findCacheMap(String key) {
        if(key == null || key.length() <= 0) return null;
        AudioCacheMap result = null;
        if(cacheMaps != null)
            result = cacheMaps.get(key);
        return result;
    }

    /**
     * Called when activeDownloads reaches zero and from onDestroy. It writes the current map under
     * currentFileName only when something changed since the last confirmed save.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges())
            saveCacheMap(currentFileName, audioCache);
    }

    private void saveCacheMap(String fileName, AudioCacheMap map) {
        // Skipped while this same file is already being saved. A save of a different name still
        // starts and replaces savingFileName, so the saver receiver will then ignore the outcome
        // of the earlier save.
        if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The saver receives only the file name, so the map is registered under that name
            // before the saver starts.
            registerCacheMap(fileName, map);
            saveIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Saved into lastSaveTime once SAVED arrives, so changes made during the save still
            // count as unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * If the registry has no map for the file, a fresh empty map becomes current, is registered,
     * and a load starts. The LOADED outcome then calls back here with merge true. If a map exists,
     * it takes the service's listeners and replaces audioCache at once.
     */
    private void setCurrentFile(String file, boolean merge) {
        AudioCacheMap map = findCacheMap(file);
        if(map == null) {
            audioCache = new AudioCacheMap(deleteListener);
            audioCache.statusListener = statusCallback;
            registerCacheMap(file, audioCache);
            loadFile(file);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;
            // With merge true, entries from the map in use are merged into the target map. A plain
            // switch between files drops them, because selectCacheFile has already saved them
            // under the old name.
            if(merge && audioCache != null && map != audioCache)
                map.merge(audioCache);
            audioCache = map;
        }
        currentFileName = file;
    }

    /**
     * Uses a strict comparison: a change stamped at the same millisecond the save started counts
     * as saved. For example, change at 100 and save started at 100 gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for every download notification on the "audio_cache" channel that
     * onCreate creates. Values set on the builder earlier, such as progress, stay on it for the
     * next build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null)
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache")).setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Always saves the current map, under whatever name it is given. SAVE_CACHE with another
     * FILENAME therefore registers and writes the current map under that name.
     */
    private void saveCache(String forFile) {
        saveCacheMap(forFile, audioCache);
    }

    /**
     * ArraySet ignores duplicates, so tracking the same URL twice leaves one entry.
     */
    private void trackPending(String url) {
        if(pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.belvalia.ringtonesofnaruto.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory("android.intent.category.DEFAULT");
        downloadedIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.belvalia.ringtonesofnaruto.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory("android.intent.category.DEFAULT");
        cancelledIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * An empty FILE marks a generic error, unlike the per-URL errors that carry a message and the
     * URL.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.belvalia.ringtonesofnaruto.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorWithMessage(String file, String errorMsg) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.belvalia.ringtonesofnaruto.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.ERROR_MESSAGE", errorMsg);
        errorIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FILE", file);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastLoaded(String file) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.belvalia.ringtonesofnaruto.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        loadedIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastDeleted(String fromUri, String cachePath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.belvalia.ringtonesofnaruto.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory("android.intent.category.DEFAULT");
        deletedIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.TO_PATH", cachePath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * A request for the name already loading is dropped. This guard is reset by the loader
     * receiver's outcomes and by onCreate and onDestroy. Loads do not wait for a save in progress.
     */
    final void loadFile(String fileName) {
        if(fileName != null && fileName.length() > 0) {
            if(!fileName.equals(loadingFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loadIntent);
                if(fileName.equals(queuedFileName))
                    queuedFileName = "";
                return;
            }
        }
    }

    /**
     * Starts a download with no replacement and no autoplay.
     */
    public final boolean download(String forUrl) {
        return startDownload(forUrl, false, false, null);
    }

    /**
     * Returns true if the URL is already pending, if it is already cached with its file present
     * (ALREADY_IN_CACHE is broadcast), or if a download starts. Returns false with no cache, an
     * empty URL or no storage. The count is raised and the service goes foreground only when a
     * download starts.
     */
    public final boolean startDownload(String forUrl, boolean replace, boolean autoplay, PendingIntent intent) {
        // The pending check comes first and accepts a null URL. A URL that is already downloading
        // returns true without a second request.
        if(isPending(forUrl)) {
            return true;
        }
        if(audioCache != null && forUrl != null && forUrl.length() > 0) {
            if(!replace && audioCache.isCached(forUrl)) {
                String path = audioCache.getPath(forUrl);
                // A cached entry whose file has been removed falls through to a fresh download, so
                // no stale path is reported.
                if((new File(path)).exists()) {
                    audioCache.updateStatus(forUrl, CacheItem.Status.READY);
                    Intent alreadyIntent = new Intent();
                    alreadyIntent.setAction("com.belvalia.ringtonesofnaruto.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyIntent.addCategory("android.intent.category.DEFAULT");
                    alreadyIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", forUrl);
                    alreadyIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(alreadyIntent);
                    return true;
                }
            }
            // When storage is unavailable, false is returned with the item's status unchanged.
            if(CacheSettings.isStorageAvailable()) {
                audioCache.updateStatus(forUrl, CacheItem.Status.QUEUED);
                (new File(audioCache.getDirectory())).mkdirs();
                // The path is created and stored first; TO_PATH then reads it back from the map.
                String toPath = audioCache.createPath(forUrl);
                audioCache.setPath(forUrl, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", forUrl);
                downloadIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.TO_PATH", audioCache.getPath(forUrl));
                downloadIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that was current when it started.
                // FileDownloaderReceiver compares this tag to decide forUs and whether to hand the
                // result to the updater.
                downloadIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.TIMESTAMP", System.currentTimeMillis());
                if(intent != null)
                    downloadIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.AUTOPLAY_INTENT", intent);
                downloadIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.OVERWRITE", false);
                ArrayList<String> badtypes = new ArrayList<>();
                badtypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.belvalia.ringtonesofnaruto.extra.UNACCEPTABLE_MIME_TYPES", badtypes);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each download that starts raises the count by one, to be matched by one
                // decrement when its outcome arrives. The service enters the foreground before the
                // downloader starts, and the URL becomes pending only after that.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                trackPending(forUrl);
                return true;
            }
        }
        return false;
    }

    // Asks the loader to merge another cache file into the current one and delete it
    public final void mergeCacheFile(String fileName) {
        // Merge loads do not touch loadingFileName. They run alongside plain loads, and
        // AudioCacheLoaderReceiver tells their outcomes apart by the MERGE_AND_DELETE extra.
        if(fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(sp != null)
                notFound = sp.getBoolean("notfound_" + fileName, false);
            // Skips the current file and any name flagged by markNotFound, such as a file already
            // merged and deleted.
            if(!notFound && !fileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME", fileName);
                loadIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * The first selection, made while currentFileName is empty, merges the map in use into the
     * chosen file. Switching from "a" to "b" registers and saves the map under "a" without
     * checking for changes, then switches with no merge. With no map present, the save is skipped.
     */
    public final void selectCacheFile(String fileName) {
        if(fileName.length() > 0) {
            if(audioCache != null) {
                if(fileName.equals(currentFileName))
                    return;
                if(currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                registerCacheMap(currentFileName, audioCache);
                saveCache(currentFileName);
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Sends the cancel only for QUEUED or DOWNLOADING items. activeDownloads and pendingUrls
     * change later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String forUrl) {
        if(audioCache != null && forUrl != null && forUrl.length() > 0) {
            CacheItem.Status stat = audioCache.getStatus(forUrl);
            if(stat == CacheItem.Status.QUEUED || stat == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.belvalia.ringtonesofnaruto.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", forUrl);
                intent.putExtra("com.belvalia.ringtonesofnaruto.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.belvalia.ringtonesofnaruto.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the item is cached and either a delete has started or the file was already
     * gone, in which case the item is marked not cached and READY. It returns false when the item
     * is not cached, the URL is empty, or storage is unavailable.
     */
    public final boolean deleteCachedFile(final String forUrl) {
        if(audioCache != null && forUrl != null && forUrl.length() > 0 && CacheSettings.isStorageAvailable()) {
            if(audioCache.isCached(forUrl)) {
                final String cachePath = audioCache.getPath(forUrl);
                // A cached item with an empty path returns true without any change to its flags.
                if(cachePath != null && cachePath.length() > 0) {
                    if((new File(cachePath)).exists()) {
                        // The map is kept here, since onDestroy may clear the field before the
                        // delete ends.
                        final AudioCacheMap cache = audioCache;
                        (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            public final void onDeleteResult(boolean deleted) {
                                if(deleted)
                                {
                                    cache.setCached(forUrl, false);
                                    cache.updateStatus(forUrl, CacheItem.Status.READY);
                                    broadcastDeleted(forUrl, cachePath);
                                } else {
                                    broadcastErrorWithMessage(forUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[] {
                                        cachePath
                                    }));
                                }
                            }

                        })).execute(new String[] {
                            cachePath
                        });
                        return true;
                    }
                    audioCache.setCached(forUrl, false);
                    audioCache.updateStatus(forUrl, CacheItem.Status.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String id) {
        return audioCache != null ? audioCache.getItem(id) : CacheItem.empty();
    }

    public final void setItemFlag(String id, boolean cached) {
        if(audioCache != null)
            audioCache.setCached(id, cached);
    }

    public final void setItemStatus(String id, CacheItem.Status newStatus) {
        if(audioCache != null) {
            audioCache.updateStatus(id, newStatus);
        }
    }

    public final void setState(String id, CacheItem.State state) {
        if(audioCache != null)
            audioCache.setItemState(id, state);
    }

    /**
     * isTracked asks whether the map holds the URL at all; hasCacheFile asks whether it is flagged
     * cached.
     */
    public final boolean isTracked(String url) {
        return audioCache != null && audioCache.hasItem(url);
    }

    public final boolean hasCacheFile(String url) {
        return audioCache != null && audioCache.isCached(url);
    }

    public final void setProgress(String id, int progressPercent) {
        if(audioCache != null)
            audioCache.setItemProgress(id, progressPercent);
    }

    /**
     * Accepts a null set or a null URL and returns false in both cases.
     */
    final boolean isPending(String url) {
        if(pendingUrls != null && url != null)
            return pendingUrls.contains(url);
        return false;
    }

    public final String getCachePath(String url) {
        return audioCache != null ? audioCache.getPath(url) : "";
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service. Because onUnbind returns true,
     * Android calls onRebind for later binds.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast manager must be set before anything here or in the receivers sends a
     * broadcast. Each receiver is registered only while its field is null.
     */
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Low importance, hidden from the lock screen, with no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map, or the shared AudioCacheMap.EMPTY value, is replaced by a fresh map that
        // this service can change.
        if(audioCache == null || audioCache == AudioCacheMap.EMPTY)
            audioCache = new AudioCacheMap(deleteListener);
        audioCache.statusListener = statusCallback;

        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvalia.ringtonesofnaruto.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.belvalia.ringtonesofnaruto.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.belvalia.ringtonesofnaruto.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Resetting the save guard here means no save counts as running when the service
            // starts.
            savingFileName = "";
        }
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvalia.ringtonesofnaruto.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.belvalia.ringtonesofnaruto.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.belvalia.ringtonesofnaruto.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.belvalia.ringtonesofnaruto.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }
        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belvalia.ringtonesofnaruto.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.belvalia.ringtonesofnaruto.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.belvalia.ringtonesofnaruto.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * The receivers are unregistered before the final save. That save's outcome never reaches this
     * instance, and nothing arrives while audioCache is null.
     */
    public void onDestroy() {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a last save if needed, then detaches the listeners from the map. A registered map
        // stays in the static registry, where a later instance can find it.
        saveIfChanged();
        if(audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START does nothing, SET_ITEM is matched but ignored, and
     * unknown actions fall through. START_NOT_STICKY means Android does not restart the service
     * after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.belvalia.ringtonesofnaruto.AudioCache.action.START")) {
            // service start - do nothing
        } else
        if(action.equals("com.belvalia.ringtonesofnaruto.AudioCache.action.SAVE_CACHE")) {
            String forFile = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If none is selected
            // either, the name stays empty and saveCacheMap does nothing.
            if((forFile == null || forFile.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                forFile = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.belvalia.ringtonesofnaruto.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true;
            // without it, every request saves.
            if(!onlyIfChanged || hasUnsavedChanges())
                saveCache(forFile);
        } else
        if(action.equals("com.belvalia.ringtonesofnaruto.AudioCache.action.LOAD_CACHE")) {
            String forFile = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FILENAME");
            if((forFile == null || forFile.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                forFile = currentFileName;
            loadFile(forFile);
        } else
        if(!action.equals("com.belvalia.ringtonesofnaruto.AudioCache.action.SET_ITEM")) {
            if(action.equals("com.belvalia.ringtonesofnaruto.AudioCache.action.DOWNLOAD"))
                startDownload(intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI"), intent.getBooleanExtra("com.belvalia.ringtonesofnaruto.extra.OVERWRITE", false), intent.getBooleanExtra("com.belvalia.ringtonesofnaruto.extra.AUTOPLAY", false), intent.getParcelableExtra("com.belvalia.ringtonesofnaruto.extra.AUTOPLAY_INTENT"));
            else
            if(action.equals("com.belvalia.ringtonesofnaruto.AudioCache.action.DELETE"))
                deleteCachedFile(intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Static, so it outlives any single service instance and is shared between them.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds "" while no cache file has been selected.
     */
    private String currentFileName;
    /**
     * Name of the file being saved, or "" when no save is running.
     */
    private String savingFileName;
    private String queuedFileName;
    /**
     * Name of the plain load in progress. It guards loadFile against duplicate requests.
     */
    private String loadingFileName;
    /**
     * Both times are in milliseconds from System.currentTimeMillis. The cache has unsaved changes
     * when lastChangeTime is greater than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Downloads this service started that have not yet reported an outcome. It never goes below
     * zero.
     */
    private int activeDownloads;
    /**
     * URLs whose downloads are running. The set is null when it would be empty.
     */
    private Set<String> pendingUrls;
    /**
     * Extra listener that statusCallback forwards each status change to, when it is set.
     */
    private StatusListener statusListener;
    AudioCacheMap audioCache;
    private AudioCacheMap.DeleteOutcomeListener deleteListener;
    /**
     * Attached to every map that becomes current, so its changes update lastChangeTime and are
     * broadcast.
     */
    private StatusListener statusCallback;
}
