/*
 * Shows an audio playlist in a RecyclerView under a control bar, and drives a bound AudioService
 * by sending it action intents while mirroring its state from local broadcasts. Loading, expanding
 * and saving the playlist are handed to the activity's playlist manager service; its broadcasts
 * replace `playlist`, resync the player's copy and redraw the list. Each row's context menu sets a
 * track as ringtone, notification or alarm sound (passing through write-settings and storage
 * permission steps), shares it, manages its cache entry, or opens a track info dialog that
 * background metadata tasks fill. onStart binds the player and registers three receivers and
 * onStop undoes both, so player-driven UI updates happen only between those calls. Shuffle and
 * repeat modes are stored in a named preferences file and reapplied to both the displayed playlist
 * and the player's.
 */
package com.belvalia.ringtonesofnaruto;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own row-click and
 * context-menu listener for the list adapter, so refreshAdapter passes `this` for all three roles
 * when it builds the adapter.
 */
public class Audio497428 extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
    {
    private static boolean firstTime = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet chosen; onCreate replaces it with TextResources.getDefault, and the share
     * paths pass it to TextResources.getText for their fallback text.
     */
    int accentColor = -1;
    /**
     * Pending set-as action: 1 ringtone, 2 notification, 3 alarm. It is carried across the
     * rationale dialog, the system permission prompt and the write-settings screen, and is also
     * the request code, so onRequestPermissionsResult can switch on it; -1 means nothing pending.
     */
    private int requestCode = -1;
    /**
     * Playlist index of the track waiting for that action; set and cleared together with
     * requestCode, and -1 when nothing is pending.
     */
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // variables
    private AudioService playerService;        // player service
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;      // is service bound?
    /**
     * Set as soon as a bind is requested, before any connection arrives, so onStart and
     * playTrackAt do not bind again while a bind is pending; onStop unbinds when either flag is
     * set.
     */
    private boolean serviceStarted = false;
    /**
     * Set by cacheConnection; the cache menu actions call it directly when it is non-null and
     * otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;    // cache service
    private boolean cacheBound;
    private ImageButton playButton;         // play button
    private ImageButton pauseButton;        // pause button
    private SeekBar seekBar;                // progress bar
    private TextView trackTitleView;        // title of current track
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it once, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver playerReceiver;// receives broadcast messages
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist shown in the list. It is replaced by the playlist manager's load and expand
     * broadcasts, and after onServiceConnected it can be the very object the player holds, so
     * index or mode changes made here can reach the player too.
     */
    private Playlist playlist;                // current playlist
    private AudioCache audioCache;            // the audio cache
    private int rotation = -1;
    private int toolbarColor;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * The refresh action item; null while the menu has not been built or when refresh is hidden.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the spinner was asked to start before refreshItem existed;
     * onCreateOptionsMenu starts it once the item exists. It is also saved in instance state so a
     * rotation during expansion keeps spinning.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for playlists that can be
     * expanded.
     */
    private boolean refreshNeeded;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped on every blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Copy of the text last put in the title label. It is compared with the no_track string to
     * decide whether a new title may overwrite it, and is saved across recreation.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that has to be expanded by the playlist
     * manager rather than built directly; it drives the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * One-shot autoplay request from the launching intent's AutoPlayTrack extra (-1 for none).
     * Whichever of onServiceConnected or refreshAdapter can act first consumes it and resets it,
     * so the track plays once.
     */
    private int autoPlayTrack = -1;
    /**
     * Created with the activity on the main thread; background metadata callbacks post through it
     * so dialog calls run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The running metadata task, kept so the loading dialog's cancel and onDestroy can cancel it.
     */
    MetadataLoadTask pendingTask;
    /**
     * Item whose info is being fetched. onSaveInstanceState stores it, and its presence after
     * recreation makes onCreate treat the lookup as still in progress.
     */
    AudioItem trackPending;
    /**
     * The info* strings are the track info dialog's contents: showTrackInfo writes them,
     * onPrepareDialog copies them into the dialog's views, and they survive recreation through the
     * saved bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The URI for which the last stream lookup reported a path result, used to skip an identical
     * network lookup. volatile because the fetcher's listener may write it from another thread.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog should be open; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Set when the activity is retaining a non-configuration instance and cleared by onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Both tints are replaced by applyThemeColors: colorNormal tints the transport controls and
     * time labels, colorActive the shuffle and repeat indicators.
     */
    private int colorNormal = 0xDFFFFFFF;
    private int colorActive = 0xDFFFFFFF;

    // PRIVATE METHODS

    // checks if the player is already playing the current playlist
    // returns: true if playing
	private boolean isPlayingThisPlaylist() {
		// Compares with isSame instead of identity, so a freshly loaded copy of the same playlist
		// still counts; false until the service connects or when either side has no playlist.
		return (playerService != null && playlist != null &&
				playlist.isSame(playerService.getPlaylist()));
	}
	
	// runs process that blinks the progress text
	private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable() {
        // Each tick toggles the current-time label; the null check covers the label not having
        // been looked up yet.
        public void run() { if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }}
    });
	
	// connects to player service instance
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs on the main thread once bindService connects. playerService must be assigned before
		// refreshPlayerUi and isPlayingThisPlaylist run, since both read it.
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
            // The binder must be a ServiceBinder; the service is taken from its `service`
            // reference, and any other binder type would throw ClassCastException here.
            playerService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            refreshPlayerUi();

            // blink the progress time if player is paused
			if (playerService != null && isPlayingThisPlaylist() && 
                playerService.getState() == AudioService.PlayerState.Paused)
            {  
				// A paused player on this playlist makes the current time blink as a paused cue.
				if (progressBlinker != null) progressBlinker.start();
			}
            
			// check if this playlist is already running in the player
            if (playlist != null && playerService != null) {
                Playlist playerPlaylist = playerService.getPlaylist();
                // A player with no tracks takes this playlist, so the play button and autoplay
                // have something to play.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    // no, so set player's playlist to our playlist
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAltTitleColor(false);
                } else {
                    // When the player already holds the same playlist, the activity adopts the
                    // player's object so both share one current index and state, and the adapter
                    // is pointed at that object.
                    if (playlist.isSame(playerPlaylist)) {
                        playlist = playerPlaylist;
                        playerService.startPosition = 0;
                        playerService.setAltTitleColor(false);
                        // refresh display with player's playlist
                        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(playerPlaylist);
                    }
                }
                // are we supposed to autoplay a track?
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // autoplay first track?
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // update shuffle and repeat icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; playerService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

    // connects to cache service instance
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder, as for the player connection.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // The shared cache file is merged before this activity's own cache file is selected.
            cacheService.mergeCacheFile("audio_cache.dat");
            cacheService.selectCacheFile("Audio497428_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the local cache reference; cacheService keeps its last
            // value.
            cacheBound = false;
            audioCache = null;
        }
    };


    // updates the progress bar
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself every 1000 ms only while the player is playing, so pausing or
		// stopping ends the chain; refreshPlayerUi starts it.
		public void run() {
			// Stops silently when the service is gone or onStop has dropped the seek bar.
			if (playerService == null || seekBar == null) return;
			int p = playerService.getCurrentPosition();
			// A position of -1 means none is known; the label then falls back to "0:00".
			if (p != -1) {
				seekBar.setProgress(p);
				setCurrentTimeText(TimeFormatter.format(p));
			} else {
				seekBar.setProgress(p);
				setCurrentTimeText("0:00");
			}
			// schedule next update if still playing
			if (playerService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

    // creates the text for sharing an item
    private String describeItem(AudioItem item) {
        // Builds share text as "title (album, artist, year)", skipping empty parts, appends the
        // URI for web items, and wraps the result with the listening_to format. Without a title
        // only the URI is used, and a null item yields the format applied to an empty string.
        String info = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year has text.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    // Parts are joined with ", " in album, artist, year order. Example: title "A",
                    // no album, artist "B", year "1999" gives "A (B, 1999)".
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) title += ", " + year;
                        } else {
                            if (hasYear) title += year;
                        }
                    }
                    title += ")";
                }
                info = title;
                // Web URIs are appended after a space so the shared text carries a link.
                if (item.isWebUri()) {
                    if (info.length() > 0) info += " ";
                    info += item.uri;
                }
            } else {
                // Without a title the URI alone is used when it is non-empty; otherwise info stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    info = item.uri;
            }
        }
        // The assembled text is the single argument of the listening_to string.
        return getString(R.string.listening_to, info);
    }

    // type: 1 = ringtone, 2 = notification, 3 = alarm
    private void setTrackWithPermission(int type, int index) {
        // The type and index are stored first because the dialog listener and
        // onRequestPermissionsResult act on them after this method has returned.
        requestCode = type;
        pendingTrack = index;
        // do we already have permission to write to device storage?
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED)
        {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // The platform asks for a rationale when the user has declined before; the request
                // is sent only if the user presses OK.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored requestCode, equal to type, becomes the permission
                            // request code, so onRequestPermissionsResult can tell the three
                            // actions apart.
                            ActivityCompat.requestPermissions(Audio497428.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    requestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel, or any other button, drops the pending action.
                            requestCode = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        pendingTrack = -1;
                    }});
            } else {
                // no explanation needed, request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // permission has already been granted
            switch (type) {
            // Permission already held: the type maps straight to its RingtoneManager constant; a
            // type outside 1..3 does nothing here.
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The pending fields are cleared at once because no callback will follow.
            requestCode = -1;
            pendingTrack = -1;
        }
    }

    // starts loading playlist from saved file
    private void loadPlaylist(long maxAgeMillis) {
        // Sends the LOAD action to the playlist manager service with the playlist file name and a
        // maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // to PlaylistManagerReceiver, and the latter starts an expansion.
        Intent intent = new Intent("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.action.LOAD",
                null, this, Audio497428_PlaylistManager.class);
        intent.putExtra("com.belvalia.ringtonesofnaruto.PlaylistManager.extra.FILENAME",
                "Audio497428_playlist.json");
        intent.putExtra("com.belvalia.ringtonesofnaruto.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        // Callers pass 0 while track info is shown or being fetched, and otherwise 24*60*60*1000 =
        // 86,400,000 ms, one day.
        startService(intent);
    }

	void showTrackInfo(final AudioItem item, final PlaylistResult result) {
		// Pending lookup state is cleared first so the loading dialog's cancel no longer acts on a
		// finished task.
		pendingTask = null;
		trackPending = null;
        // The result can come from a background task's callback, so all dialog work is posted to
        // the main-thread handler.
        if (handler != null) handler.post(new Runnable() {
            public void run() {
                // removeDialog destroys the loading dialog rather than hiding it, so the next
                // showDialog for it builds a new one and onPrepareDialog starts a fresh lookup.
                removeDialog(DIALOG_LOADING_TRACK_INFO);
                String shoutcast = "";
                // Compared with PlaylistResult.empty() by reference; only a result other than that
                // instance adds the description and the listener block.
                if (result != null && result != PlaylistResult.empty()) {
                    final String NL = System.getProperty("line.separator");
                    if (result.getDescription().length() > 0) {
                        infoTitle = item.title + NL + NL +
                        		result.getDescription();
                    } else {
                        infoTitle = item.title;
                    }
                    // The infoShoutcast block lists the online or offline status, current and
                    // unique listeners, peak listeners, maximum listeners and bitrate, each on its
                    // own line.
                    shoutcast = getString(result.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            NL +
                            getString(R.string.metadata_current_listeners, result.currentListeners,
                                    result.uniqueListeners) + NL +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + NL +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + NL +
                            getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    infoTitle = item.title;
                }
                infoShoutcast = shoutcast;
                // Artist, album and year are always cleared here, so onPrepareDialog hides those
                // rows.
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;
                // A new info display always starts scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog runs onPrepareDialog, which copies the info fields into the dialog
                // views.
                showDialog(DIALOG_TRACK_INFO);
                isDifferentHtml(item.uri);
            }
        });
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The displayed playlist takes the mode first and is reshuffled when shuffle is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (playerService != null) {
        	// The player's playlist gets the same mode. It is shuffled only when its items differ
        	// from ours, so when both fields refer to one object after onServiceConnected it is
        	// not shuffled a second time.
        	Playlist playerPlaylist = playerService.getPlaylist();
        	if (playerPlaylist != null) {
                playerPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !playerPlaylist.hasSameItems(playlist)) playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Stored as the enum name under PLAYLIST_MODE; getShuffleMode reads it back with valueOf,
        // so renaming a ShuffleMode constant would make that read throw IllegalArgumentException.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes synchronously, so the next getShuffleMode call sees the new mode.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        // Menu callers pass null to switch modes without a toast.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
	}

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Sequential mode sets the shuffle drawable and tints it with colorActive; shuffle mode
        // only changes the tint to colorNormal.
        ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    buttonShuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonShuffle.setColorFilter(colorActive,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE: {
                    buttonShuffle.setColorFilter(colorNormal,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The player takes the mode through its setter while the displayed playlist's field is set
        // directly, so both follow the new mode even when they are different objects.
        if (playerService != null)
            playerService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored as the enum name under REPEAT_MODE, read back by getRepeatMode with
                // valueOf.
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
	}

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon tinted with colorActive, ALL_TRACKS the same icon tinted with
        // colorNormal, and ONE_TRACK the repeat-one icon tinted with colorNormal; unknown modes
        // fall back to the OFF look.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                default:
                    // show normal icon with repeat off color
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(colorActive,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // show normal icon with repeat on color
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(colorNormal,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // show repeat-one icon with repeat on color
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(colorNormal,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // create and show the confirmation dialog
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayButtons(boolean playing) {
    	// Exactly one of play and pause is visible; pause shows only when the player is playing
    	// and its playlist is this one, so playback from another playlist leaves play visible.
    	boolean isCurrent = false;
        // Buttons are looked up lazily because onStop and the stub inflation can leave the fields
        // unset.
        if (playing && isPlayingThisPlaylist()) isCurrent = true;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }


    private boolean isDifferentHtml(String html) {
        // True for any non-null URI other than the last one that gave a path result; while
        // lastBadHtml is null every non-null URI counts as different.
        return (html != null && !html.equals(lastBadHtml));
    }

    // displays a Toast to the user
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text; showToast sets the real message before each show.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsAndSet(int type, int index) {
        // Type and index are stored before the dialog so onActivityResult can resume the action
        // after the settings screen returns.
        requestCode = type;
        pendingTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // OK opens the system screen that lets this package write system settings.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.belvalia.ringtonesofnaruto"));
                    // Request code 50 is what onActivityResult matches to recognise the return
                    // from this screen.
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    requestCode = -1;
                    pendingTrack = -1;
                    break;
                }
            }},
        new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                requestCode = -1;
                pendingTrack = -1;
            }});
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    // themeId: color to use, or -1 to take it from the toolbar theme
	private void applyThemeColors(int themeId) {
        // -1 means take the accent color from the toolbar theme; if the theme attribute is missing
        // (resource id 0), colorNormal keeps its previous value.
        if (themeId == -1) {
            int toolbarResourceId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            // onToolbarSwatchReady passes its darker color here, and a -1 from it also falls back
            // to this theme lookup.
            if (toolbarResourceId != 0) {
                themeId = ThemeUtils.getAccentColor(ThemeUtils.obtainTheme(this,
                        toolbarResourceId));
                colorNormal = themeId;
            }
        } else {
            colorNormal = themeId;
        }
		// colorActive defaults to colorNormal and is replaced by the toolbar theme's icon color
		// when that theme exists.
		colorActive = colorNormal;
        int toolbarResourceId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarResourceId != 0) {
            colorActive = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this,
                    toolbarResourceId), colorNormal);
        }
	    ImageView b = (ImageView)findViewById(R.id.play);
	    if (b != null) b.setColorFilter(colorNormal,
                PorterDuff.Mode.SRC_IN);
        b = (ImageView)findViewById(R.id.pause);
	    if (b != null) b.setColorFilter(colorNormal,
                PorterDuff.Mode.SRC_IN);
        TextView t = (TextView)findViewById(R.id.track_title);
	    if (t != null) t.setTextColor(colorNormal);
        t = (TextView)findViewById(R.id.time_current);
	    if (t != null) t.setTextColor(colorNormal);
        b = (ImageView)findViewById(R.id.prev);
	    if (b != null) b.setColorFilter(colorNormal,
                PorterDuff.Mode.SRC_IN);
        b = (ImageView)findViewById(R.id.next);
	    if (b != null) b.setColorFilter(colorNormal,
                PorterDuff.Mode.SRC_IN);
        // The indicators start with colorActive; updateShuffleIcon and updateRepeatIcon later
        // change their tint per mode.
        ImageView i = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (i != null) i.setColorFilter(colorActive,
                PorterDuff.Mode.SRC_IN);
        i = (ImageView)findViewById(R.id.indicator_repeat);
	    if (i != null) i.setColorFilter(colorActive,
                PorterDuff.Mode.SRC_IN);
        t = (TextView)findViewById(R.id.time_total);
	    if (t != null) t.setTextColor(colorNormal);
	}

    // tries to set item at index as the device's ringtone, notification sound,
    // or alarm sound
    // index: the position in the playlist of the track to set
    // type: ringtone, notification or alarm
    private void setAsRingtone(int index, int type) {
        // Checks, in order, that external storage is mounted, that a playlist and a valid item
        // exist, that the item is not a live stream, and that ringtones are only set on devices
        // with phone service; each failure shows a long toast, and success starts
        // SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // get item from playlist
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    // Live streams have no file to save, so they are refused for every sound type.
                    if (item.type.isStream()) {
                        // is it a stream?
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones need phone service; notification and alarm sounds are
                        // allowed on devices without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // start the set ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item is sent with the playlist folder so the service can find the
                        // file; its result comes back as RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver.
                        intent.putExtra("com.belvalia.ringtonesofnaruto.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belvalia.ringtonesofnaruto.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.belvalia.ringtonesofnaruto.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // getTypeName throws for anything but the three RingtoneManager types, and each call
            // site passes one of those constants.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    }


    // plays the track at the given index in the current playlist
    // in: index = the index of the track to play in the current playlist
    private void playTrackAt(int index) {
        // The playlist's current index moves even when nothing can be played, so the list
        // highlight follows the tap.
        if (playlist != null)
            playlist.setCurrentIndex(index);
    	// The item is fetched through the adapter; with no adapter, no matching item or no
    	// connected service nothing is sent to the player.
    	AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
    	AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // The player is handed this playlist and told to start at offset 0 before the PLAY intent
        // goes out, so the index in the intent refers to this list.
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAltTitleColor(false);
            // The action string and target class come from the connected service, so the intent
            // reaches whichever service class is bound.
            Intent intent = new Intent(playerService.getPlayAction(),
                    null, this, playerService.getClass());
            intent.putExtra("com.belvalia.ringtonesofnaruto.extra.TRACK_INDEX", index);
            startService(intent);       // load the new track
            // refreshPlayerUi rewrites the title only when trackTitleView is null or the title is
            // empty or the no-track text; clearing the view makes it show the new track's text.
            trackTitleView = null;         // force title label to update
            // When not bound, the same intent is used to bind, and refreshPlayerUi runs from
            // onServiceConnected instead.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE); 
            }
            else refreshPlayerUi();
        }
    }

    // gets the event name for the analytics
    private static String getEventName() {
    	// Evaluates to "audio_event".
    	return "Audio".toLowerCase() + "_event";
    }

    private String getTypeName(int type) {
        // Maps a RingtoneManager type to its label string for messages; anything else throws
        // IllegalArgumentException.
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private void setTrackTitle(String value) {
        // statusText is updated even when the label view cannot be found, so the text still
        // survives recreation.
        statusText = value;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(value);
    }

    // for expanding the cached playlist
    private void expandPlaylist() {
        // Sends the EXPAND action to the playlist manager with the resource array ids for files,
        // titles, descriptions and types, the file to save to, and a request to save afterwards.
        // The result arrives as PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, and
        // both stop the spinner.
        Intent intent = new Intent("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.action.EXPAND",
        		null, getApplicationContext(), Audio497428_PlaylistManager.class);
        // A template playlist carrying the key, automatic load mode, the stored shuffle and repeat
        // modes and this class's name as id is built here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio497428/playlist_872804_731979_497428";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The template becomes the manager's static last playlist before the intent is sent.
        Audio497428_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.belvalia.ringtonesofnaruto.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio497428_track_files);
        intent.putExtra("com.belvalia.ringtonesofnaruto.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio497428_track_titles);
        intent.putExtra("com.belvalia.ringtonesofnaruto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio497428_track_descriptions);
        intent.putExtra("com.belvalia.ringtonesofnaruto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio497428_track_types);
        intent.putExtra("com.belvalia.ringtonesofnaruto.PlaylistManager.extra.FILENAME",
                "Audio497428_playlist.json");
        intent.putExtra("com.belvalia.ringtonesofnaruto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner, or defers it until the menu item exists.
        startRefreshAnimation();		// start progress bar animating
    }

    // refresh adapter with current playlist and restore scroll position
    private void refreshAdapter() {
        // Builds the adapter on first use with this activity as its listeners, otherwise swaps in
        // the current playlist, then restores the saved scroll row and finally consumes any
        // autoplay request.
        if (playlistView == null) return;
    	if (playlistView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
            		playlist, R.layout.audio_list_row_audio497428);
            playlistView.setAdapter(adapter);
    	} else {
            AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
            if (adapter != null)
        	adapter.setPlaylist(playlist);
    	}
        // getPreferences is this activity's private preferences, separate from the named file used
        // by getPrefs; savePlaybackState writes listIndex there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Autoplay needs both a playlist and a connected player; otherwise the flags stay set for
        // onServiceConnected.
        if (playlist != null && playerService != null) {
        	boolean playSomething = false;
        	if (playlist != null) {
        		if (autoPlayTrack >= 0) {
        			if (playerService.isStopped() ||
        				(playerService.isPaused() &&
        				!playlist.isSame(playerService.getPlaylist())))
        				playSomething = true;
        		} else {
        			// Nothing was requested, so the method returns early; both flags are already
        			// off.
        			if (!autoPlayFirst) return;
        			if (playerService.isStopped() ||
	            		(playerService.isPaused() &&
	            		!playlist.isSame(playerService.getPlaylist())))
	            		playSomething = true;
        		}
            	// Playback starts only when the player is stopped, or paused on another playlist,
            	// so a track playing elsewhere is not interrupted. Example: AutoPlayTrack=2 with a
            	// stopped player calls playTrackAt(2); with the player playing nothing starts but
            	// the request is still cleared.
            	if (playSomething) playTrackAt(autoPlayTrack >= 0 ? autoPlayTrack : 0);
        	}
        	// The request is cleared whether or not anything played, so it is never retried.
        	autoPlayTrack = -1;
        	autoPlayFirst = false;
        }
    }
	
	private SharedPreferences getPrefs() {
        // Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys.
        return (getSharedPreferences("com.belvalia.ringtonesofnaruto.AudioActivity", Context.MODE_PRIVATE));
	}
	
	private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Reads REPEAT_MODE with default OFF; a stored string that is not a RepeatMode name makes
        // valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        // The fallback to the playlist, then the player, then OFF applies only when no preferences
        // object is returned.
        if (mode == null) {
        	if (playlist != null)
        		mode = playlist.repeatMode;
        	else
        	if (playerService != null)
        		mode = playerService.getRepeatMode();
        	else
        		mode = Playlist.RepeatMode.OFF;
        }
        return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same scheme as getRepeatMode with PLAYLIST_MODE, default SEQUENTIAL, and fallbacks to
        // the playlist, the player, then SEQUENTIAL.
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs
                .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (mode == null) {
        	if (playlist != null)
        		mode = playlist.shuffleMode;
        	else
        	if (playerService != null)
        		mode = playerService.getShuffleMode();
        	else
        		mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
	}

    // saves the list position and playback state
    private void savePlaybackState() {
        // Stores the first fully visible row, the playlist's player state and its current index;
        // it runs on every pause and before a manual refresh.
        if (layoutManager == null) return;
        // -1 means no row is fully visible (for example, an empty list), stored as row 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    // State is saved as the enum name; the current index is stored as returned, -1
                    // included.
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 (Marshmallow) writing system settings needs the user's explicit grant; older
        // releases always allow it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service, so only devices reporting
        // PHONE_TYPE_NONE are treated as phoneless.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // starts refresh animation, or remembers to start it once the menu item exists
    private void startRefreshAnimation() {
        // With the menu item present the progress layout replaces its action view and the deferred
        // flag is cleared; otherwise the flag asks onCreateOptionsMenu to start it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    // stops refresh animation
    private void stopRefreshAnimation() {
        // Restores the plain refresh icon and drops any deferred start.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshSpinning = false;
    }
	
	private void refreshPlayerUi() {
		// The seek bar is looked up again on each call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		// Full display only when the player holds this playlist; otherwise everything is reset to
		// the idle state.
		if (playerService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
	        // With a track loaded, the bar's maximum becomes the duration in the same units as the
	        // positions the service reports.
	        if (playerService.isTrackLoaded()) {	// is something loaded?
	            seekBar.setMax(playerService.getDuration()); 	// update seek bar maximum
	            // update track title if nothing shown
	            if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(playerService.getNowPlayingText());

	            // update current position and total length
	            int p = playerService.getCurrentPosition();
	            String progress;
	            if (p != -1) {
	                seekBar.setProgress(p);
	                progress = TimeFormatter.format(p);
	            } else {
	            	seekBar.setProgress(0);
	            	progress = "0:00";
	            }
	            setCurrentTimeText(progress);
	            p = playerService.getDuration();
	            progress = p != -1 ? TimeFormatter.format(p) : "0:00";
	            setTotalTimeText(progress);
	            // The progress updater starts only while playing; when paused the position stays
	            // fixed until the next refresh.
	            if (playerService.isPlaying())
	                seekBar.postDelayed(progressUpdater, 1000);
	        } else {
	        	seekBar.setProgress(0);
	        }
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
		        @Override
		        public void onProgressChanged(SeekBar seekBar,
		                int progress, boolean fromUser)
		        {
		        	// Only user drags seek the player; the progress updater's setProgress calls
		        	// report fromUser false, so they do not loop back into seekTo.
		        	if (fromUser && playerService != null) {
		        		// The seek goes to the player only while it still holds this playlist, but
		        		// the label always follows the thumb.
		        		if (isPlayingThisPlaylist())
		        			playerService.seekTo(progress);
				        setCurrentTimeText(TimeFormatter.format(progress));
		        	}
		        }

		        @Override
		        public void onStartTrackingTouch(SeekBar seekBar) { }

		        @Override
		        public void onStopTrackingTouch(SeekBar seekBar) { }
		    });
			updatePlayButtons(playerService.isPlaying());
		} else {
			// Idle state: disabled bar, zero times, play button, no-track title and no blinking.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();        // stop progress animation
			// Row views are redrawn so no row keeps a playing look.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

    // saves the playlist to internal app storage
    private void savePlaylist() {
        // Sends the SAVE action with the playlist file name; the PLAYLIST_SAVED broadcast that
        // follows changes nothing here.
        Intent intent = new Intent("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.action.SAVE",
        		null, this, Audio497428_PlaylistManager.class);
        intent.putExtra("com.belvalia.ringtonesofnaruto.PlaylistManager.extra.FILENAME",
                "Audio497428_playlist.json");
        // The manager takes the playlist to save from its static last playlist, set before the
        // service is started.
        Audio497428_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    // stops the blinking of the current time text
    void stopBlink() {
        // The label is forced visible because the blinker may have stopped in its invisible phase.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Pushes the title into an open track info dialog; onPrepareDialog fills the other rows.
    void updateTrackInfoViews() {
        setTrackInfoTitle(trackInfoView, infoTitle);
    }

    // Hides the detail rows and scrolls back to the top; onPrepareDialog shows the rows that have text.
    void hideTrackInfoViews() {
        trackInfoScrollY = 0;
        hideTrackInfoRows(trackInfoView);
    }

    // checks if the cached file with the given name exists
    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not connected or the name is null or empty; otherwise it
        // checks that the file exists at the service's cache path.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getCachePath(fileName)).exists();
    }

    // hands a newly loaded playlist to the player, keeping the player's current track
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Changes nothing unless both the service and the new playlist exist.
        if (playerService != null && newPlaylist != null) {
            Playlist playerPlaylist = playerService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.sync();
                // Callers assign the new playlist to `playlist` before this call, so this test
                // compares the player's list with that same new list; when they match, the index
                // search is skipped and only the state is copied.
                if (!playerPlaylist.matches(playlist)) {
                    // The player holds a different playlist, so it keeps its own list and state
                    // untouched.
                    if (!playerPlaylist.isSame(newPlaylist)) return;
                    // The player's current index is kept when its item is the item the player
                    // reports as current; otherwise the new list is searched for that item.
                    int index = playerPlaylist.getCurrentIndex();
                    // Example: index -1 and a current item whose URI is at position 6 of the new
                    // list gives index 6, found by indexOf or, failing that, by indexOfUri.
                    if (index == -1 ||
                        !AudioItem.areSame(playerPlaylist.getItem(index), playerService.getCurrentItem()))
                    {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list, -1 included, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the player's state so the adapter shows playing or paused
                // correctly.
                newPlaylist.playerState = playerService.getState();
            }
            // The player always receives the new object and restarts from offset 0.
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    // PUBLIC METHODS

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) return;
    	playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The menu group encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the row index; onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(index)) {
        	AudioItem item = playlist.getItem(index);
        	if (item != null) {
        		menu.setHeaderTitle(item.title);
        		// Track info is offered only when the row has an item; otherwise the header falls
        		// back to the generic title.
        		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        	} else
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone option also needs phone service, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            // Each option appears only while its enabled flag is set.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // OVERRIDDEN METHODS

    @Override
	protected String getActivityTitleForAnalytics() {
        // The activity title string resource.
        return getString(R.string.Audio497428_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
	public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() { return false; }

    @Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return (parentChecker.isReachable(this, "material"));
	}

    @Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            // Code 50 matches the write-settings request; if the grant now holds, the stored
            // action resumes, and may still ask for storage permission.
            if (canWriteSettings()) {
                // Both fields must still be set, since a dialog cancel in between clears them.
                if (this.requestCode != -1 &&
                    this.pendingTrack != -1)
                {
                    setTrackWithPermission(this.requestCode, this.pendingTrack);
                }
            } else {
                // Settings permission still missing, so the pending action is dropped.
                this.requestCode = -1;
                this.pendingTrack = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) return;
		// Dispatches on the view id; play, pause and stop need a connected service and do nothing
		// before it connects.
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the player and starts its current index, or index 0
			// without a playlist, with player type 0.
			if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                Intent intent = new Intent(playerService.getPlayAction(),
                        null, this, playerService.getClass());
                int trackIndex = 0;
                if (playlist != null) trackIndex = playlist.getCurrentIndex();
                intent.putExtra("com.belvalia.ringtonesofnaruto.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.belvalia.ringtonesofnaruto.extra.PLAYER_TYPE", 0);
                startService(intent); // load the track
                getEventName();
                getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
            // start the pause action of the player service
			if (playerService != null)
                startService(new Intent(playerService.getPauseAction(),
                        null, this, playerService.getClass()));
		} else if (id == R.id.stop) {
			// Stop is sent as the service's stop action.
			if (playerService != null)
                startService(new Intent(playerService.getStopAction(),
                        null, this, playerService.getClass()));
		} else if (id == R.id.prev) {
			// When the player holds this playlist, skipping goes through the service; otherwise
			// only the local current index moves and the list redraws, without starting playback.
			if (isPlayingThisPlaylist())
				startService(new Intent(playerService.getPrevAction(),
                        null, this, playerService.getClass()));
			else {
				// No playlist: a toast instead of a skip.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Same split as previous: the service skips when it plays this playlist, the local
			// index moves otherwise.
			if (isPlayingThisPlaylist())
				startService(new Intent(playerService.getNextAction(),
                        null, this, playerService.getClass()));
			else {
				if (playlist != null) {
					// MANUAL marks the skip as user-initiated when the playlist picks the next
					// index.
					playlist.next(Playlist.TriggerType.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on the stored preference, not on the
            // playlist's field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
		} else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, each step with its own toast.
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                	getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
    				getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                	getString(R.string.repeat_is_off));
                break;
            }
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu.
        int index = item.getItemId();
        // -1 is never a row index and goes straight to the base class.
        if (index == -1) return super.onContextItemSelected(item);
        // Groups 1 to 3 check the write-settings permission first and go through the system
        // settings screen when it is missing; a disabled option breaks out of the switch and still
        // reaches the final return true.
        switch (item.getGroupId()) {
        case 1:	// set as ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings())
                    setTrackWithPermission(1, index);
                else
                    requestWriteSettingsAndSet(1, index);
                return true;
            }
            break;
        case 2:	// set as notification sound
            if (notificationEnabled) {
                if (canWriteSettings())
                    setTrackWithPermission(2, index);
                else
                    requestWriteSettingsAndSet(2, index);
                return true;
            }
            break;
        case 3:	// set as alarm sound
            if (alarmEnabled) {
                if (canWriteSettings())
                    setTrackWithPermission(3, index);
                else
                    requestWriteSettingsAndSet(3, index);
                return true;
            }
            break;
        // Share builds text with describeItem and offers it through ACTION_SEND as plain text; a
        // missing playlist or item shows a toast and nothing is sent.
        case 4: {	// share audio item
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String info = describeItem(audioItem);
                        // A fallback text built from the accent color resource replaces an empty
                        // description.
                        if (info.length() == 0)
                            info = getString(R.string.listening_to,
                                    TextResources.getText(this, accentColor));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        }
        // Downloads the item into the cache and plays it once queued; only cacheable items that
        // are not live streams qualify, and every other case breaks out of the switch.
        case 11: {	// download audio item to cache and play it
            if (playlist == null) break;
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem == null) break;
            if (!audioItem.isCacheable()) break;
            if (audioItem.type.isStream()) break;
            // The play intent and the playlist-load intent each get their own request code from
            // RequestCodes.next(). With flags 0, PendingIntent.getService returns the existing
            // PendingIntent when the request code and intent match, so sharing a code could reuse
            // an older one.
            int playRequestCode = RequestCodes.next();
            // The PLAY intent carries the row index, player type 0, the playlist id, the manager's
            // action prefix and, when present, the title, so the service can find the track after
            // the download.
            String title = audioItem.title;
            Intent playIntent = new Intent("com.belvalia.ringtonesofnaruto.audio.action.PLAY",
                    null, this, AudioService.class);
            playIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.PLAYER_TYPE", 0);
            if (playlist != null)
                playIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.PLAYLIST_ID",
                        playlist.id);
            playIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio497428_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
                playIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.TITLE", title);
            // add intent to reload playlist to pending intent
            Intent loadIntent = Audio497428_PlaylistManager.createLoadIntent(this,
                    "Audio497428_playlist.json");
            // The load intent gets its own PendingIntent, so the player can reload the saved
            // playlist when it starts from this request.
            playIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(),
                            loadIntent, 0));
            // start download and open cache item in player
            PendingIntent onEnqueued = PendingIntent.getService(this, playRequestCode, playIntent, 0);
            // A null PendingIntent means nothing can be started, and a toast reports it.
            if (onEnqueued != null) {
                // A connected cache service gets the PendingIntent directly; otherwise a DOWNLOAD
                // intent with AUTOPLAY true carries it to AudioCacheService.
                if (cacheService != null) {
                    cacheService.startDownload(audioItem.uri, false, true, onEnqueued);
                } else {
                    Intent cacheIntent =
                            new Intent("com.belvalia.ringtonesofnaruto.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.AUTOPLAY_INTENT",
                            onEnqueued);
                    startService(cacheIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
            } else {
                // The case still returns true after this toast, so the selection counts as
                // handled.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Same eligibility checks as group 11, but the download is queued without autoplay.
        case 12: {	// download audio item to cache
            if (playlist == null) break;
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem == null) break;
            if (!audioItem.isCacheable()) break;
            if (audioItem.type.isStream()) break;
            // Direct call when connected, otherwise a DOWNLOAD intent with AUTOPLAY false.
            if (cacheService != null) {
                cacheService.download(audioItem.uri);
            } else {
                Intent cacheIntent =
                        new Intent("com.belvalia.ringtonesofnaruto.AudioCache.action.DOWNLOAD",
                        	null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.AUTOPLAY", false);
                startService(cacheIntent);
            }
            return true;
        }
        case 13: {	// cancel download of audio item
            // Cancel needs the connected cache service; there is no intent path for it.
            if (playlist == null || cacheService == null) break;
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem == null) break;
            cacheService.cancelDownload(audioItem.uri);
            return true;
        }
        // Groups 14 and 15 both play the row like a tap on it.
        case 14:	// play audio item
        case 15:	// play audio item
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        case 16:	// pause/resume current item
            // Pause applies only to the row that is current in the player's playlist when that
            // playlist is this one.
            if (playerService != null && playlist != null &&
                playlist.isSame(playerService.getPlaylist()) &&
                playlist.isCurrent(index))
            {
                playerService.startPosition = 0;
                playerService.setAltTitleColor(false);
                Intent pauseIntent =
                        new Intent(playerService.getPauseAction(),
                        null, this, playerService.getClass());
                startService(pauseIntent);
                return true;
            }
            break;
        case 17:	// stop current item
            // Stop uses the same current-row condition as pause.
            if (playerService != null && playlist != null &&
                playlist.isSame(playerService.getPlaylist()) &&
                playlist.isCurrent(index))
            {
                playerService.startPosition = 0;
                playerService.setAltTitleColor(false);
                Intent stopIntent =
                        new Intent(playerService.getStopAction(),
                        null, this, playerService.getClass());
                startService(stopIntent);
                return true;
            }
            break;
        case 18:	// rewind item and reset its saved position
        {
            // Rewind resets the saved cache position of the row, and for the row the player is on
            // also seeks to 0.
            if (playerService != null && playlist != null) {
                boolean doNotify = false;
                // Current row of this playlist in the player: the live track is rewound and its
                // cache progress reset when the cache service is connected.
                if (playlist.isSame(playerService.getPlaylist()) &&
                    playlist.isCurrent(index))
                {
                    playerService.startPosition = 0;
                    playerService.setAltTitleColor(false);
                    playerService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setProgress(playlist.getUri(index), 0);
                    doNotify = true;
                } else {
                    // Any other row only has its saved position reset, and only with a connected
                    // cache service.
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        doNotify = true;
                    }
                }
                // true is returned here only when the adapter was notified; otherwise the code
                // breaks out and still reaches the final return true.
                if (doNotify) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        }
        // Deletes the cached file either through the connected service or with a DELETE intent.
        case 19: {	// delete audio item from cache
            if (playlist == null) break;
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem == null) break;
            if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
            } else {
                Intent cacheIntent =
                        new Intent("com.belvalia.ringtonesofnaruto.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
            }
            return true;
        }
        // Track info only records the item and opens the loading dialog; onPrepareDialog for that
        // dialog starts the actual lookup.
        case 6: {	// get track info
            if (playlist == null) break;
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem == null) break;
            audioItem.type.isStream();
            trackPending = audioItem;
            showDialog(DIALOG_LOADING_TRACK_INFO);
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }
        // Cases that break out of the switch end up here, so they report the selection as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the control bar must be inflated before the buttons are looked up,
        // and the list view set up before refreshAdapter needs it.
        super.onCreate(savedInstanceState);

		// Used by onStart and onStop to register and unregister the three receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // initialize toolbar
        setToolbarTitle(R.string.Audio497428_activity_title);
        // The control bar layout is inflated into the stub only when the stub exists.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls); // load music controls layout
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View infl = stub.inflate();
            // If inflation returns nothing, the stub is hidden.
            if (infl == null)
                stub.setVisibility(View.GONE);
        }
        // get play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each control button routes its clicks to onClick.
        if (playButton != null)
            playButton.setOnClickListener(this);
        // get pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // get skip-backward button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        // get skip-forward button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        // get shuffle indicator
        ImageButton shuffleButton = (ImageButton) findViewById(R
                .id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        // get repeat indicator
        ImageButton repeatButton = (ImageButton) findViewById(R
                .id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // initialize list view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents
        // change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Replaced only while still at the -1 sentinel.
        if (accentColor == -1)
            accentColor = TextResources.getDefault(this);
        
        boolean resumingTrackInfo = false;
        // Restores the track info dialog, the pending lookup, the title text, the refresh flags
        // and expandability saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            // restore saved instance
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
            trackPending = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            // A saved trackPending means a lookup was running at save time; loadPlaylist is then
            // called with max age 0.
            resumingTrackInfo = (trackPending != null);
            infoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

		    statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			// The saved title is shown at once; refreshPlayerUi may replace it after the player
			// connects.
			if (statusText != null)
				setTrackTitle(statusText);
		    
            // Restores a spinner request that onCreateOptionsMenu will apply.
            refreshSpinning = savedInstanceState
                    .getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState
                    .getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState
                    .getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        
        // check for extras
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track stays off for every launch path.
        autoPlayFirst = false;
        // loading saved playlist or create new one?
        if (!Audio497428_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio497428_track_types,
                    R.array.Audio497428_track_files);
            // Expandable playlists are loaded from the saved file, or rebuilt through
            // PLAYLIST_NOT_LOADED; other playlists are built from the resource arrays here and
            // shown at once.
            if (playlistExpandable) {
                // show the refresh action
                refreshNeeded = true;
                // load playlist from internal storage
                loadPlaylist(showingTrackInfo || resumingTrackInfo ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                // use internal lists
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio497428/playlist_872804_731979_497428";
                Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Audio497428_track_files,
                        R.array.Audio497428_track_titles,
                        R.array.Audio497428_track_descriptions,
                        R.array.Audio497428_track_types);
                // Built playlists use automatic load mode and the stored shuffle and repeat modes;
                // the id is the class name, as in expandPlaylist.
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.id = getClass().getName();
                // Assigned before refreshAdapter, which reads the field.
                playlist = resources.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading for this playlist; flags are recomputed only on a
            // fresh start, since recreation restored them from the bundle.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio497428_track_types, R.array.Audio497428_track_files);
            // An expansion already under way gets its spinner back.
            if (Audio497428_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Content ads go into the layout with id contentAdLayout.
        AdManager.loadContentAds(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stored for later; getDefaultDisplay can return null, which leaves -1.
        if (display != null) rotation = display.getRotation();
        // -1 takes the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog builds each once per activity, and onPrepareDialog
        // refreshes it before every show.
        switch (id) {
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach it.
        case DIALOG_TRACK_INFO:
            // load track info dialog
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            // build the dialog box
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both mark the dialog as closed so it is not restored
                            // after recreation.
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                    .create();
        // An indeterminate progress dialog shown while track info loads.
        case DIALOG_LOADING_TRACK_INFO: {
            ProgressDialog dialog = new ProgressDialog(Audio497428.this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		@Override
        		public void onCancel(DialogInterface dialog) {
        			// Cancel stops the running task and clears trackPending so onSaveInstanceState
        			// does not save a finished lookup; with no task set, cancelling does nothing
        			// more.
        			if (pendingTask != null) {
        				pendingTask.cancel(true);
        				pendingTask = null;
        				trackPending = null;
        				// Removed rather than dismissed so the next request builds a new dialog.
        				removeDialog(DIALOG_LOADING_TRACK_INFO);
        			}
        		}});
            return dialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// init menu
		MenuInflater mi = this.getMenuInflater();
	    // The share item is pinned to the action bar with its icon, or removed when sharing is
	    // hidden.
	    mi.inflate(R.menu.audio_list_options_menu, menu);
	    // set icon for "share" menu item		    
	    if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
	    } else {
			menu.removeItem(R.id.share);
	    }
        // The refresh item exists only for expandable playlists; its reference is kept for the
        // spinner methods.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Applies a spinner request made before the menu existed.
            if (refreshSpinning) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		// Calls the base class's overload that also takes the inflater and a false flag.
		return super.onCreateOptionsMenu(mi, menu, false);
    }
    
	@Override
	public void onDelayedAdLoad() {
		// After the base class's delayed ad load, the content ads are loaded again.
		super.onDelayedAdLoad();
        AdManager.loadContentAds(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled so its result does not reach a destroyed activity.
        if (pendingTask != null) pendingTask.cancel(true);
        pendingTask = null;
        trackPending = null;
        // Dropping the service reference makes later callbacks treat the player as absent.
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Always answers with the no-current-track toast.
        if (id == R.id.goto_current_track) {
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before expansion replaces the playlist.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            // Share text comes from the player when a track is loaded (now-playing text unless it
            // is the placeholder, plus the web URI), otherwise from the playlist's current item
            // through describeItem, and finally from the fallback text.
            String info = "";
            if (playerService != null && playerService.isTrackLoaded()) {
                String trackTitle = playerService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    info = getString(R.string.listening_to, trackTitle);
                AudioItem audioItem = playerService.getCurrentItem();
                if (audioItem != null && audioItem.isWebUri()) {
                    if (info.length() > 0) info += " ";
                    info += audioItem.uri;
                }
            } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                info = describeItem(audioItem);
            }
            if (info.length() == 0)
                info = getString(R.string.listening_to, TextResources.getText(this, accentColor));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, info);
            startActivity(shareIntent);
            handled = true;
		} else if (id == R.id.shuffle_mode_on) {
            // The shuffle items leave handled false, so the base class also receives them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    null);
		} else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices are applied only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
		} else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                handled = true;
            }
		} else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                        null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (playerService != null)
                startService(new Intent(playerService.getStopAction(),
                        null, this, playerService.getClass()));
            // Stop is reported as handled even without a connected service.
            handled = true;
		}
        if (handled)
            return true;
        else
            return (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause records the list position and playback state.
        savePlaybackState();
        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For track info: the title falls back to track_has_no_title, and each of the artist,
		// album, year, infoShoutcast and description rows shows its heading, line and text only
		// when its text is non-empty.
		if (id == DIALOG_TRACK_INFO) {
	        if (showingTrackInfo && trackInfoView != null) {
	            // update track info dialog
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (t != null) {
	            	// An empty or null infoTitle shows the no-title string.
	            	t.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle :
	                	getString(R.string.track_has_no_title));
	            }
                View heading1 = trackInfoView.findViewById(R.id.artist_heading),
                        line1 = trackInfoView.findViewById(R.id.artist_line),
                        artistText = trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading1 != null) heading1.setVisibility(View.VISIBLE);
                    if (line1 != null) line1.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        ((TextView)artistText).setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading1 != null) heading1.setVisibility(View.GONE);
                    if (line1 != null) line1.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                // The album, year and infoShoutcast rows repeat the artist pattern with their own
                // view ids.
                heading1 = trackInfoView.findViewById(R.id.album_heading);
                line1 = trackInfoView.findViewById(R.id.album_line);
                View albumText = trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading1 != null) heading1.setVisibility(View.VISIBLE);
                    if (line1 != null) line1.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        ((TextView)albumText).setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading1 != null) heading1.setVisibility(View.GONE);
                    if (line1 != null) line1.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                heading1 = trackInfoView.findViewById(R.id.year_heading);
                line1 = trackInfoView.findViewById(R.id.year_line);
                View yearText = trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading1 != null) heading1.setVisibility(View.VISIBLE);
                    if (line1 != null) line1.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        ((TextView)yearText).setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading1 != null) heading1.setVisibility(View.GONE);
                    if (line1 != null) line1.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                heading1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                line1 = trackInfoView.findViewById(R.id.shoutcast_line);
                View shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading1 != null) heading1.setVisibility(View.VISIBLE);
                    if (line1 != null) line1.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        ((TextView)shoutcastText).setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading1 != null) heading1.setVisibility(View.GONE);
                    if (line1 != null) line1.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
	            View heading = trackInfoView.findViewById(R.id.description_heading),
                        line = trackInfoView.findViewById(R.id.description_line),
                        desc = trackInfoView.findViewById(R.id.description_text);
                // The description row also restores the saved scroll position.
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (desc != null) {
                        ((TextView)desc).setText(infoDescription);
                        desc.setVisibility(View.VISIBLE);
                        // restore the scroll position of the dialog
                        final ScrollView scroll = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // Posted so scrolling happens after the pending layout pass, when the
                        // dialog's content height is known.
                        if (scroll != null) scroll.post(new Runnable() {
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }});
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (desc != null) desc.setVisibility(View.GONE);
                }
	        }
		} else
        if (id == DIALOG_LOADING_TRACK_INFO) {
			// The loading dialog itself starts the lookup for trackPending; with nothing pending
			// it is removed.
			if (trackPending != null) {
                final AudioItem item = trackPending;
                // Streams go to the network fetcher, unless their URI is the one that last
                // returned a path result.
                if (item.type.isStream()) {
		        	if (isDifferentHtml(item.uri)) {
			        	trackPending = item;
			        	FileFetcher.FileListener listener = new FileFetcher.FileListener() {
			                @Override
			                public void onDataReady(PlaylistResult result) {
                                // A status page clears lastBadHtml, so the next lookup of any URL
                                // goes to the network.
                                if (result != null && result != PlaylistResult.empty()) lastBadHtml = null;
			                    // Called from the fetcher's callback; showTrackInfo posts to the
			                    // main thread itself.
			                    showTrackInfo(item, result);
			                }
			                // Records the path reported by the fetcher so a repeat request for the
			                // same URI skips the network.
			                public void onPathResult(String path, int code) { lastBadHtml = path; }};
                        FileCallbacks task = new FileCallbacks(listener);
		                pendingTask = task;
		                // The task's listener delivers the result; pendingTask lets a cancel stop
		                // it.
		                task.execute(new String[]{item.uri});		// start task and wait for track info
		        	} else {
		                // The same URI failed last time, so basic info is shown without a lookup.
		                showTrackInfo(item, PlaylistResult.empty());
		        	}
                } else {
                    trackPending = item;
		        	// Non-stream items use metadata tasks whose listener always shows basic info
		        	// (null result); a non-null TrackInfo only clears lastBadHtml.
		        	TrackInfoListener listener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo result) {
						if (result != null) lastBadHtml = null;
	                    showTrackInfo(item, null);
					}};
					// Bundled assets are opened through the asset manager; other URIs are read by
					// StreamMetadataTask.
					if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
					    pendingTask = task;
				        try {
                            // The playlist folder is prefixed when set. Example: folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3".
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                fileName = folder + "/" + fileName;
						    // openFd throws IOException when the asset cannot be opened, and the
						    // catch below handles it.
						    task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
					    } catch (IOException e) {
						    e.printStackTrace();
						    pendingTask = null;
						    trackPending = null;
				            // On failure the pending state is cleared and basic info is shown,
				            // posted so it runs after onPrepareDialog returns.
				            if (handler != null) handler.post(new Runnable() {
							    @Override
							    public void run() {
							        showTrackInfo(item, null);
							    }});
					    }
					} else {
						StreamMetadataTask task = new StreamMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});		// start task and wait for track info
					}
                }
	        } else {
                // No pending item, for example after a cancel: the dialog is removed in a posted
                // runnable, after onPrepareDialog returns.
                if (handler != null) handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_LOADING_TRACK_INFO);
                    }});
	        }
		}
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // get shuffle menu
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle submenu entry that matches the stored mode.
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        // get repeat menu
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each repeat mode maps to its radio item; unknown modes check OFF.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // Codes 1 to 3 come from setTrackWithPermission; a grant runs the stored action on
        // pendingTrack, a denial does nothing. Other codes go to the base class.
        switch (requestCode) {
        case 1:
            // An empty results array, which happens when the request is interrupted, counts as a
            // denial.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending action is cleared after every result; the parameter shadows the field, hence
        // `this.`.
        this.requestCode = -1;
        pendingTrack = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();
        // Only expandable playlists are refreshed on restart.
        if (playlistExpandable) {
        	// Ad state is reset before the playlist is refreshed.
        	AdManager.reset();
        	PlaylistStatus status = Audio497428_PlaylistManager.getStatus(this);
        	// An EXPANDED status expands again and SAVED reloads with a one-day maximum age; any
        	// other status leaves the playlist alone.
        	if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
        	else if (status == PlaylistStatus.SAVED) {
    		    loadPlaylist(24 * 60 * 60 * 1000L);
        	}
        }
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    protected void onResume() {
		super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a lookup is pending, so onCreate can tell a running lookup from none.
		if (trackPending != null)
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, trackPending);
		outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, infoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, infoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // connect to audio player service
        if (!serviceBound && !serviceStarted) {
            // Bind with the START action and player type 0, only when no bind is active or
            // pending.
            serviceStarted = true;
            Intent intent = new Intent("com.belvalia.ringtonesofnaruto.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.belvalia.ringtonesofnaruto.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);        
        }

        // set up broadcast receivers
        if (playerReceiver == null) {
            // Player state, now-playing text, position, track and error broadcasts go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.belvalia.ringtonesofnaruto.broadcast.STATE_CHANGED");
            filter.addAction("com.belvalia.ringtonesofnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belvalia.ringtonesofnaruto.broadcast.POSITION_CHANGED");
            filter.addAction("com.belvalia.ringtonesofnaruto.broadcast.TRACK_CHANGED");
            filter.addAction("com.belvalia.ringtonesofnaruto.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            // The local broadcast manager only delivers broadcasts sent inside this app's process.
            broadcastManager.registerReceiver(
                    playerReceiver, filter);
        }
        // ringtone receiver
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.belvalia.ringtonesofnaruto.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belvalia.ringtonesofnaruto.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(
                    ringtoneReceiver, filter);
        }
        // playlist manager receiver
        if (playlistReceiver == null) {
            // Playlist manager results for this activity's playlist: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Runs before the player connects, so it shows the idle state unless playerService remains
        // from an earlier start.
        refreshPlayerUi();      // update player UI elements
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio497428_PlaylistManager.isSaving(this))
        	savePlaylist();
        // A running cache sync is cancelled so it stops touching the activity.
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again. A bind still pending or
        // disconnected is unbound too.
        if (serviceBound || serviceStarted) {
            // unbindService is called while a bind is still pending or after a disconnect, as well
            // as after a connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Also clears any deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int darker) {
        // -1 means no swatch color; the control bar is painted only with a real color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout llay = (LinearLayout) findViewById(R.id.music_controls);
            if (llay != null) llay.setBackgroundColor(toolbarColor);
        }
        // darker becomes colorNormal; -1 makes applyThemeColors fall back to the toolbar theme.
        this.applyThemeColors(darker);
	}
	
    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		// Supplies the audio_main layout to the base activity's content-view hook.
		setContentView(R.layout.audio_main);
	}

 	// updates activity when player service broadcasts a change of state
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Broadcasts are ignored unless the player holds this playlist, so playback from
        	// another playlist does not move these controls.
        	String action = intent.getAction();
        	// exit if not playing this playlist
        	if (!isPlayingThisPlaylist()) return;
        	// The state extra is parsed with valueOf, so a missing extra throws
        	// NullPointerException and an unknown name throws IllegalArgumentException.
        	if ("com.belvalia.ringtonesofnaruto.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.belvalia.ringtonesofnaruto.extra.STATE");
                intent.getIntExtra(
                        "com.belvalia.ringtonesofnaruto.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName)) {
                // Preparing already shows the pause button and resets progress and the time label
                // to zero.
                case Preparing:
                    if (playerService != null)
                        setTrackTitle(playerService.getNowPlayingText());
                    updatePlayButtons(true);
                    stopBlink();
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // Playing runs refreshPlayerUi, which also restarts the progress updater.
                case Playing: {
                    refreshPlayerUi();
                    updatePlayButtons(true);
                    stopBlink();
                    break;
                }
                // Paused switches to the play button and starts blinking the time.
                case Paused:
                    updatePlayButtons(false);
                    if (progressBlinker != null)
                        progressBlinker.start();
                    break;
                // Stopped resets progress and blinking; a real title is blanked, while the
                // no-track text is kept.
                case Stopped: {
                    if (seekBar == null) seekBar = (SeekBar) 
                    	findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayButtons(false);
                    stopBlink();
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                }
                default:
                    break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
        	}
        	else if ("com.belvalia.ringtonesofnaruto.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and label only while the seek bar is attached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.belvalia.ringtonesofnaruto.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
        	}
        	else if ("com.belvalia.ringtonesofnaruto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track string; when the player is stopped and a real
                // title is showing, the title is blanked instead.
                String text = intent.getStringExtra(
                        "com.belvalia.ringtonesofnaruto.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (playerService != null &&
                        playerService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))
                    ) text = "";
                setTrackTitle(text);
        	}
        	else if ("com.belvalia.ringtonesofnaruto.broadcast.ERROR".equals(action)) {
                // Error messages take the title's place; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.belvalia.ringtonesofnaruto.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
        	}
        }
        
    }
    
    // handles callback from the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belvalia.ringtonesofnaruto.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belvalia.ringtonesofnaruto.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // handles callback from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // handles callback from the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Playlist manager results: loaded and expanded playlists replace `playlist`, a failed
            // load starts an expansion, and errors may stop the spinner.
            String action = intent.getAction();
            if ("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.broadcast.PLAYLIST_LOADED".
                equals(action))
            {
                // Computed before `playlist` is replaced: true when the service exists and holds
                // either no playlist or one the same as the old displayed one.
                boolean playIt = true;
                if (playerService == null ||
                    (playerService.getPlaylist() != null &&
                     !playerService.getPlaylist().isSame(playlist)))
                    playIt = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through the static last playlist; null leaves
                // the current playlist in place.
                Playlist lastPlaylist = Audio497428_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    // The stored preference modes override those read from the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // make sure player is playing the same playlist
                    syncPlayerPlaylist(playlist);
                    // The player is synced before refreshAdapter so the autoplay checks there see
                    // the new list.
                    refreshAdapter();		// update UI
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved right away.
                    savePlaylist();
                    // When the player was on this playlist (or had none), it takes the new object
                    // directly.
                    if (playIt) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A paused player on this playlist gets the blinking time back.
                    if (playerService != null && isPlayingThisPlaylist() &&
                        playerService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            } else
            if ("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                equals(action))
            {
            	// A failed load falls back to rebuilding the playlist by expansion.
            	expandPlaylist();
            } else
            if ("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for a load, except there is no save here (expansion was asked
                // to save) and no player UI refresh.
                boolean playIt = true;
                if (playerService == null ||
                    (playerService.getPlaylist() != null &&
                     !playerService.getPlaylist().isSame(playlist)))
                    playIt = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist lastPlaylist = Audio497428_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // make sure player is playing the same playlist
                    syncPlayerPlaylist(playlist);
                    refreshAdapter();		// update UI
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playIt) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else
            if ("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else
            if ("com.belvalia.ringtonesofnaruto.Audio497428.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is parsed with valueOf; an unknown name throws
                // IllegalArgumentException.
                String errorMessage = intent.getStringExtra(
                        "com.belvalia.ringtonesofnaruto.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                	switch (PlaylistStatus.valueOf(errorMessage)) {
                		case ERROR_LOADING:
                		case ERROR_SAVING:
                		    break;
                		// Only an expansion error stops the spinner; load and save errors change
                		// nothing.
                		case ERROR_EXPANDING:
                		    stopRefreshAnimation();
                		    break;
                		default:
                		    break;
                	}
                }
            }
        }
    }

    // constants
    private final static String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing a value makes state saved
     * under the old key unreadable.
     */
    private final static String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private final static String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog;
     * the two values must differ.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_LOADING_TRACK_INFO = 3;

    // INNER CLASSES

    // checks the cache state of each playlist item against the cache service
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute(), since doInBackground dereferences it at once.
         */
        Audio497428 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread and reads and writes the activity's playlist, player and
            // cache service fields from there.
            Playlist current = owner.playlist;
            boolean needAdapterUpdate = false;
            // Without a playlist or a connected cache service nothing is checked and false is
            // returned.
            if (current != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player, file checks are combined with play-state updates; without one,
                // only the file checks run.
                if (owner.playerService != null) {
                    // get player data
                    boolean isCurrent = owner.playlist.isSame(owner.playerService.getPlaylist());
                    // Rows are compared with the player's current item only when the player holds
                    // this playlist; otherwise with AudioItem.empty().
                    AudioItem currentItem = isCurrent ? owner.playerService.getCurrentItem() : AudioItem.empty();
                    // loop through playlist items and compare caches
                    int playlistSize = owner.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item0 = owner.playlist.getItem(i);
                        if (item0 == null) continue;
                        String uri1 = item0.uri;
                        boolean isCurrentItem = item0.isSameAs(currentItem);
                        // Only items the cache service tracks are reconciled.
                        if (owner.cacheService.isTracked(uri1)) {
                            CacheItem item = owner.cacheService.getCacheItem(uri1);
                            // A kept entry loses its flag when caching is disabled or its file is
                            // gone.
                            if (item.keep) {
                                if (!(cacheEnabled && owner.isCachedFileAvailable(item.fileName))) {
                                    owner.cacheService.setItemFlag(uri1, false);
                                    needAdapterUpdate = true;
                                }
                            } else if (item.state == CacheItem.State.DOWNLOADED) {
                                // A downloaded entry gains the keep flag if its file exists and
                                // caching is on; otherwise it drops back to NONE.
                                if (cacheEnabled && owner.isCachedFileAvailable(item.fileName))
                                    owner.cacheService.setItemFlag(uri1, true);
                                else
                                    owner.cacheService.setState(uri1, CacheItem.State.NONE);
                                needAdapterUpdate = true;
                            }
                            // The state is taken from the CacheItem fetched before the updates
                            // above.
                            CacheItem.State state = item.state;
                            // With auto-download on, queued entries for cacheable non-stream items
                            // start downloading.
                            if (autoDownload && state == CacheItem.State.QUEUED) {
                                if (item0.isCacheable() && !item0.type.isStream()) {
                                    // download to cache service
                                    owner.cacheService.download(item0.uri);
                                }
                            } else if ((state == CacheItem.State.PLAYING ||
                                    state == CacheItem.State.STREAMING) &&
                                    (!isCurrent || !isCurrentItem))
                            {
                                // An entry still marked playing or streaming that the player is no
                                // longer on is marked STOPPED.
                                owner.cacheService.setState(uri1,
                                        CacheItem.State.STOPPED);
                                needAdapterUpdate = true;
                            }
                        }
                        // is this the current item?
                        if (isCurrent && isCurrentItem) {
                            // update cache entry
                            if (owner.playerService.isPlaying()) {
                                // The current row mirrors the player: STREAMING or PLAYING while
                                // it plays, PAUSED when paused.
                                if (owner.playerService.isStreaming())
                                    owner.cacheService.setState(uri1, CacheItem.State.STREAMING);
                                else
                                    owner.cacheService.setState(uri1, CacheItem.State.PLAYING);
                            } else {
                                // A current row that is neither playing nor paused is skipped
                                // without marking an update.
                                if (!owner.playerService.isPaused()) continue;
                                owner.cacheService.setState(uri1, CacheItem.State.PAUSED);
                            }
                            // Any state written for the current row asks for a list redraw.
                            needAdapterUpdate = true;
                        }
                    }
                } else {
                    // Without a player only the keep-flag and downloaded-file checks run.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item0 = owner.playlist.getItem(i);
                        if (item0 == null) continue;
                        String uri1 = item0.uri;
                        if (owner.cacheService.isTracked(uri1)) {
                            CacheItem item = owner.cacheService.getCacheItem(uri1);
                            // Entries whose files are still present are skipped; otherwise the
                            // keep flag is cleared.
                            if (item.keep) {
                                if (cacheEnabled && owner.isCachedFileAvailable(item.fileName))
                                    continue;
                                owner.cacheService.setItemFlag(uri1, false);
                            } else {
                                // Only downloaded entries are checked when the keep flag is not
                                // set.
                                if (item.state != CacheItem.State.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && owner.isCachedFileAvailable(item.fileName))
                                    owner.cacheService.setItemFlag(uri1, true);
                                else
                                    owner.cacheService.setState(uri1, CacheItem.State.NONE);
                            }
                            needAdapterUpdate = true;
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask works with Object results.
            return new Boolean(needAdapterUpdate);
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task leaves the list untouched.
            if (isCancelled()) return;

            boolean needAdapterUpdate = ((Boolean)result).booleanValue();

            // make sure one of the items changed
            if (needAdapterUpdate) {
                // tell the adapter to update its views
                if (owner.playlistView != null) {
                    // The adapter redraws only when at least one cache entry changed.
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
