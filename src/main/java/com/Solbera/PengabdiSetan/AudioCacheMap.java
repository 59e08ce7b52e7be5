package com.Solbera.PengabdiSetan;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.Solbera.PengabdiSetan.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries keyed by URL. It is Parcelable to travel between the cache services;
 * AudioCacheSaver and AudioCacheLoader keep the same parcel in a file. The listener is not
 * parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	/** Shared placeholder; AudioCacheService puts a map of its own in its place. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keys are URLs. Only itemFor and createFromParcel add entries.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap()
	{
	}

	/** The key's entry, added when missing. */
	private CacheItem itemFor(String key)
	{
		CacheItem item = items.get(key);

		if (item == null)
		{
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key gets a fresh empty item that is not stored, so reads never add entries and
		// contains stays false.
		return (item != null) ? item : CacheItem.empty();
	}

	/** The app's cache folder on external storage. */
	@Override
	public String getCachePath()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Solbera.PengabdiSetan/cache/audio").getPath();
	}

	@Override
	public void setListener(StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(String key, int progress)
	{
		itemFor(key).progress = progress;
	}

	@Override
	public void setStatusAndProgress(String key, int progress, CacheState status)
	{
		// Progress is set before status, so a listener told of the new state already sees the new
		// progress.
		setProgress(key, progress);
		setStatus(key, status);
	}

	/** The listener hears of the new state only when it differs from the old one. */
	@Override
	public void setStatus(String key, CacheState status)
	{
		CacheItem item = itemFor(key);

		if (item.state != status)
		{
			item.state = status;

			if (listener != null)
			{
				listener.onStatusChanged(key, status);
			}
		}
	}

	@Override
	public void setFilePath(String key, String filePath)
	{
		itemFor(key).filePath = filePath;
	}

	@Override
	public void setCached(String key, boolean isCached)
	{
		itemFor(key).cached = isCached;
	}

	@Override
	public boolean contains(String key)
	{
		return items.containsKey(key);
	}

	@Override
	public boolean isDownloaded(String key)
	{
		return getItem(key).cached;
	}

	@Override
	public CacheState getStatus(String key)
	{
		return getItem(key).state;
	}

	@Override
	public String getFilePath(String key)
	{
		return getItem(key).filePath;
	}

	@Override
	public String getFileName(String key)
	{
		// Only the last part of the path is returned. For example, a path ending in /audio/abc
		// gives abc.
		return new File(getFilePath(key)).getName();
	}

	/**
	 * Every call gives a new name, so a download never lands on a file left by an earlier or
	 * unfinished one.
	 */
	@Override
	public String createTempPath(String fromUri)
	{
		return new File(getCachePath(), UUID.randomUUID().toString()).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The count comes first. createFromParcel reads the same five fields per entry in the same
		// order.
		dest.writeInt(items.size());

		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			// The state is stored by name and read back with valueOf. Renaming a CacheState
			// constant makes older files fail to load.
			dest.writeString(item.state.name());
			// The boolean is stored as an int, 1 for true and 0 for false.
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.filePath);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			AudioCacheMap cache = new AudioCacheMap();

			// A count of zero or less yields an empty map.
			for (int count = source.readInt(); count > 0; count--)
			{
				CacheItem item = CacheItem.empty();
				String key = source.readString();
				item.state = CacheState.valueOf(source.readString());
				item.cached = source.readInt() != 0;
				item.filePath = source.readString();
				item.progress = source.readInt();
				cache.items.put(key, item);
			}
			return cache;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
