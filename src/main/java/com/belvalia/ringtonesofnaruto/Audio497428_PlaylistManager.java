/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. It reports each outcome as a local broadcast and records a status name in private shared
 * preferences, so other components can poll the status through the static helpers. onHandleIntent
 * dispatches on the intent's action. Load reads a file through a PlaylistLoader and checks its
 * age. Expand builds a new playlist from the static lastPlaylist plus four string-array resources,
 * and can chain into a save. Save writes lastPlaylist. A CANCEL intent is handled in
 * onStartCommand on the main thread, which sets the shared volatile flag and cancels the current
 * loader or expander.
 */
package com.belvalia.ringtonesofnaruto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/* Class that loads, expands and saves playlists.
 *
 * Provides methods to create intents that request these operations and
 * handles these intents in the background.
 *
 * Broadcasts local events so that listeners know when those things
 * have happened.
 *
 * Other components can call isLoading, isExpanding and isSaving in order
 * to find out the current status of a playlist operation, and can listen
 * for broadcast events to be notified when this instance is finished
 * with them.
 */
public class Audio497428_PlaylistManager extends IntentService {

    /**
     * getActionPrefix returns this prefix plus ".PlaylistManager.", which begins every action and
     * broadcast string below, so receivers can match them all by prefix.
     */
    private static final String PACKAGE_PREFIX = "com.belvalia.ringtonesofnaruto.Audio497428";
    private static final String ACTION_LOAD = PACKAGE_PREFIX + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a prefix without the Audio497428 segment, so they do not start with
     * getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.belvalia.ringtonesofnaruto.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file that holds the status; STATUS_KEY stores the
     * PlaylistStatus constant's name.
     */
    private static final String STATUS_PREF = PACKAGE_PREFIX + ".PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset in this class, so every later load or expand
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written; broadcastError and the NOT_LOADED broadcast send
     * its name, so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance; set on every successful load or expand and by
     * setLastPlaylist, and read as the input for expand and save.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio497428_PlaylistManager() {
        super("Audio497428_PlaylistManager");
    }

    /* Create intent to load the playlist from the given filename.
     * The intent requests no maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the freshness check; without the extra,
        // onHandleIntent would default to one day (86,400,000 ms).
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio497428_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /* Loads and returns the playlist from the given filename
     * if it is no older than the given maxAgeMillis, or returns
     * null if it is too old, if loading was cancelled or failed,
     * or if an IOException occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field so a CANCEL arriving during load() can mark this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured against the start of
                // the request, not its end.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without setting a status; onHandleIntent then sees
                // loader.isCancelled() and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasError()) {
                    if (loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now gives
                // an age above the limit, so the result is STALE and null. A timestamp in the
                // future gives a negative age and is also stale. Any maxAgeMillis of 0 or less
                // accepts every age.
                long ageMillis = now - loader.timestamp;
                boolean freshEnough = (maxAgeMillis <= 0) ||
                        !((ageMillis < 0) || (ageMillis > maxAgeMillis));
                if (!freshEnough) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it. On success the status becomes
     * SAVED and PLAYLIST_SAVED carries the filename. A null playlist, a null or empty filename, or
     * an IOException all end in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts true so every path that does not reach the success line falls into the error
        // branch below.
        boolean error = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so onStartCommand can reach this loader; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                error = false;
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then writes the name with commit(), which writes synchronously, so a
     * getStatus call made after this returns reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name as the reason, so every caller sets the status first; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String expandedPlaylistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandedPlaylistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it converts the stored name
     * back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(STATUS_PREF, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS_KEY)) {
                String statusVal = pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusVal);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return PACKAGE_PREFIX + ".PlaylistManager.";
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /* Convenience method to check if currently still
     * expanding a playlist. Pass the context (e.g. activity).
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /* Convenience method to check if currently loading
     * or expanding a playlist. Pass the context
     * (e.g. activity).
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading too, so callers waiting on a load also wait out an
        // expansion.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* Convenience method to check if currently saving
     * or expanding a playlist. Pass the context (e.g. activity).
     */
    static boolean isSaving(ContextWrapper context) {
        // EXPANDING counts as saving too, because an expand request may chain into savePlaylist.
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not cancelled, so the write in progress is not
        // cut off; otherwise a loader still loading or saving is marked CANCELLED directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // The expander is checked too, because one left over from an earlier expand in
                    // this instance may already have been cancelled.
                    boolean abort = cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled());
                    if (abort) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            notifyPlaylistLoaded(filename, playlist);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING with no load
                    // attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the last loaded or expanded playlist, not on anything
                // carried by the intent.
                playlist = lastPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Resources resources = null;
                    String[] files = null;
                    String[] titles = null;
                    String[] descrs = null;
                    String[] types = null;
                    // These ids default to 0; getStringArray throws Resources.NotFoundException
                    // for an id that is not an array resource, and nothing here catches it, so
                    // callers must supply all four.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename is null, which is not equal to "", so with the flag set
                    // savePlaylist receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel seen before any work starts is reported at once and nothing is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                files = resources.getStringArray(files_res_id);
                                titles = resources.getStringArray(titles_res_id);
                                descrs = resources.getStringArray(descriptions_res_id);
                                types = resources.getStringArray(types_res_id);
                                // These settings are copied so the expanded playlist keeps the
                                // source playlist's description, image, author and website.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.website = playlist.website;
                                // The four arrays become the tracks of the new playlist, which
                                // keeps the source playlist's id and title.
                                expandedPlaylist = expander.addTracks(files, titles, descrs, types).build();
                            }
                        }
                    }

                    // A CANCEL during the expansion (one before it was reported above).
                    boolean abort = cancelled || ((expander != null) && expander.isCancelled());
                    if (abort) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService and listeners receive the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        notifyPlaylistExpanded(expandedPlaylist);
                        // Saving happens after the broadcast; lastPlaylist already holds the
                        // expanded playlist at this point.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded or expanded yet, so there is no playlist id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist, so isSaving is true before the argument
                // checks run.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel request handled in onStartCommand

            }
        }
    }

    /**
     * lastPlaylist is set before the broadcast, so a receiver calling getLastPlaylist gets the
     * playlist just loaded.
     */
    private void notifyPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Same order as notifyPlaylistLoaded: lastPlaylist becomes the expanded playlist before
     * listeners hear of it.
     */
    private void notifyPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still busy on the
     * worker thread; other intents pass straight to the superclass queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The state is written directly, which load() sees through loader.isCancelled()
                // once it returns.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass, so it is queued and later reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
