/*
 * Keeps an in-memory map of audio cache entries keyed by source URI and drives three helper
 * services through intents: a file downloader, a saver that writes the whole map to a file, and a
 * loader that reads one back. Commands arrive either through onStartCommand or as direct calls on
 * the bound service. Each command starts a helper service and records the file name in flight, and
 * the inner receivers act on a helper's reply only when it matches that name, then update state
 * and rebroadcast under AudioCache action names. Status changes from the map go through one relay
 * that broadcasts them and forwards them to the single external listener.
 */
package com.Solbera.PengabdiSetan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.Solbera.PengabdiSetan.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * The live map that every store method delegates to. A completed load replaces it as a whole,
	 * and onDestroy sets it to null, after which each delegating method returns an empty, false or
	 * NONE result.
	 */
	private AudioCacheStore cache;
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the file the current map was loaded from. It stays empty until a load succeeds, and
	 * onDestroy saves the map back under this name.
	 */
	private String loadedFileName = "";
	/**
	 * Name handed to the loader that has not replied yet. Loader replies for any other name are
	 * ignored, and loadCache will not restart a load for this same name.
	 */
	private String loadingFileName;
	/**
	 * Name handed to the saver that has not replied yet. It plays the same matching and
	 * deduplicating role for saves.
	 */
	private String savingFileName;
	/**
	 * File to load once the current save reports back. requestCacheFile sets it when switching
	 * away from an already loaded file.
	 */
	private String pendingFileName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * The single external listener. It receives each status change after the STATUS_CHANGE
	 * broadcast has been sent.
	 */
	private StatusListener listener;
	private final Handler handler = new Handler();

	/**
	 * Creates an empty map so the store methods work before onCreate runs. onCreate keeps this map
	 * unless it is null or the shared EMPTY instance.
	 */
	public AudioCacheService()
	{
        this.cache = new AudioCacheMap();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get this instance through the binder and call its public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onCreate()
	{
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		// Installs the relay listener on the map. Every status change is broadcast as
		// STATUS_CHANGE first and then passed to the external listener if one is set. The loader
		// receiver attaches the same relay to each newly loaded map.
		cache.setListener(new StatusListener()
		{
			@Override
			public void onStatusChanged(String fileName, CacheState status)
			{
				broadcastStatus(fileName, status);

				if (listener != null)
				{
					listener.onStatusChanged(fileName, status);
				}
			}
		});

		if (downloaderReceiver == null)
		{
			// Listens for the downloader's four result actions. FileDownloaderReceiver turns them
			// into status updates, but only for keys already present in the map.
			IntentFilter filter = new IntentFilter("com.Solbera.PengabdiSetan.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.Solbera.PengabdiSetan.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.Solbera.PengabdiSetan.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.Solbera.PengabdiSetan.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				registerOwnReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Solbera.PengabdiSetan.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.Solbera.PengabdiSetan.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.Solbera.PengabdiSetan.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				registerOwnReceiver(saverReceiver, filter);
				// Clearing the in-flight save name here means no stale name can make
				// saveCacheToFile skip a request.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Solbera.PengabdiSetan.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.Solbera.PengabdiSetan.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.Solbera.PengabdiSetan.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				registerOwnReceiver(loaderReceiver, filter);
				// Clearing the in-flight load name here means no stale name can make loadCache
				// skip a request.
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * The RECEIVER_NOT_EXPORTED flag exists only from TIRAMISU onward, so older versions register
	 * without it. With the flag set, the receiver gets only broadcasts sent from inside this app.
	 */
	private void registerOwnReceiver(BroadcastReceiver receiver, IntentFilter filter)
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
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to the default
		// file name when the FILENAME extra is missing or empty. DOWNLOAD forwards its extras to
		// download(). DELETE reads its key from the FROM_URI extra.
		String action = intent.getAction();

		if (action.equals("com.Solbera.PengabdiSetan.AudioCache.action.START"))
		{
			// starting the service is all that is needed
		}
		else if (action.equals("com.Solbera.PengabdiSetan.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FILENAME");

			if (fileName == null || fileName.length() == 0)
			{
				// Shared default cache file name, used by both the save and the load commands.
				fileName = "com.Solbera.PengabdiSetan_cache.dat";
			}
			saveCacheToFile(fileName);
		}
		else if (action.equals("com.Solbera.PengabdiSetan.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FILENAME");

			if (fileName == null || fileName.length() == 0)
			{
				fileName = "com.Solbera.PengabdiSetan_cache.dat";
			}
			loadCache(fileName);
		}
		else if (action.equals("com.Solbera.PengabdiSetan.AudioCache.action.SET_ITEM"))
		{
			// not handled
		}
		else if (action.equals("com.Solbera.PengabdiSetan.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FROM_URI");
            // Overwrite defaults to false, so a file that is already cached and still on disk is
            // reused rather than fetched again.
            boolean overwrite = intent.getBooleanExtra("com.Solbera.PengabdiSetan.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoPlay);
		}
		else if (action.equals("com.Solbera.PengabdiSetan.AudioCache.action.DELETE"))
		{
			// The key is read from FROM_URI, the same key that download() used when it created the
			// entry.
			String fileName = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FROM_URI");
			deleteCachedFile(fileName);
		}
		// START_NOT_STICKY means that if the process is killed, the system does not recreate the
		// service until another start command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save starts, so this service no longer
		// handles the saver's reply to that save.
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
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// The in-flight save name was cleared just above, so this save starts even if a save of
		// the same name was already running. It is skipped only when no file has been loaded,
		// because loadedFileName is then empty.
		saveCacheToFile(loadedFileName);

		if (cache != null)
		{
			cache.setListener(null);
		}
		// From here on, every getter returns its neutral value and every setter does nothing.
		cache = null;
	}

	@Override
	public final CacheItem getItem(String key)
	{
		// Every delegating getter guards against a null map the same way, returning an empty item,
		// an empty string, false or NONE.
		return (cache != null) ? cache.getItem(key): CacheItem.empty();
	}

	@Override
	public final String getCachePath()
	{
		return (cache != null) ? cache.getCachePath(): "";
	}

    @Override
    public final void setListener(StatusListener listener)
    {
        // Only the external listener is stored. The map keeps the relay listener, which forwards
        // to whatever this field holds at the time of each change.
        this.listener = listener;
    }

	@Override
	public final void setProgress(String key, int progress)
	{
		// Like the other setters, this silently does nothing once onDestroy has dropped the map.
		if (cache != null)
		{
			cache.setProgress(key, progress);
		}
	}

	@Override
	public final void setStatusAndProgress(String key, int progress, CacheState status)
	{
		if (cache != null)
		{
			cache.setStatusAndProgress(key, progress, status);
		}
	}

	@Override
	public final void setStatus(String key, CacheState status)
	{
		if (cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	@Override
	public final void setFilePath(String key, String filePath)
	{
		if (cache != null)
		{
			cache.setFilePath(key, filePath);
		}
	}

	@Override
	public final void setCached(String key, boolean isCached)
	{
		if (cache != null)
		{
			cache.setCached(key, isCached);
		}
	}

    /**
     * Returns true when the file is already cached or a download was started. It returns false for
     * a null map, an empty URI, or when storage is unavailable. Example: overwrite false, the
     * entry is downloaded and its file exists, so the entry is marked READY and ALREADY_IN_CACHE
     * is broadcast without starting FileDownloader.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            if (!overwrite && cache.isDownloaded(fromUri))
            {
                String toPath = cache.getFilePath(fromUri);

                // An entry marked downloaded whose file has vanished from disk falls through to a
                // fresh download.
                if (new File(toPath).exists())
                {
					cache.setStatus(fromUri, CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.Solbera.PengabdiSetan.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", fromUri);
					intent.putExtra("com.Solbera.PengabdiSetan.extra.TO_PATH", toPath);
					intent.putExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
                }
            }

            if (CacheSettings.isStorageAvailable())
            {
                // The entry is marked QUEUED, the cache directory is created, and a new temporary
                // path is recorded for it. FileDownloader writes to that path, and its broadcasts
                // move the status on from QUEUED.
                cache.setStatus(fromUri, CacheState.QUEUED);
                new File(cache.getCachePath()).mkdirs();
				cache.setFilePath(fromUri, cache.createTempPath(fromUri));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", fromUri);
                intent.putExtra("com.Solbera.PengabdiSetan.extra.TO_PATH", cache.getFilePath(fromUri));
                // The downloader asks for audio and is given text/html as a response type to
                // refuse.
                intent.putExtra("com.Solbera.PengabdiSetan.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", autoplay);
                // The overwrite decision has already been made above, so the downloader itself is
                // always told not to overwrite.
                intent.putExtra("com.Solbera.PengabdiSetan.extra.OVERWRITE", false);
				ArrayList<String> badMimeTypes = new ArrayList<>();
				badMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.Solbera.PengabdiSetan.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

	public final boolean deleteCachedFile(String fileName)
	{
		// Returns true whenever the guard passes, even when the path is empty or the file deletion
		// has not yet finished. The real outcome is reported later by a DELETED or ERROR
		// broadcast.
		if (cache != null && fileName != null && fileName.length() > 0 && CacheSettings.isStorageAvailable() && cache.isDownloaded(fileName))
		{
			String path = cache.getFilePath(fileName);

			if (path != null && path.length() > 0)
			{
				File file = new File(path);

				if (file.exists())
				{
					// Final copies let the anonymous callback capture the key and the path.
					final String fileNameF = fileName;
					final String pathF = path;
					new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public void onResult(boolean result)
						{
							// Runs when the delete task reports back. The cache may have been
							// replaced by a load, or dropped by onDestroy, in the meantime; the
							// service's own setters then act on whatever cache is there.
							if (result)
							{
								setCached(fileNameF, false);
								setStatus(fileNameF, CacheState.READY);
								Intent intent = new Intent();
								intent.setAction("com.Solbera.PengabdiSetan.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", fileNameF);
								intent.putExtra("com.Solbera.PengabdiSetan.extra.TO_PATH", pathF);
								sendBroadcast(intent);
							}
							else
							{
								// The user-facing message names the path that could not be
								// deleted, and the FILE extra carries the cache key.
								String message = getString(R.string.unable_to_delete_file, pathF);
								Intent intent = new Intent();
								intent.setAction("com.Solbera.PengabdiSetan.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.Solbera.PengabdiSetan.extra.ERROR_MESSAGE", message);
								intent.putExtra("com.Solbera.PengabdiSetan.extra.FILE", fileNameF);
								sendBroadcast(intent);
							}
						}
					}).execute(path);
				}
				else
				{
					// When the file is already gone, the entry is updated right away and no
					// DELETED broadcast is sent.
					cache.setCached(fileName, false);
					cache.setStatus(fileName, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	final void broadcastCancelled(String fileName)
	{
		// Used by both the saver and loader receivers, with the file name carried in the FILENAME
		// extra.
		Intent intent = new Intent();
		intent.setAction("com.Solbera.PengabdiSetan.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Solbera.PengabdiSetan.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastError()
	{
		// Sends ERROR with an empty FILE extra. The download error path sends its own broadcast
		// instead whenever it has a message.
		Intent intent = new Intent();
		intent.setAction("com.Solbera.PengabdiSetan.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Solbera.PengabdiSetan.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastStatus(String fileName, CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.Solbera.PengabdiSetan.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name string, so receivers can rebuild it with
		// CacheState.valueOf.
		intent.putExtra("com.Solbera.PengabdiSetan.extra.STATUS", status.name());
		intent.putExtra("com.Solbera.PengabdiSetan.extra.FILE", fileName);
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String key)
    {
        return (cache != null) ? cache.contains(key): false;
    }

    @Override
    public final boolean isDownloaded(String key)
    {
        return (cache != null) ? cache.isDownloaded(key): false;
    }

    @Override
    public final CacheState getStatus(String key)
    {
        return (cache != null) ? cache.getStatus(key): CacheState.NONE;
    }

    @Override
    public final String getFilePath(String key)
    {
        return (cache != null) ? cache.getFilePath(key): "";
    }

    @Override
    public final String getFileName(String key)
    {
        return (cache != null) ? cache.getFileName(key): "";
    }

    @Override
    public final String createTempPath(String fromUri)
    {
        return (cache != null) ? cache.createTempPath(fromUri): "";
    }

	private void saveCacheToFile(String fileName)
	{
		// Example: calling this twice for "a.dat" before the saver replies starts only one save.
		// Calling it for "b.dat" meanwhile replaces savingFileName, and the later reply for
		// "a.dat" is then ignored by the receiver.
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The whole map travels to the saver as a parcelable extra. Every assignment to cache
			// in this class is an AudioCacheMap, which this cast relies on.
			intent.putExtra("com.Solbera.PengabdiSetan.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.Solbera.PengabdiSetan.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(intent);
		}
	}

	final void loadCache(String fileName)
	{
		// Starts the loader only. The current map stays in place until the LOADED reply arrives,
		// and a repeat request for the name already loading is dropped.
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.Solbera.PengabdiSetan.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(intent);

			// Clearing the pending name here stops a later save reply from starting a second load
			// of the same file.
			if (fileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}

	public final void requestCacheFile(String key)
	{
		// There are three cases. If nothing is loaded yet, the key is loaded directly. If a
		// different file is loaded, for example "a.dat" loaded and "b.dat" requested, pending
		// becomes "b.dat" and "a.dat" is saved; its save reply then starts the load of "b.dat". If
		// the key is already the loaded file, only the pending name is cleared.
		if (key.length() > 0)
		{
			if (loadedFileName == null || loadedFileName.length() == 0)
			{
				loadCache(key);
			}
			else if (!key.equals(loadedFileName))
			{
				// save the current cache first; the pending file is loaded once saving ends
				pendingFileName = key;
				saveCacheToFile(loadedFileName);
			}
			else
			{
				pendingFileName = "";
			}
		}
	}

	public final void cancelDownload(String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// Only a DOWNLOADING entry gets a CANCEL request sent to FileDownloader; QUEUED and
			// every other state are left alone. The entry becomes CANCELLED only when the
			// downloader's CANCELLED broadcast arrives.
			CacheState status = cache.getStatus(fromUri);

			if (status != CacheState.QUEUED)
			{
				if (status == CacheState.DOWNLOADING)
				{
					Intent intent = new Intent("com.Solbera.PengabdiSetan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", fromUri);
					startService(intent);
				}
			}
		}
	}

	/**
	 * All three save outcomes clear the in-flight save and then start any pending load, so even a
	 * cancelled or failed save lets a file switch go ahead.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Solbera.PengabdiSetan.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FILENAME");

				// A reply for a name that is not the current save, such as one replaced by a later
				// request, is ignored entirely.
				if (fileName != null && fileName.equals(savingFileName))
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.Solbera.PengabdiSetan.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.Solbera.PengabdiSetan.extra.FILENAME", fileName);
					sendBroadcast(broadcast);

					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.Solbera.PengabdiSetan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);

					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.Solbera.PengabdiSetan.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FILENAME");

				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();

					saving = false;
					savingFileName = "";

					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Maps each downloader broadcast onto the entry named by FROM_URI, ignoring keys that are not
	 * in the map, and rebroadcasts the result under AudioCache action names.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
			
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// This check is a separate if rather than an else-if. Since the action equals only one
			// string, at most one branch runs anyway.
			if ("com.Solbera.PengabdiSetan.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FROM_URI");

				if (key != null && key.length() > 0 && cache.contains(key))
				{
					String toPath = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.TO_PATH");
					cache.setStatus(key, CacheState.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction("com.Solbera.PengabdiSetan.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", key);
					broadcast.putExtra("com.Solbera.PengabdiSetan.extra.TO_PATH", toPath);
					sendBroadcast(broadcast);
				}
			}

			if ("com.Solbera.PengabdiSetan.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FROM_URI");

				if (key != null && key.length() > 0 && cache.contains(key))
				{
					String toPath = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.TO_PATH");
					cache.setCached(key, true);
					cache.setStatus(key, CacheState.DOWNLOADED);
					// The autoplay flag set in download() is passed back by the downloader and
					// forwarded here, so a listener can start playback.
					boolean autoPlay = intent.getBooleanExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", false);
					Intent broadcast = new Intent();
					broadcast.setAction("com.Solbera.PengabdiSetan.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", key);
					broadcast.putExtra("com.Solbera.PengabdiSetan.extra.TO_PATH", toPath);
					broadcast.putExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", autoPlay);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.Solbera.PengabdiSetan.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FROM_URI");

				if (key != null && key.length() > 0 && cache.contains(key))
				{
					// A cancelled download only updates the status; no separate AudioCache
					// CANCELLED broadcast is sent here.
					cache.setStatus(key, CacheState.CANCELLED);
				}
			}
			else if ("com.Solbera.PengabdiSetan.FileDownloader.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FROM_URI");

				if (key != null && key.length() > 0 && cache.contains(key))
				{
					cache.setStatus(key, CacheState.ERROR);
					// When the downloader supplies a message, it is forwarded in the FILE extra.
					// Without one, broadcastError sends an empty FILE extra.
					String errorMessage = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.Solbera.PengabdiSetan.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.Solbera.PengabdiSetan.extra.FILE", errorMessage);
						sendBroadcast(broadcast);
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
	 * Only a LOADED reply changes the map. Cancel and error replies leave both the current map and
	 * loadedFileName as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Solbera.PengabdiSetan.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName))
				{
					loadedFileName = fileName;
					// The previous map is dropped here without being saved. requestCacheFile saves
					// it first when switching from one loaded file to another.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.Solbera.PengabdiSetan.extra.AUDIO_CACHE");

					if (fileName.equals(pendingFileName))
					{
						pendingFileName = "";
					}

					// The new map gets the same relay as the one set in onCreate, so status
					// broadcasts and the external listener keep working after the swap.
					cache.setListener(new StatusListener()
							{
								@Override
								public void onStatusChanged(String fileName, CacheState status)
								{
									broadcastStatus(fileName, status);

									if (listener != null)
									{
										listener.onStatusChanged(fileName, status);
									}
								}
							});

					Intent broadcast = new Intent();
					broadcast.setAction("com.Solbera.PengabdiSetan.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.Solbera.PengabdiSetan.extra.FILENAME", fileName);
					sendBroadcast(broadcast);

					loading = false;
					// Clearing the in-flight load name at the end allows a later request for the
					// same file to load it again.
					loadingFileName = "";
				}
			}
			else if ("com.Solbera.PengabdiSetan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);

					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.Solbera.PengabdiSetan.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastError();

					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
}
