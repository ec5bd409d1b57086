package com.belvalia.ringtonesofnaruto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Start this service using an intent with the 
 * LOAD action.
 *
 * @see IntentService
 */
public class Audio447451_PlaylistManager extends IntentService {
	/**
	 * The status is stored under this key in a preferences file named ACTION_PREFIX without its
	 * trailing dot.
	 */
	private static final String PLAYLIST_MANAGER_STATE_KEY = "STATUS";
	/**
	 * Static, so it outlives this service and is shared with the activities that read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Used to manage state of this service
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// Used for broadcasting updates back to activity
	private LocalBroadcastManager broadcastManager;
	
	//
	// Actions that PlaylistManager can handle.
	private static final String ACTION_PREFIX = 
		"com.belvalia.ringtonesofnaruto.Audio447451.PlaylistManager.";
	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	
	//
	// Extra fields to include with actions.
	private static final String EXTRA_PREFIX =
		"com.belvalia.ringtonesofnaruto.PlaylistManager.extra.";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	
	//
	// Actions that will be broadcasted back to sender of request.
	private static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Indicates current status of service.
	 * 
	 * Checks shared preferences for current status.
	 * @param c Used to access the shared preferences
	 * @return  Current status of service
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This name must match the one built in writeStatus, or the status written there is never
		// seen here.
		SharedPreferences p = c.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
				Context.MODE_PRIVATE);
		if(p != null) {
			if(p.contains(PLAYLIST_MANAGER_STATE_KEY))
				return PlaylistStatus.valueOf(p.getString(
						PLAYLIST_MANAGER_STATE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sets the current playlist in memory for other activities to reference.
	 * @param playlist Playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns currently loaded playlist in memory.
	 * 
	 * This may be null.
	 * 
	 * @return Currently loaded playlist in memory
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio447451_PlaylistManager() {
		super("Audio447451_PlaylistManager");
	}
	
	/**
	 * Creates an intent that loads the given playlist file
	 * without an age limit.
	 * @param context Context used to address this service
	 * @param filename The file containing the playlist
	 * @return Intent with the LOAD action
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio447451_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Indicates if this service is loading or expanding a playlist.
	 * @param c Context from activity to query status of this service
	 * @return  True if loading or expanding
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING counts as both loading and saving.
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates if a playlist is now being saved or expanded.
	 * @param c Context from activity to query status of this service
	 * @return  True if saving or expanding
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates if this service is expanding a playlist.
	 * @param c Context from activity to query status of this service
	 * @return  True if expanding
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) ==
			PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns prefix for actions
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If saving, don't cancel the loader.  Wait
		// until save is complete.
		if(status != PlaylistStatus.SAVING) {
			if(loader !=  null) {
				if(loader.isLoading() || loader.isSaving())
					// Cancel download
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isExpanding() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// This runs on the main thread before the intent is queued, so it can cancel work
			// already running on the worker thread.
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Task loads playlist file.
	 * @param filename The file containing the playlist
	 * to load
	 * @return The loaded playlist or Null on error
	 */
	private Playlist loadPlaylist(String filename, 
			long maxAgeMilis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			PlaylistStatus status;
			try {
				// Taken before the load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Check for whether loading was
				// cancelled or failed
				if(loader.hasError())
					writeStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() || loader.hasError())
					return playlist;
				
				// Check for age of playlist file
				long age = now - loader.timestamp;
				// A maxAge of 0 or less disables the check. A timestamp in the future counts as
				// stale. Example: with a one-day limit, a 25-hour-old file is STALE.
				if(maxAgeMilis > 0L &&
						(age < 0 ||
							age > maxAgeMilis) )
				{
					writeStatus(PlaylistStatus.STALE);
					return null;
				}

				// Create playlist from file
				playlist = loader.createPlaylist(this);
				writeStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before the LOADED broadcast is sent.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// The local status shadows the field, and writeStatus updates the field that the
			// NOT_LOADED broadcast reads.
			writeStatus(status);
		} // non-null loader
		return playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			Resources res;
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				// Parameter to hold maximum 
				// age of file to load
				final long defaultMaxAge = 
					DateUtils.DAY_IN_MILLIS;
				// One day applies only when the extra is absent. createLoadIntent passes 0 to turn
				// the check off.
				long maxAge = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
							defaultMaxAge);
				if(filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename);
					return;
				}
				
				// Try to load playlist file
				Playlist playlist =
						loadPlaylist(filename, maxAge);
						
				// If waiting to cancel this request
				if(cancelled || (loader != null && 
					loader.isCancelled()) ||
					(expander != null &&
					expander.isCancelled()) )
				{
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename);
					return;
				} else if(playlist != null) {
					// Playlist loaded successfully.  Broadcast.					
					broadcastResponse(BROADCAST_PLAYLIST_LOADED,
							playlist, filename);
				} else {
					Intent response = new Intent();
					response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					response.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the field holds the outcome written by loadPlaylist, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					response.putExtra(EXTRA_STATUS, status.name());
					response.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(response);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist empty = getCurrentPlaylist();
				if(empty == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured early so the later cancel and error broadcasts can name the
				// playlist.
				String id = empty.id;
				
				// Get resource ids from intent
				int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename still reaches savePlaylist,
				// which reports ERROR_SAVING.
				boolean saveFile = "".equals(filename) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				
				// Try to generate a playlist from the resources
				if(cancelled) {
					// Check for cancel
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, empty.id);
					return;
				} else if(empty != null) {
					// Get application resources
					res = getResources();
					if(res != null) {
						// The expander is kept in a field so onStartCommand and onDestroy can
						// cancel it while tracks are being added.
						expander = new Playlist.PlaylistExpander(empty.id, empty.title);
						if(expander != null) {
							// Add locally stored files list to expander
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = empty.description;
							expander.imageUrl = empty.imageUrl;
							expander.author = empty.author;
							expander.website = empty.website;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// If user cancelled file expansion,
				// Do not continue.
				if(expander != null &&
					expander.isCancelled())
				{
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				
				if(playlist != null) {
					writeStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					// Playlist generated successfully
					// Send updated playlist back
					broadcastResponse(BROADCAST_PLAYLIST_EXPANDED,
							playlist, null);
					// Optionally save playlist to file
					if(saveFile)
						savePlaylist(playlist, filename);
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if(ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If it is null, the save reports
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Write current status of service
	 * to storage for quick access later.
	 * 
	 * @param status Current status
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences p = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
		if(p != null) {
			SharedPreferences.Editor e = p.edit();
			if(e != null) {
				e.putString(PLAYLIST_MANAGER_STATE_KEY, status.name());
				// commit() writes synchronously, so readStatus called right afterwards sees the
				// new value. This is acceptable here because it runs on the worker thread.
				e.commit();
			}
		}
	}
	
	/**
	 * Initiate broadcast for an error 
	 * responding to a request presented by the activity.
	 * 
	 * @param filename The name of the playlist file
	 * that was being loaded, saved, or expanded.
	 */
	private void broadcastError(String filename) {
		broadcastError(filename, null);
	}
	
	/**
	 * Initiate broadcast for an error 
	 * responding to a request presented by the activity.
	 * 
	 * @param filename The name of the playlist file
	 * that was being loaded, saved, or expanded.
	 * @param playlistId The ID of the playlist that was
	 * being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast current status
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status from the last writeStatus call, so it must be written before this is
		// called.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastResponse(String action, Playlist playlist, String filename) {
		// A null playlist sends nothing.
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before broadcasting, so receivers that call getCurrentPlaylist get this
			// playlist.
			setCurrentPlaylist(playlist);
			if(filename != null)
				intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null ||
				filename == null ||
				"".equals(filename))
		{
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename);
			return;
		}
		writeStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field. The SAVING status keeps onDestroy from cancelling this save.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.save(this, filename);
			writeStatus(PlaylistStatus.SAVED);
			// Broadcast filename of saved playlist to Activity
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch(IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename);
		}
	}
	
}
