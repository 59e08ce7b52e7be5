package com.Solbera.PengabdiSetan;

/**
 * Told when the state of a cache entry changes. fileName is the entry's key, its URL.
 */
public interface StatusListener
{
	/**
	 * Called with the entry's URL as its key and the state the entry has just moved to.
	 */
	void onStatusChanged(String fileName, CacheItem.CacheState status);
}
