package com.Solbera.PengabdiSetan;

import com.Solbera.PengabdiSetan.CacheItem.CacheState;

/**
 * The audio cache: an entry per URL with its state, downloaded file and resume position. Setters
 * add the entry when the URL has none yet.
 */
public interface AudioCacheStore
{
	/** The URL's entry, or an empty one when it has none. */
	CacheItem getItem(String key);

	/** The folder downloads are written to. */
	String getCachePath();

	/**
	 * The listener is told of changes to the entries.
	 */
	void setListener(StatusListener listener);

	void setProgress(String key, int progress);

	/**
	 * Sets both fields of the entry in one call.
	 */
	void setStatusAndProgress(String key, int progress, CacheState status);

	void setStatus(String key, CacheState status);

	void setFilePath(String key, String filePath);

	/**
	 * Marks whether the entry's file holds the whole download; isDownloaded reads this mark back.
	 */
	void setCached(String key, boolean isCached);

	/**
	 * True when the URL has an entry, whatever its state.
	 */
	boolean contains(String key);

	/** True when the entry is marked as holding its whole file. */
	boolean isDownloaded(String key);

	/** The entry's state, NONE when there is no entry. */
	CacheState getStatus(String key);

	/** The entry's file path, or an empty string. */
	String getFilePath(String key);

	/** The name part of the entry's file path, or an empty string. */
	String getFileName(String key);

	/** A new, unused path in the cache folder to download fromUri to. */
	String createTempPath(String fromUri);
}
