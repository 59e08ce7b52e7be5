package com.Solbera.PengabdiSetan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, as its parcel, to the file FILENAME in the app's files folder, then
 * broadcasts SAVED, or ERROR when it could not, with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.Solbera.PengabdiSetan.extra.AUDIO_CACHE");
		Intent result = new Intent("com.Solbera.PengabdiSetan.AudioCacheSaver.broadcast.SAVED");
		Parcel parcel = Parcel.obtain();

		try
		{
			// The map is parcelled first, and the file is opened only once the bytes exist.
			cache.writeToParcel(parcel, 0);
			// MODE_PRIVATE replaces any earlier contents of the file rather than appending.
			FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);

			try
			{
				out.write(parcel.marshall());
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			result.setAction("com.Solbera.PengabdiSetan.AudioCacheSaver.broadcast.ERROR");
		}
		finally
		{
			parcel.recycle();
		}
		// SAVED and ERROR both carry FILENAME so that the receiver can match the broadcast to its
		// file.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.Solbera.PengabdiSetan.extra.FILENAME", fileName);
		sendBroadcast(result);
	}
}
