/*
 * Keeps a per-source audio download cache inside an Android service and coordinates it with helper
 * services through broadcasts. Each cache operation is started by an explicit Intent to
 * AudioCacheSaver, AudioCacheLoader or FileDownloader, or by an async DeleteTask. The results come
 * back through the three inner receivers. The receivers update the shared cache map and the
 * in-flight name fields, then re-broadcast app-level AudioCache events. Switching cache files is
 * serialised: the current cache is saved first, and the requested one is loaded only after the
 * saver reports back. Clients reach the cache either through a binder exposing the AudioCacheStore
 * methods or through action Intents handled in onStartCommand.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every AudioCacheStore method is delegated to the current cache object. Each one tolerates cache
 * being null after onDestroy by doing nothing or returning an empty default.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
	private final Handler handler					                 = new Handler();
	
	/**
	 * Name of the file the current cache was loaded from. It stays "" until a LOADED broadcast
	 * arrives, so requestCache can tell whether any cache file has been loaded yet.
	 */
	private String cacheFileName						             = "";
	/**
	 * File currently being loaded. Completion broadcasts whose FILENAME differs from it are
	 * ignored, and loadCache skips a second request for the same name.
	 */
	private String loadingName;
	/**
	 * File to load once the current save finishes. It is set by requestCache and consumed by the
	 * saver receiver.
	 */
	private String pendingName							             = "";
	
	/**
	 * File currently being saved. It plays the same matching and de-duplication role as
	 * loadingName, but for AudioCacheSaver broadcasts.
	 */
	private String savingName;
	
	/**
	 * Set while a load is in flight. It is cleared by the loader receiver's completion branches,
	 * by onCreate when that receiver is registered, and by onDestroy.
	 */
	private boolean loading									         = false;
	private boolean saving									         = false;
	
	/**
	 * Single client listener, replaced on each setListener call. It is notified after the
	 * STATUS_CHANGE broadcast for every status change.
	 */
	private AudioCacheStore.StatusListener listener				     = null;
	/**
	 * Replaced wholesale when a LOADED broadcast delivers a new map, and set to null in onDestroy.
	 * That is why every accessor below checks it for null.
	 */
	private AudioCacheStore cache						             = new AudioCacheMap();
	
	/**
	 * Each receiver field stays null until onCreate registers it and returns to null after
	 * onDestroy unregisters it. The null check in onCreate therefore prevents double registration.
	 */
	private FileDownloaderReceiver downloaderReceiver                = null;
	private AudioCacheSaverReceiver saverReceiver	         	     = null;
	private AudioCacheLoaderReceiver loaderReceiver		             = null;
	
	/**
	 * Tracks FileDownloader progress for sources already known to the cache. Broadcasts for keys
	 * the cache does not contain are dropped, so a download only affects the map if its source was
	 * entered earlier.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get an action from the received Intent
			String action = intent.getAction();
			
			if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI");
				// A null or empty FROM_URI is skipped before contains is called, so a malformed
				// broadcast never reaches the map.
				if (from != null && from.length() > 0 && cache.contains(from))
				{
					String to = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TO_PATH");
					cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
					
					broadcastDownloading(from, to);
				}
			}
			
			// DOWNLOADING and DOWNLOADED are separate actions, so at most one of the two blocks
			// runs for a given broadcast.
			if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from))
				{
					String to = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TO_PATH");
					// The downloaded flag is set before the status. Any listener reacting to
					// DOWNLOADED therefore already sees the item marked as downloaded.
					cache.setDownloaded(from, true);
					cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
					
					// The autoplay flag the downloader echoes back is forwarded unchanged, so the
					// client that asked for autoplay can act on DOWNLOADED.
					boolean autoplay = intent.getBooleanExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY", false);
					broadcastDownloaded(from, to, autoplay);
				}
			}
			else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from))
				{
					// Only the status changes here. No AudioCache CANCELLED broadcast is sent for
					// downloads; clients learn of it through the STATUS_CHANGE broadcast fired by
					// the cache listener.
					cache.setStatus(from, CacheItem.CacheState.CANCELLED);
				}
			}
			else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.contains(from))
				{
					cache.setStatus(from, CacheItem.CacheState.ERROR);
					
					String error = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.ERROR_MESSAGE");
					// With a message, the error broadcast carries the source as FILE plus the
					// message. Without one, broadcastError() sends an empty FILE and no message.
					if (error != null && error.length() > 0)
					{
						broadcastError(from, error);
					}
					else
					{
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * Finishes a save that saveCache started. Whether the save succeeded, was cancelled or failed,
	 * the in-flight state is cleared and any pending load is started, so a cache switch never
	 * stalls on a failed save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get an action from the received Intent
			String action = intent.getAction();
			
			if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME");
				// Broadcasts for a file other than savingName are ignored, for example a late
				// result from an earlier save.
				if (filename != null && filename.equals(savingName))
				{
					broadcastSaved(filename);
					
					saving = false;
					savingName = "";
					
					// Example: with cacheFileName "a.dat", requestCache("b.dat") stored "b.dat"
					// here and saved "a.dat". This SAVED broadcast for "a.dat" now starts loading
					// "b.dat" and clears the pending name.
					if (pendingName != null && pendingName.length() > 0)
					{
						loadCache(pendingName);
						pendingName = "";
					}
				}
			}
			else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME");
				if (filename != null && filename.equals(savingName))
				{
					broadcastCancelled(filename);
					
					saving = false;
					savingName = "";
					
					if (pendingName != null && pendingName.length() > 0)
					{
						loadCache(pendingName);
						pendingName = "";
					}
				}
			}
			else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME");
				if (filename != null && filename.equals(savingName))
				{
					broadcastError();
					
					saving = false;
					savingName = "";
					
					if (pendingName != null && pendingName.length() > 0)
					{
						loadCache(pendingName);
						pendingName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Finishes a load that loadCache started. Only LOADED replaces the cache and cacheFileName;
	 * cancelled or failed loads leave the previous cache and file name in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get an action from the received Intent
			String action = intent.getAction();
			
			if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME");
				// loadingName may still be null if nothing has been loaded since construction.
				// equals then simply returns false and the broadcast is ignored.
				if (filename != null && filename.equals(loadingName))
				{
					cacheFileName = filename;
					// The map arrives as a Parcelable extra and replaces the current object
					// outright. Any state kept only on the old object, such as its listener, is
					// not carried over.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUDIO_CACHE");
					
					// Clears the pending name if this load satisfied it, so the saver receiver
					// will not start the same load again.
					if (filename.equals(pendingName))
					{
						pendingName = "";
					}
					
					// The freshly received map needs its own listener. Without this, status
					// changes on it would produce neither STATUS_CHANGE broadcasts nor client
					// callbacks.
					cache.setListener(new AudioCacheStore.StatusListener()
						{
							@Override
							public final void onStatusChanged(String from, CacheItem.CacheState status)
							{
								broadcastStatus(from, status);
								
								if (listener != null)
								{
									listener.onStatusChanged(from, status);
								}
							}
						}
					);
					
					// Broadcast before the in-flight fields are cleared. A receiver that reacts by
					// requesting the same file again still sees it as loading, and loadCache skips
					// the request.
					broadcastLoaded(filename);
					
					loading = false;
					loadingName = "";
				}
			}
			else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME");
				// Cancelled and failed loads send their AudioCache broadcast but leave
				// cacheFileName and cache untouched.
				if (filename != null && filename.equals(loadingName))
				{
					broadcastCancelled(filename);
					
					loading = false;
					loadingName = "";
				}
			}
			else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME");
				if (filename != null && filename.equals(loadingName))
				{
					broadcastError();
					
					loading = false;
					loadingName = "";
				}
			}
		}
	}
	
	/**
	 * Broadcasts every status change of a cache item. STATUS carries the enum constant's name()
	 * string, for example "DOWNLOADING", so receivers compare against names rather than ordinals.
	 */
	final void broadcastStatus(String from, CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.STATUS", status.name());
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILE", from);
		
		sendBroadcast(intent);
	}
	
	private void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME", filename);
		
		sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME", filename);
		
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME", filename);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Generic error with an empty FILE extra. The saver and loader receivers use it, and so does
	 * the downloader receiver when the downloader gave no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		
		intent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILE", "");
		
		sendBroadcast(intent);
	}
	
	private void broadcastError(String file)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILE", file);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Error tied to one source and carrying a readable message. The downloader receiver and a
	 * failed DeleteTask use it.
	 */
	private void broadcastError(String file, String message)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILE", file);
		
		sendBroadcast(intent);
	}
	
	private void broadcastDownloading(String from, String to)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", from);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TO_PATH", to);
		
		sendBroadcast(intent);
	}
	
	private void broadcastDownloaded(String from, String to, boolean autoplay)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", from);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TO_PATH", to);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY", autoplay);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Sent by download when the file already exists locally and overwrite was not requested. It
	 * carries the same extras as DOWNLOADED, so clients can handle both alike.
	 */
	private void broadcastAlreadyInCache(String from, String to, boolean autoplay)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", from);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TO_PATH", to);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY", autoplay);
		
		sendBroadcast(intent);
	}
	
	private void broadcastDeleted(String from, String to)
	{
		Intent intent = new Intent();
		
		intent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", from);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TO_PATH", to);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map as a Parcelable. It returns silently for a null or
	 * empty name, when there is no cache, or when the same file is already being saved.
	 */
	private void saveCache(String filename)
	{
		if (filename == null || filename.length() == 0 || cache == null)
		{
			return;
		}
		
		// De-duplicates rapid repeat requests. A second save of the same file while the first is
		// in flight is dropped, not queued.
		if (filename.equals(savingName))
		{
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast requires the current cache to be an AudioCacheMap. That holds for the objects
		// this service creates and for the ones the loader delivers.
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME", filename);
		
		saving = true;
		savingName = filename;
		
		startService(intent);
	}
	
	/**
	 * Starts AudioCacheLoader for a file, and the result arrives later at
	 * AudioCacheLoaderReceiver. A load of the name already being loaded is skipped, and a null
	 * cache also blocks loading, so no loads start after onDestroy.
	 */
	final void loadCache(String filename)
	{
		if (filename == null || filename.length() == 0 || cache == null)
		{
			return;
		}
		
		if (filename.equals(loadingName))
		{
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME", filename);

		loading = true;
		loadingName = filename;
		
		startService(intent);
		
		// Starting the pending file here consumes it. The saver receiver's own clearing that
		// follows is then redundant, not harmful.
		if (filename.equals(pendingName))
		{
			pendingName = "";
		}
	}
	
	/**
	 * Switches the service to another cache file. filename must not be null; an empty name does
	 * nothing. With no file loaded it loads directly. With a different file loaded it saves first
	 * and defers the load to the saver receiver. Asking for the current file only cancels any
	 * pending switch.
	 */
	public final void requestCache(String filename)
	{
		if (filename.length() > 0)
		{
			if (cacheFileName == null || cacheFileName.length() == 0)
			{
				loadCache(filename);
			}
			else if (!filename.equals(cacheFileName))
			{
				// Save the current cache first; the requested one is loaded once saving ends
				pendingName = filename;
				saveCache(cacheFileName);
			}
			else
			{
				// Requesting the file already loaded cancels an earlier deferred switch. The save
				// that switch started still runs, but no load follows it.
				pendingName = "";
			}
		}
	}
	
	/**
	 * Removes a downloaded file and resets its item to READY. A true result means the request was
	 * accepted; when the file exists, deletion finishes later on DeleteTask and reports through
	 * DELETED or ERROR broadcasts.
	 */
	public final boolean deleteDownload(final String from)
	{
		if (cache == null || from == null || from.length() == 0)
		{
			return false;
		}
		
		// Returns false while offline or when the source is not cached. In those cases the file is
		// not touched even if it exists.
		if (!NetworkUtils.isOnline() || !cache.isCached(from))
		{
			return false;
		}
		
		final String path = cache.getPath(from);
		// A cached item with no stored path counts as done: true is returned and nothing changes.
		if (path == null || path.length() == 0)
		{
			return true;
		}
		
		File file = new File(path);
		// A file already gone from disk is treated as deleted. The item is reset synchronously
		// with no DELETED broadcast, only the STATUS_CHANGE fired by setStatus.
		if (!file.exists())
		{
			cache.setDownloaded(from, false);
			cache.setStatus(from, CacheItem.CacheState.READY);

			return true;
		}
		
		// The listener captures from and path as final values, so the callback updates and reports
		// the exact item even if the cache changes meanwhile. The cache field itself is read when
		// the callback runs.
		DeleteTask deleteTask = new DeleteTask(
				new DeleteTask.DeleteListener()
				{
					@Override
					public void onResult(boolean result)
					{
						if (result)
						{
							cache.setDownloaded(from, false);
							cache.setStatus(from, CacheItem.CacheState.READY);
							broadcastDeleted(from, path);
						}
						else
						{
							String message = getString(R.string.unable_to_delete_file, path);
							broadcastError(from, message);
						}
					}
				}
			);
		deleteTask.execute(path);
		
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}
	
	/**
	 * On Android 13 (TIRAMISU) and later the receiver is registered with RECEIVER_NOT_EXPORTED.
	 * That flag limits delivery to broadcasts sent from inside the app. Older versions use the
	 * two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onCreate()
	{
		// The static cache checks (NetworkUtils, the cache directory) read the app Context from here.
		NetworkUtils.setContext(this);
		
		// Keeps a map already present from the field initialiser. It is replaced only when the
		// field is null or is the shared AudioCacheMap.EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		
		// Routes every status change of the map to a STATUS_CHANGE broadcast first and then to the
		// client listener. The LOADED branch repeats this setup for replacement maps.
		cache.setListener(new AudioCacheStore.StatusListener()
				{
					@Override
					public final void onStatusChanged(String from, CacheItem.CacheState status)
					{
						broadcastStatus(from, status);
						
						if (listener != null)
						{
							listener.onStatusChanged(from, status);
						}
					}
				}
			);
		
		// Each receiver is registered only while its field is null. A repeated onCreate on the
		// same instance therefore cannot register a receiver twice.
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.FileDownloader.broadcast.CANCELLED");
			
			downloaderFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Instantiates a new FileDownloaderReceiver
			downloaderReceiver = new FileDownloaderReceiver();
			
			// Registers the FileDownloaderReceiver and its intent filters
			if (downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Instantiates a new AudioCacheSaverReceiver
			saverReceiver = new AudioCacheSaverReceiver();
			
			// Registers the AudioCacheSaverReceiver and its intent filters
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, saverFilter);
				
				// The in-flight save state is reset together with the registration, so no stale
				// savingName blocks the first saveCache.
				saving = false;
				savingName = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Instantiates a new AudioCacheLoaderReceiver
			loaderReceiver = new AudioCacheLoaderReceiver();
			
			// Registers the AudioCacheLoaderReceiver and its intent filters
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, loaderFilter);
				
				loading = false;
				loadingName = "";
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The Intent and its action are used without a null check. Every start must come with an
		// explicit action.
		final String action = intent.getAction();
		if (action.equals("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				// Both SAVE_CACHE and LOAD_CACHE fall back to the same default file name when
				// FILENAME is missing or empty. Save and load without a name therefore refer to
				// one file.
				filename = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot_cache.dat";
			}
			
			saveCache(filename);
		}
		else if (action.equals("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				filename = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot_cache.dat";
			}
			
			loadCache(filename);
		}
		else if (action.equals("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD"))
		{
			String from = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI");
			// OVERWRITE defaults to false, so a DOWNLOAD without it reuses an existing local file.
			boolean overwrite = intent.getBooleanExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY", false);
			
			download(from, overwrite, autoplay);
		}
		else if (action.equals("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DELETE"))
		{
			String from = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI");
			deleteDownload(from);
		}
		
		// Do not recreate the service if it gets killed
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes Android call onRebind, not onBind, when a client binds again after all
	 * clients have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Allow clients to rebind to this service
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save. The saver's SAVED broadcast for that
		// save is no longer received, so no pending load can start during teardown.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			saving = false;
			savingName = "";
		}
		
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			
			loading = false;
			loadingName = "";
		}
		
		// Runs after savingName has been reset and before cache is nulled. saveCache would return
		// early if cache were already null. With no file loaded, cacheFileName is "", so nothing
		// is saved.
		saveCache(cacheFileName);
		
		if (cache != null)
		{
			cache.setListener(null);
		}
		
		// After this every AudioCacheStore accessor returns its empty default, and download,
		// delete and load requests return early.
		cache = null;
	}
	
	/**
	 * Falls back to CacheItem.empty() once the cache is gone, so callers never receive null from
	 * this path.
	 */
	@Override
	public final CacheItem getItem(String from)
	{
		return cache != null ? cache.getItem(from) : CacheItem.empty();
	}
	
	@Override
	public final String getDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}
	
	@Override
	public final void setListener(AudioCacheStore.StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setProgress(String from, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(from, progress);
		}
	}

	@Override
	public final void setProgressStatus(String from, int progress, CacheItem.CacheState status)
	{
		if (cache != null)
		{
			cache.setProgressStatus(from, progress, status);
		}
	}
	
	@Override
	public final void setStatus(String from, CacheItem.CacheState status)
	{
		if (cache != null)
		{
			cache.setStatus(from, status);
		}
	}
	
	@Override
	public final void setPath(String from, String path)
	{
		if (cache != null)
		{
			cache.setPath(from, path);
		}
	}

	@Override
	public final void setDownloaded(String from, boolean downloaded)
	{
		if (cache != null)
		{
			cache.setDownloaded(from, downloaded);
		}
	}
	
	@Override
	public final boolean contains(String key)
	{
		return cache != null ? cache.contains(key) : false;
	}
	
	@Override
	public final boolean isCached(String from)
	{
		return cache != null ? cache.isCached(from) : false;
	}
	
	@Override
	public final CacheItem.CacheState getStatus(String from)
	{
		return cache != null ? cache.getStatus(from) : CacheItem.CacheState.NONE;
	}
	
	@Override
	public final String getPath(String from)
	{
		return cache != null ? cache.getPath(from) : "";
	}
	
	@Override
	public final String getDisplayName(String from)
	{
		return cache != null ? cache.getDisplayName(from) : "";
	}
	
	@Override
	public final String createPath(String from)
	{
		return cache != null ? cache.createPath(from) : "";
	}
	
	/**
	 * Only a DOWNLOADING item is cancelled, by sending FileDownloader a CANCEL Intent. Items in
	 * any other state, including QUEUED, are left alone. The CANCELLED status is applied later,
	 * when the downloader's broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String from)
	{
		if (cache == null || from == null || from.length() == 0)
		{
			return;
		}
		
		CacheItem.CacheState status = cache.getStatus(from);
		if (status == CacheItem.CacheState.QUEUED)
		{
			// Queued downloads are not cancelled here
		}
		else if (status == CacheItem.CacheState.DOWNLOADING)
		{
			Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", from);
			
			startService(intent);
		}
	}
	
	/**
	 * Returns true when the file is already present or a download was started, and false for a bad
	 * source, a missing cache or no network. Progress and the final result arrive later through
	 * FileDownloaderReceiver.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay)
	{
		if (cache == null || from == null || from.length() == 0)
		{
			return false;
		}
		
		// A cached entry whose file has vanished falls through to a fresh download. The shortcut
		// is taken only when the path still exists on disk.
		if (!overwrite && cache.isCached(from))
		{
			String to = cache.getPath(from);
			File file = new File(to);
			if (file.exists())
			{
				cache.setStatus(from, CacheItem.CacheState.READY);
				
				broadcastAlreadyInCache(from, to, autoplay);
				return true;
			}
		}
		
		// When offline, false is returned without changing the item's status.
		if (NetworkUtils.isOnline())
		{
			cache.setStatus(from, CacheItem.CacheState.QUEUED);
			
			new File(cache.getDirectory()).mkdirs();

			// A new path is created and stored before the Intent is built. TO_PATH is then read
			// back from the cache, so the downloader writes exactly where the cache will later
			// look.
			String toFile = cache.createPath(from);
			cache.setPath(from, toFile);
			
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", from);
			intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TO_PATH", cache.getPath(from));
			intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY", autoplay);
			// The downloader is always told not to overwrite. The overwrite argument only decides
			// whether the existing-file shortcut above is skipped.
			intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.OVERWRITE", false);

			ArrayList<String> mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");

			intent.putStringArrayListExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			startService(intent);

			return true;
		}
		
		return false;
	}
}
