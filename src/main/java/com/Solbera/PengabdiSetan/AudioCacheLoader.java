package com.Solbera.PengabdiSetan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map AudioCacheSaver wrote to the file FILENAME and broadcasts LOADED with FILENAME and
 * the map as AUDIO_CACHE. A file not yet written loads as an empty map; an unreadable one
 * broadcasts ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FILENAME");
		Intent result = new Intent("com.Solbera.PengabdiSetan.AudioCacheLoader.broadcast.LOADED");
		Parcel parcel = Parcel.obtain();

		try
		{
			FileInputStream in = openFileInput(fileName);
			byte[] data;

			try
			{
				// The array is sized from the channel's size. readFully fails if the stream ends
				// before the array is full.
				data = new byte[(int)in.getChannel().size()];
				new DataInputStream(in).readFully(data);
			}
			finally
			{
				in.close();
			}
			// The bytes are the parcel AudioCacheSaver marshalled. The position goes back to 0 so
			// that reading starts at the count.
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			result.putExtra("com.Solbera.PengabdiSetan.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
		}
		catch (FileNotFoundException e)
		{
			// First use: AudioCacheService takes the file as loaded, and saves to it later.
			result.putExtra("com.Solbera.PengabdiSetan.extra.AUDIO_CACHE", new AudioCacheMap());
		}
		catch (IOException | RuntimeException e)
		{
			// A damaged file (a cut-short write) fails in the parcel's reads.
			result.setAction("com.Solbera.PengabdiSetan.AudioCacheLoader.broadcast.ERROR");
		}
		finally
		{
			// The parcel is recycled on every path, including errors.
			parcel.recycle();
		}
		// LOADED and ERROR both carry FILENAME, so a receiver can tell which file the broadcast is
		// about.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.Solbera.PengabdiSetan.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
