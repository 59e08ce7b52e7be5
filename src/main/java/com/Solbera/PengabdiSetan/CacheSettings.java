package com.Solbera.PengabdiSetan;

import android.content.res.Resources;
import android.os.Environment;

/**
 * The audio cache's settings. They are resources (res/values/cache.xml); before the application
 * has started the same defaults apply.
 */
public final class CacheSettings
{
	private CacheSettings()
	{
	}

	/** True when external storage, which holds the cache folder, is mounted for writing. */
	public static boolean isStorageAvailable()
	{
		// Read-only mounted storage counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** False makes the screens forget downloaded files. */
	public static boolean keepCachedFiles()
	{
		Resources resources = AndromoApplication.getAppResources();
		// The resources are null before the application starts, and the default is then true.
		return resources == null || resources.getBoolean(R.bool.keep_cached_files);
	}

	/** True has the screens restart downloads still queued. */
	public static boolean resumeQueuedDownloads()
	{
		Resources resources = AndromoApplication.getAppResources();
		return resources == null || resources.getBoolean(R.bool.resume_queued_downloads);
	}
}
