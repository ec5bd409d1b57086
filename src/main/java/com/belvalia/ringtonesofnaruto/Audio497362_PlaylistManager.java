/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file, expanding the
 * shared current playlist with tracks from string-array resources, and saving a playlist to a
 * file. Each job records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so the static query methods can read it from any Context. Outcomes go out as
 * local broadcasts. A successful load or expand replaces the static currentPlaylist, which the
 * expand and save jobs read. A cancel request is acted on in onStartCommand, ahead of queued jobs,
 * by flagging the service and cancelling the active loader or expander.
 */
package com.belvalia.ringtonesofnaruto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio497362_PlaylistManager extends IntentService {
	/**
	 * Action names and the preferences name are built from this prefix; getActionPrefix exposes it
	 * so receivers can match the broadcast actions.
	 */
	private static final String ACTION_PREFIX = "com.belvalia.ringtonesofnaruto.Audio497362.PlaylistManager.";
	/**
	 * Extra keys use this shorter prefix, so an extra key never equals an action name even with
	 * the same suffix.
	 */
	private static final String EXTRA_PREFIX = "com.belvalia.ringtonesofnaruto.PlaylistManager.";
	private static final String PREFS_NAME = "com.belvalia.ringtonesofnaruto.Audio497362.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Key under which setStatus stores the status name in the PREFS_NAME preferences.
	 */
	private static final String STATUS = "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Shared by every instance of the service; replaced by createSuccessIntent and
	 * setCurrentPlaylist, and read by the expand and save jobs.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy reach into the loader and expander on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Latest status of this instance; broadcastError and the not-loaded broadcast send its name,
	 * so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so later load and expand jobs in the same
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so this intent accepts a
	 * stored file of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio497362_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the parsed playlist only when the loader finished without cancellation or error and
	 * the data is fresh enough; every other outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so age is measured from the start of this attempt.
				final long downloadAttempt = System.currentTimeMillis();
			
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasError()) {
					final long age = downloadAttempt - loader.timestamp;
					// Example: an attempt at 10000 with loader.timestamp 4000 gives an age of
					// 6000; with maxAgeMillis 5000 the file is STALE, and with 0 it is accepted. A
					// negative age, meaning a timestamp after the attempt, also counts as stale.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						// Parse the playlist
						playlist = loader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Commits synchronously, so a getStatus call made right after this returns already sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status rather than an instance field, so callers without a service
	 * reference get the last value; returns UNKNOWN when nothing was stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING also counts as saving, because an expand request can end in savePlaylist.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	public Audio497362_PlaylistManager() {
		super("Audio497362_PlaylistManager");
	}
	
	@Override
   	public void onCreate() {
   		super.onCreate();
   		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   	}
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job that
	 * onHandleIntent is already running. The cancel intent is still passed to super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handles one queued intent at a time on the worker thread; each branch first sets a working
	 * status, then ends with a final status and a broadcast.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
    			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, files older than one day (86,400,000 ms) count as
				// stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was already parsed.
					if (!cancelled && 
							(loader == null || !loader.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent  = createSuccessIntent(BROADCAST_PLAYLIST_LOADED, filename, playlist);
							if (broadcastIntent != null) {
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// The not-loaded broadcast carries the status left by loadPlaylist,
							// such as STALE or NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Keeps a local reference, so a setCurrentPlaylist call during the job does not
				// change the input.
				final Playlist inputPlaylist = currentPlaylist;
				
				if (inputPlaylist != null) {
					final String inputPlaylistId = inputPlaylist.id;

					Playlist playlist = null;
					Resources res = getResources();
					String[] files = null, titles = null, descriptions = null, types = null;
					// Each resource ID defaults to 0 when its extra is absent, and all four arrays
					// are looked up during expansion.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// If cancelled, don't expand the Playlist; report CANCELLED_EXPANDING instead.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (res != null) {
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
						if (expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							types = res.getStringArray(trackTypesResId);
							
							expander.author = inputPlaylist.author;
							expander.website = inputPlaylist.website;
							expander.description = inputPlaylist.description;
							expander.imageUrl = inputPlaylist.imageUrl;
							
							// The builder merges the four parallel arrays into the expanded
							// playlist, along with the metadata copied above.
							playlist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
					
					// Checked after building because expander.cancel() can run from onStartCommand
					// while addTracks is working.
					if (expander != null && expander.isCancelled()) {
						// Cancelled while expanding the playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
						    // AudioService gets the expanded playlist. createSuccessIntent stores and
						    // announces it.
						    AudioService.onPlaylistExpanded(playlist);
							Intent broadcastIntent = createSuccessIntent(BROADCAST_PLAYLIST_EXPANDED, null, playlist);
							if (broadcastIntent != null) {
								broadcaster.sendBroadcast(broadcastIntent);
							}
							
							// The save runs in the same job, so its status and broadcast follow
							// the expanded broadcast.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, inputPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist inputPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(inputPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Puts a loader wrapping the playlist in the shared field, so a cancel request can reach the
	 * save in progress. On success it broadcasts PLAYLIST_SAVED and returns; an invalid argument
	 * or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist inputPlaylist, final String filename) {
		if (inputPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(inputPlaylist);
			boolean saved = false;
			try {
				loader.save(this, filename);
				saved = true;
			} catch (final IOException e) {
				e.printStackTrace();
			}
			
			if (saved) {
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Under any other status, a loader that is still
		// loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
		    if (loader != null && (loader.isLoading() || loader.isSaving())) {
		    	loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		    }
	    }
	    
	    if (expander != null && (expander.isPending() || expander.isExpanding())) {
	    	expander.cancel();
	    }
	    
	    super.onDestroy();
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(final String filename, final String inputPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (inputPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, inputPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Besides building the intent, this makes the given playlist the shared current playlist. It
	 * returns null and changes nothing when the playlist is null.
	 */
	private Intent createSuccessIntent(final String action, final String filename, final Playlist playlist) {
		Intent broadcastIntent = null;
		
		if (playlist != null) {

			broadcastIntent = new Intent();
			broadcastIntent.setAction(action);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			if (filename != null) {
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		
		return broadcastIntent;
	}
}
