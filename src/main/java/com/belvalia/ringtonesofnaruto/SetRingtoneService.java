/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, folder and type; copySound produces a file in shared storage; addToMediaStore registers it
 * and returns its content URI; and RingtoneManager makes that URI the default. Any IOException or
 * RuntimeException along the chain ends in a single error broadcast instead of the success
 * broadcast.
 */
package com.belvalia.ringtonesofnaruto;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies the item's asset
 * (folder/uri), or downloads its file at a URL, to the shared Ringtones, Notifications or Alarms
 * folder, enters the copy in the media store and sets it as the default of that type. Tells the
 * result by a local broadcast, RINGTONE_SET or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    /**
     * Prefix of the actions and of all extras except the error message.
     */
    private static final String PREFIX = "com.belvalia.ringtonesofnaruto.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.belvalia.ringtonesofnaruto.extra.ERROR_MESSAGE";

    /** A download here reports no progress and is never cancelled. */
    private static final Downloader.ProgressListener NO_PROGRESS = new Downloader.ProgressListener() {
        @Override
        public int getChunkSize() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean onProgress(long bytesDownloaded) {
            return false;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
        }
    };

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to a ringtone; any value other than the three types fails in directoryOf and is
        // reported as an error broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The steps run innermost first: copy, then the media store entry, then the default,
            // and a failure skips the later steps. A missing item fails with a
            // NullPointerException, which is caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(item, type, copySound(item, folder, type)));
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot set the sound", e);
            // The message names the item's title, or "" when the intent had no item.
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.unable_to_set_sound, item != null ? item.title : ""));
        }
        // The screens' receivers filter on CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast only reaches receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Copies the asset folder/uri into the shared folder of the type, under the asset's own file name;
     * any other item is downloaded from its URL, under the URL's file name.
     */
    private File copySound(AudioItem item, String folder, int type) throws IOException {
        // The public folder on shared storage; an existing directory is reused, otherwise it is
        // created along with any parents.
        File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        if (!item.isAsset()) {
            // Named after the URL's last path segment, without any query: a path ending in
            // /a/b.mp3 gives b.mp3.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            return Downloader.download(item.uri, file, null, null, NO_PROGRESS);
        }
        // Only the asset's file name is kept: sounds/x.mp3 becomes x.mp3 in the shared folder.
        File file = new File(dir, new File(item.uri).getName());
        // E.g. folder f and uri x.mp3 read the asset f/x.mp3; a null or empty folder reads x.mp3.
        String asset = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
        InputStream in = getAssets().open(asset);
        try {
            // FileOutputStream truncates an existing file of the same name, so setting a sound
            // again overwrites the old copy.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close both streams even when the copy fails.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Enters the file in the media store as a sound of the type (replacing an older entry of it); its content URI. */
    private Uri addToMediaStore(AudioItem item, int type, File file) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        // The extension after the last dot is lowercased: Tone.MP3 gives mp3, and a name without a
        // dot uses the whole name.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        // An unknown extension falls back to audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, the one matching the type being set.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The copy is in shared (external) storage; the app targets API 28, so the media store takes _data.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deleting any row for the same path first keeps repeated settings from piling up
        // duplicate entries for one file.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(table, values);
        // A null from insert means no row was made, so there is no URI to set as the default.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
