/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code in the package reads and
 * replaces. Each step records its progress through setStatus, which writes the status name to
 * private shared preferences so that readStatus and the is… helpers can see it from any context.
 * Results are announced by broadcasts that carry the filename, playlist id or status as extras. A
 * CANCEL intent is caught in onStartCommand before it is queued. EXPAND works on whatever
 * currentPlaylist holds, so it needs an earlier LOAD or setCurrentPlaylist.
 */
package com.Solbera.PengabdiSetan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio210093_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance and the static accessors; LOAD and EXPAND write it
	 * on the worker thread and setCurrentPlaylist writes it from callers, with no locking.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * creates and uses these objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read it for their STATUS extra.
	 */
	private volatile PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this same instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio210093_PlaylistManager() {
		super("Audio210093_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when loading succeeds and the file is fresh; otherwise it returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the status at LOADING when the
	 * loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgePlaylist) {

		Playlist p = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			
			try {
				
				// Taken before load so that the time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				if (!(playlistStore.isCancelled() || playlistStore.isFailed())) {
					
					// With the default one-day maximum of 86400000 ms, a file modified 25 hours
					// earlier gives age 90000000, which exceeds it and makes the file STALE; a
					// negative age, from a modification time in the future, is also STALE.
					long age = (now - playlistStore.lastModified);
					long maxAge = maxAgePlaylist;
					
					// A non-positive maximum age means the stored playlist never goes stale
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		// The preferences name and key must match those used in setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}

		}

		return s;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING, as does an
	 * IOException; only a successful save returns early, after the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		
		if (p != null && filename != null && !"".equals(filename)) { 

			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(p);

			if (playlistStore != null) {
				try {
					
					playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					Intent evtIntent = new Intent();
					evtIntent.setAction("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.broadcast.PLAYLIST_SAVED");
					evtIntent.addCategory(Intent.CATEGORY_DEFAULT);
					evtIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(evtIntent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s) {
		
		playlistStatus = s;
		
		SharedPreferences prefs = getSharedPreferences("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			
			if (ed != null) {
				ed.putString("STATUS", s.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries whatever status was set just before this call, so callers set the
	 * error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
	
		Intent evtIntent = new Intent();
		evtIntent.setAction("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.broadcast.ERROR");
		evtIntent.addCategory(Intent.CATEGORY_DEFAULT);
		evtIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.STATUS", playlistStatus.name());
	
		if (filename != null) {
			evtIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			evtIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(evtIntent);
	}

	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Both helpers read the persisted status, not the in-memory field, so they work from any
	 * context without an instance of this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Marks an unfinished load or save in the loader as cancelled unless the status is SAVING, and
	 * cancels a running or pending expansion before the service is torn down.
	 */
	@Override
	public void onDestroy() {
		
		if (playlistStatus != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isSaving() || playlistStore.isLoading()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}
	
	/**
	 * Intents are handled one after another on the single worker thread, so LOAD, EXPAND and SAVE
	 * never overlap within one service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME");
				// The default maximum age of 86400000 ms is 24 hours.
				final long maxAgePlaylist = intent.getLongExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					
					Playlist p = loadPlaylist(filename, maxAgePlaylist);

					// Cancellation is checked before the result so that a playlist read just
					// before a cancel is not published.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null) {

						if (p != null) {
							
							Intent evtIntent = new Intent();
							evtIntent.setAction("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.broadcast.PLAYLIST_LOADED");
							evtIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The static playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new one.
							currentPlaylist = p;
							
							evtIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(evtIntent);
						}
					}
					else {
						// Here p is null without cancellation, so the status is STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING, and the STATUS extra tells receivers
						// which.
						Intent evtIntent = new Intent();
						evtIntent.setAction("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						evtIntent.addCategory(Intent.CATEGORY_DEFAULT);
						evtIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.STATUS", playlistStatus.name());
						evtIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(evtIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// A local snapshot, so a setCurrentPlaylist call during expansion does not change
				// the playlist being expanded.
				final Playlist p = currentPlaylist;

				if (p != null) {

					final String playlistId = p.playlistId;

					// Each of the four resource ids is passed to getStringArray, so the intent has
					// to supply all of them.
					int filenames_res_id = intent.getIntExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleParams_res_id = intent.getIntExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);		
					int trackTypes_res_id = intent.getIntExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME");

					// An empty filename turns saving off; a null filename passes this check, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveExpanded = (!"".equals(filename) && intent.getBooleanExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist expanded = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.playlistId);
						return; // reported once; nothing below applies
					}
					else if (p != null) {

						Resources r = getResources();

						if (r != null) {

							playlistExpander = new Playlist.PlaylistExpander(p.playlistId, p.title);

							if (playlistExpander != null) {

								String[] filenames = r.getStringArray(filenames_res_id);
								String[] titleParams = r.getStringArray(titleParams_res_id);
								String[] descriptions = r.getStringArray(descriptions_res_id);
								String[] trackTypes = r.getStringArray(trackTypes_res_id);

								playlistExpander.description = p.description;
								playlistExpander.author = p.author;
								playlistExpander.artwork = p.artwork;
								playlistExpander.homepage = p.homepage;

								expanded = playlistExpander.expand(filenames, titleParams, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander wins over any result it built, so a partly expanded
					// playlist is never published.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						
						setStatus(PlaylistStatus.EXPANDED);

						if (expanded != null) {
							
							Intent evtIntent = new Intent();
							evtIntent.setAction("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							evtIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expanded;

							evtIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
							sendBroadcast(evtIntent);
						}
						
						// Saving comes after the PLAYLIST_EXPANDED broadcast, so receivers get
						// that first and then PLAYLIST_SAVED or ERROR.
						if (saveExpanded) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.action.SAVE".equals(action)) {
				
				// savePlaylist sets SAVING again when its input is valid; with invalid input it
				// goes on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME");
				
				final Playlist p = currentPlaylist;
				
				savePlaylist(p, filename);
			}
			else if ("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}	
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
	 * earlier intent is still being handled; the super call still queues the CANCEL, which
	 * onHandleIntent then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels any loader or expander work still
				// running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
