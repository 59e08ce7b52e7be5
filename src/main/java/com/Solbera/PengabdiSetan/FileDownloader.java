package com.Solbera.PengabdiSetan;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and reports by broadcast:
 * DOWNLOADING once the answer is accepted, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action
 * stops the download of its FROM_URI. A failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends Service
{
	/** Downloads started and not yet ended, by URI. A URI already here is not started again. */
	private final HashMap<String, DownloadTask> downloads = new HashMap<String, DownloadTask>();
	/** Its own thread, so a long download holds up no other AsyncTask of the app. */
	private ExecutorService executor;
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// stopSelf(lastStartId) stops the service only when no newer start has come in since.
		lastStartId = startId;
		// Null when the extra is missing: nothing is started, and a cancel finds no task.
		String fromUri = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FROM_URI");

		if ("com.Solbera.PengabdiSetan.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			DownloadTask task = downloads.get(fromUri);

			if (task != null)
			{
				// onCancelled then runs on the main thread instead of onPostExecute.
				task.cancel(true);
			}
		}
		else if (fromUri != null && !downloads.containsKey(fromUri))
		{
			// A URI already downloading is ignored, even with a different TO_PATH.
			DownloadTask task = new DownloadTask(intent);
			downloads.put(fromUri, task);
			// The executor has a single thread, so later downloads wait their turn in order.
			task.executeOnExecutor(executor);
		}
		// A cancelled task stays in downloads until onCancelled, so the service keeps running
		// until then.
		stopIfIdle();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Downloads already queued still run; no new ones are accepted.
		executor.shutdown();
	}

	private void stopIfIdle()
	{
		if (downloads.isEmpty())
		{
			stopSelf(lastStartId);
		}
	}

	private void broadcast(String action, String fromUri, String toPath, boolean autoPlay, String errorMessage)
	{
		Intent intent = new Intent("com.Solbera.PengabdiSetan.FileDownloader.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", fromUri);
		intent.putExtra("com.Solbera.PengabdiSetan.extra.TO_PATH", toPath);
		intent.putExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", autoPlay);
		intent.putExtra("com.Solbera.PengabdiSetan.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	/** Its result is null on success, else the error message. */
	private class DownloadTask extends AsyncTask<Void, Void, String>
	{
		private final String fromUri;
		private final String toPath;
		private final String acceptHeader;
		private final boolean autoPlay;
		private final boolean overwrite;
		private final ArrayList<String> unacceptableMimeTypes;
		/** Set as writing the file begins; only then is the file ours to delete. */
		private volatile boolean written;

		DownloadTask(Intent intent)
		{
			fromUri = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.FROM_URI");
			toPath = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.TO_PATH");
			acceptHeader = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.ACCEPT_HEADER");
			autoPlay = intent.getBooleanExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", false);
			overwrite = intent.getBooleanExtra("com.Solbera.PengabdiSetan.extra.OVERWRITE", false);
			unacceptableMimeTypes = intent.getStringArrayListExtra("com.Solbera.PengabdiSetan.extra.UNACCEPTABLE_MIME_TYPES");
		}

		@Override
		protected String doInBackground(Void... params)
		{
			File file = new File(toPath);

			// An existing file is an error without OVERWRITE. It stays in place, since written is
			// still false.
			if (!overwrite && file.exists())
			{
				return getString(R.string.file_already_exists, toPath);
			}
			HttpURLConnection connection = null;

			try
			{
				connection = (HttpURLConnection)new URL(fromUri).openConnection();

				if (acceptHeader != null)
				{
					connection.setRequestProperty("Accept", acceptHeader);
				}

				// Any code but 200, e.g. 404 or 206, fails the download.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return getString(R.string.download_failed, fromUri, connection.getResponseCode() + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();

				// The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
				if (type != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				{
					return getString(R.string.download_failed, fromUri, type);
				}
				// Sent from the worker thread, before any byte is written.
				broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null);
				InputStream in = connection.getInputStream();

				try
				{
					// Set before the file is opened, so a failure while creating it still deletes
					// whatever was made.
					written = true;
					OutputStream out = new FileOutputStream(file);

					try
					{
						byte[] buffer = new byte[8192];
						int count;

						// isCancelled is checked before each 8 KB read, so a cancel ends the loop
						// at the next buffer.
						while (!isCancelled() && (count = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, count);
						}
					}
					finally
					{
						out.close();
					}
				}
				finally
				{
					in.close();
				}
				// A cancel that ended the loop also reaches here. onCancelled, not onPostExecute,
				// handles it.
				return null;
			}
			catch (IOException e)
			{
				// Includes a connection that breaks mid-file. onPostExecute then deletes the
				// partial file.
				return getString(R.string.download_failed, fromUri, e.toString());
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String errorMessage)
		{
			// Removed first, so a later start for the same URI is accepted again.
			downloads.remove(fromUri);

			if (errorMessage == null)
			{
				broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
			}
			else
			{
				deleteFile();
				broadcast("ERROR", fromUri, toPath, autoPlay, errorMessage);
			}
			stopIfIdle();
		}

		@Override
		protected void onCancelled(String errorMessage)
		{
			downloads.remove(fromUri);
			deleteFile();
			broadcast("CANCELLED", fromUri, toPath, autoPlay, null);
			stopIfIdle();
		}

		private void deleteFile()
		{
			// When written is false, the file was there before or was never opened, so it is not
			// deleted.
			if (written)
			{
				new File(toPath).delete();
			}
		}
	}
}
