/*
 * A background service that downloads one URL at a time to a file and reports each stage as a
 * local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. onHandleIntent runs
 * queued requests in order on the IntentService worker thread, reads the extras, calls
 * downloadFile and then reports the outcome. Cancel intents are handled in onStartCommand on the
 * main thread, so they take effect while a download is still running. A cancel sets the volatile
 * cancelled flag and the current ProgressReporter's flag. The reporter passes its flag back to
 * Downloader on each progress callback. Every broadcast copies the extras of the request that
 * started it, so receivers can tell which download it is about.
 */
package com.belvalia.ringtonesofnaruto;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	/**
	 * Url that is currently downloading.
	 */
	private volatile String url;
	
	/**
	 * Timestamp that was sent with the url.
	 * <br /><br />
	 * A cancel request that carries a timestamp older than this one is ignored.
	 */
	private volatile long timestamp;
	
	/**
	 * Set by a cancel request or onDestroy and read by the worker after downloadFile returns;
	 * cleared when the worker takes the next intent.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate; every send method uses it, so no broadcast can be sent before the service
	 * is created.
	 */
	LocalBroadcastManager broadcastManager;
	
	/**
	 * Replaced for each download on the worker thread, and read from the main thread by
	 * onStartCommand and onDestroy to flag a cancel on the running transfer.
	 */
	ProgressReporter listener;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	/**
	 * Returns the target file, or null when the arguments are null or an IOException was reported
	 * as ERROR. An existing file with overwrite false is returned without any download or
	 * DOWNLOADING broadcast.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader,
	                          Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originatingIntent)
	{
		if (fromUri == null || toPath == null)
			return null;
		
		File toFile = new File(toPath);
		// A directory target gets the file name guessed from the URL, so "dir" plus ".../tone.mp3"
		// becomes "dir/tone.mp3".
		if (toFile.isDirectory())
		{
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			
			toFile = new File(toFile, filename);
		}
		
		// check if file already exists
		if (!overwrite && toFile.exists())
			return toFile;
		
		WifiManager manager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
		// Holds Wi-Fi on for the length of the transfer; the lock is released in the finally block
		// below on success or failure.
		WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		
		try
		{
			if (lock != null)
			{
				// With reference counting off, one release undoes the acquire. A device that
				// cannot acquire the lock still downloads without it.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				}
				catch (UnsupportedOperationException e) {
					e.printStackTrace(); // safe to ignore
				}
			}
			
			// Sent with the resolved absolute path, so receivers learn the final file name before
			// any bytes arrive.
			sendDownloading(fromUri, toFile.getAbsolutePath(), originatingIntent);
			
			// A new reporter for each download, so a cancel flag set on an earlier one does not
			// carry over. It gets its own copy of the request intent.
			listener = new ProgressReporter(fromUri, new Intent(originatingIntent));
			Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), originatingIntent);
			return null;
		}
		finally {
			if (lock != null && lock.isHeld())
				lock.release();
		}
		
		return toFile;
	}
	
	private void sendDownloading(String fromUri, String toPath, Intent originatingIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null)
			intent.putExtras(originatingIntent.getExtras());
		intent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", fromUri);
		intent.putExtra("com.belvalia.ringtonesofnaruto.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originatingIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null)
			intent.putExtras(originatingIntent.getExtras());
		intent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", fromUri);
		intent.putExtra("com.belvalia.ringtonesofnaruto.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.belvalia.ringtonesofnaruto.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendDownloaded(String fromUri, String toPath, Intent originatingIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null)
			intent.putExtras(originatingIntent.getExtras());
		intent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", fromUri);
		intent.putExtra("com.belvalia.ringtonesofnaruto.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendCancelled(String fromUri, Intent originatingIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null)
			intent.putExtras(originatingIntent.getExtras());
		intent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendError(String fromUri, String errorMessage, Intent originatingIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.belvalia.ringtonesofnaruto.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null)
			intent.putExtras(originatingIntent.getExtras());
		intent.putExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI", fromUri);
		intent.putExtra("com.belvalia.ringtonesofnaruto.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Flags both the service and the running reporter, so a download in progress is reported
		// as cancelled.
		cancelled = true;
		if (listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			String action = intent.getAction();
			// Only CANCEL is acted on here; every intent, including CANCEL, is still passed to
			// super and queued for onHandleIntent.
			if (action != null && action.equals("com.belvalia.ringtonesofnaruto.FileDownloader.action.CANCEL"))
			{
				String incomingFromUri = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI");
				long incomingTimestamp = intent.getLongExtra("com.belvalia.ringtonesofnaruto.extra.TIMESTAMP", 0);
				
				// Check timestamp of incoming request.
				// If timestamp is older than current download, ignore request.
				// A zero timestamp on either side means unknown and always passes. With the
				// current download at 1000, a cancel stamped 900 is ignored; 1000 or 1200 cancels.
				boolean validTimestamp = incomingTimestamp == 0 || timestamp == 0 || incomingTimestamp >= timestamp;
				
				// If no incoming url was supplied or the incoming url
				// matches the url currently downloading, cancel it.
				if (incomingFromUri == null
						|| (incomingFromUri.length() > 0 && incomingFromUri.equals(url) && validTimestamp))
				{
					cancelled = true;
					if (listener != null)
						listener.cancelled = true;
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; queued here it only lets the service stop.
		if ("com.belvalia.ringtonesofnaruto.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Cleared before each request, so a cancel aimed at the previous download does not affect
		// this one.
		cancelled = false;
		// Stored in fields before the download starts, so onStartCommand can match incoming
		// cancels against them.
		url = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.belvalia.ringtonesofnaruto.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.belvalia.ringtonesofnaruto.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.belvalia.ringtonesofnaruto.extra.UNACCEPTABLE_MIME_TYPES");
		// Missing OVERWRITE means true, so an existing file is downloaded again unless the caller
		// asks otherwise.
		boolean overwrite = intent.getBooleanExtra("com.belvalia.ringtonesofnaruto.extra.OVERWRITE", true);
		
		if (url == null || toPath == null) {
			sendError(url, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		File downloadedFile = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation is checked first, so a file returned after a cancel is reported as
		// CANCELLED, not DOWNLOADED. A null result without a cancel sends nothing more, since
		// downloadFile already sent any ERROR.
		if (cancelled)
			sendCancelled(url, intent);
		else if (downloadedFile != null)
			sendDownloaded(url, downloadedFile.getAbsolutePath(), intent);
	}
	
	/**
	 * Adapter between Downloader callbacks and PROGRESS broadcasts, holding the URL, the total
	 * size and the request intent for the download.
	 */
	private final class ProgressReporter implements Downloader.ProgressListener
	{
		private String fromUri;
		private long totalBytes;
		private Intent intent;
		
		boolean cancelled;
		
		ProgressReporter(String fromUri, Intent intent)
		{
			this.fromUri = fromUri;
			this.intent = intent;
		}
		
		@Override
		public final int getChunkSize()
		{
			// Set percent to report at.
			final double percent = 0.05;
			
			// Set minimum chunk size to report at (2048 KB).
			final int minChunkSize = 2048 * 1024;
			
			// Reports every 5% of the total, but never more often than every 2 MiB. A 100 MiB file
			// gives 5,242,880 bytes; a 10 MiB file gives 524,288, which is raised to 2,097,152. An
			// unknown total of 0 also gives 2 MiB.
			return Math.max((int)(totalBytes * percent), minChunkSize);
		}
		
		@Override
		public final boolean onProgress(long bytesDownloaded)
		{
			// Progress stops being broadcast once a cancel is flagged, and the flag is returned to
			// Downloader on each callback.
			if (!cancelled)
				sendProgress(fromUri, bytesDownloaded, totalBytes, intent);
			return cancelled;
		}
		
		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
}
