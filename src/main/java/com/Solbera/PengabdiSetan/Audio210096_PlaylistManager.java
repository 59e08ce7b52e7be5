/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the resulting playlist in a static field shared across the process, and reports each
 * outcome as a broadcast. Each stage is recorded through setStatus, which writes both a volatile
 * field and private shared preferences, so other components can poll it with getStatus and the
 * is... helpers. A CANCEL intent is acted on in onStartCommand on the main thread by marking the
 * running loader or expander cancelled. EXPAND works on a playlist already stored by a LOAD or
 * setCurrentPlaylist, and otherwise reports ERROR_EXPANDING.
 */
package com.Solbera.PengabdiSetan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio210096_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance. broadcastError sends its name, so the matching setStatus
	 * must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/*package*/ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Replaced only after a successful load or expand, so a failed or cancelled run leaves the
	 * previous playlist in place.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	/**
	 * Set by a CANCEL intent. The worker checks it after a load finishes and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Reads the persisted status rather than a field, so the answer reflects the last status any
	 * instance wrote, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return loadingOrExpanding;
	}
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(context);
		expanding = status == PlaylistStatus.EXPANDING;
		return expanding;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return savingOrExpanding;
	}
	/**
	 * Volatile because the worker creates these while the main thread cancels them in
	 * onStartCommand and onDestroy. savePlaylist also replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio210096_PlaylistManager() {
		super("Audio210096_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// stop loading or expanding:
		if (status != PlaylistStatus.SAVING) {
			// While saving, the loader is left alone so a write in progress is not cut off. The
			// expander below is cancelled in every case.
			if (loader != null && (loader.isSaving() || loader.isLoading())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here because onStartCommand runs at once on the main thread, whereas
			// onHandleIntent would queue the cancel behind the running job.
			if ("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				// stop loading or expanding:
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues every intent, CANCEL included; a queued CANCEL reaches an
		// empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				long maxage = intent.getLongExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(
						filename, maxage
					);
					// Cancellation is checked first, so a playlist read before the cancel took
					// effect is discarded and never published.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							
							// send a broadcast with the result:
							Intent broadcast = new Intent();
							broadcast.setAction("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before sending so a receiver calling getCurrentPlaylist sees
							// the new list. The status stays at the FRESH that loadPlaylist set.
							currentPlaylist = playlist;

							broadcast.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// send a broadcast with the result:
						Intent broadcast = new Intent();
						// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader reported failure.
						broadcast.setAction("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// One read of the static field keeps the whole expansion on the same playlist,
				// even if setCurrentPlaylist replaces it meanwhile.
				final Playlist snapshot = currentPlaylist;
				String filename = null;
				final String currentPlaylistID; 
				if (snapshot != null) {
					currentPlaylistID = snapshot.playlistId;
					// A missing extra yields 0, which getStringArray cannot resolve and answers
					// with Resources.NotFoundException, so all four ids are needed.
					int filesResId = intent.getIntExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME");

					// A null filename passes this empty-string test. If the flag is set,
					// savePlaylist then rejects the null and reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						!"".equals(filename)
						&&
						intent.getBooleanExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel seen before the expander is built reports CANCELLED_EXPANDING with
					// the playlist id and ends the request.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, snapshot.playlistId);
						return; // reported once; nothing below applies
					}
					else if (snapshot != null) {
						// update existing list:
						final Resources res = getResources();
						if (res != null) {
							// create the result object before the call:
							expander = new Playlist.PlaylistExpander(snapshot.playlistId,snapshot.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.description = snapshot.description;
								expander.format = snapshot.format;
								expander.source = snapshot.source;
								expander.metadata = snapshot.metadata;
								playlist = expander.expand(
									files, titles, descriptions, trackTypes
								).build();
							}
						}
					}
					
					// Checked before the result, so a cancel that arrives during expand discards
					// the expanded playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
					else
					if (playlist != null) {
						// Set before broadcasting and saving. When saving follows, the status
						// moves on to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							// send a broadcast with the result:
							Intent broadcast = new Intent();
							broadcast.setAction("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcast.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
				}
				else {
					// With no current playlist, neither filename nor id is known, so the error
					// broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if ("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds now. A null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when loading succeeds and the file is fresh. Every other path
	 * returns null, having set a status that tells the caller why.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist item = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the request rather
				// than from the end of a slow load.
				final long nowMillis = System.currentTimeMillis();
				loader.load(
					this, 
					filename
				);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long ageMillis = nowMillis - loader.lastModified;
					// A maxage of 0 or less turns the check off, and a negative age counts as
					// stale. Example: with maxage 86400000 and lastModified 25 hours ago,
					// ageMillis is 90000000, so the status becomes STALE and null is returned.
					if (maxage > 0 && (ageMillis < 0 || ageMillis > maxage)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						item = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return item;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = playlist != null && filename != null && !"".equals(filename);
		if (saved) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means a later CANCEL or onDestroy acts on this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached on invalid arguments or an IOException; success returns early above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the status is stored before the next broadcast goes out and
	 * a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		// remember the last status:
		this.status = status;
		
		// persist the status:
		SharedPreferences prefs = getSharedPreferences("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The current status name is always sent. Filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcast.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcast);
	}
}
