package com.Solbera.PengabdiSetan;

/**
 * One entry of the audio cache: what is happening to a URL's audio, where its downloaded file is,
 * and the playback position to resume from.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/** True while the file at filePath holds the whole download. */
	public boolean cached;
	/**
	 * A new entry stays NONE until a setter changes it.
	 */
	public CacheState state = CacheState.NONE;
	/**
	 * Empty, never null, when the entry has no file.
	 */
	public String filePath = "";
	public int progress;

	/** A new entry: state NONE, no file. */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
