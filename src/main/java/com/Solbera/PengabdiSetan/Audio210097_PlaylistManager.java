/*
 * Loads, expands and saves one playlist in the background, driven by LOAD, EXPAND and SAVE intents
 * that IntentService handles one at a time on its worker thread. The result is kept in the static
 * currentPlaylist, which is shared with other components through the static getter and setter, and
 * each outcome is announced by broadcast. Every step records a PlaylistStatus both in a field and
 * in shared preferences, so other components can query it through readStatus and the is* helpers
 * without binding. CANCEL is intercepted in onStartCommand on the main thread, so it reaches a
 * running loader or expander while onHandleIntent is still busy. EXPAND works from a playlist that
 * an earlier LOAD or setCurrentPlaylist installed.
 */
package com.Solbera.PengabdiSetan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio210097_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any single service instance; it is replaced only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read them on the main thread; storage holds the loader of the
     * latest load or save, and expander holds the expander of the latest expand.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent, and no shown code clears it for this instance.
     */
    private volatile boolean cancelled;

    public Audio210097_PlaylistManager() {
        super("Audio210097_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null, with no playlist read, when the loader reports cancel or failure, when the
     * file is too old, is missing, or raises an IO error. On cancel or failure the status is left
     * as set by the caller. Example: maxAge 86,400,000 and a file modified two hours earlier gives
     * an age of 7,200,000, which is within range, so the file is read and marked FRESH. A
     * lastModified later than the start time gives a negative age, which counts as stale unless
     * maxAge is zero or less.
     */
    private Playlist loadPlaylist(String sFilename, long maxAgeMillisecs) {
        Playlist result = null;

        // Kept in the field rather than a local so that CANCEL or onDestroy can mark this loader
        // cancelled while load is running.
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // read.
                long currTimeMillisecs = System.currentTimeMillis();
                storage.load(this, sFilename);

                if (storage.isCancelled() || storage.isFailed()) {
                    // Reading was cancelled or failed; nothing to return.
                } else {
                    long ageMillisecs = (currTimeMillisecs - storage.lastModified);

                    // A non-positive maximum age accepts any stored playlist.
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        result = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reports the last status persisted by setStatus, or UNKNOWN if none has been written. It
     * reflects what was last recorded, not whether the service is alive. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING; a null filename
     * simply leaves the FILENAME extra off the error broadcast. Otherwise the status goes SAVING,
     * then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String sFilename) {
        if ((playlist == null) || (sFilename == null) || "".equals(sFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(sFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing storage makes this save the loader that CANCEL marks, and any earlier
            // loader is no longer reachable.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null)
                return;

            try {
                storage.save(this, sFilename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", sFilename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(sFilename, null);
            }
        }
    }

    /**
     * The field is assigned first, so a following broadcastError reads the new value. commit
     * writes synchronously, so a readStatus call made right after sees the value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences pref = getSharedPreferences("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager", MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the error status before
     * calling; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String sFilename, String sPlaylistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.STATUS", status.name());

        if (sFilename != null)
            broadcastIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", sFilename);

        if (sPlaylistId != null)
            broadcastIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.PLAYLIST_ID", sPlaylistId);

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus allegedStatus = readStatus(ctxWrapper);

        return (allegedStatus == PlaylistStatus.LOADING) || (allegedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus allegedStatus = readStatus(ctxWrapper);

        return (allegedStatus == PlaylistStatus.SAVING) || (allegedStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader is marked cancelled only when the status is not SAVING, so destroying the service
     * does not interrupt a save in progress; an expander is cancelled whenever it is running or
     * pending.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null) && (storage.isSaving() || storage.isLoading()))
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String sFilename = intent.getStringExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((sFilename != null) && !"".equals(sFilename)) {
                    final Playlist playlist = loadPlaylist(sFilename, maxAgeMillisecs);

                    // The cancel check comes before the playlist check, so a playlist read just
                    // before cancellation is discarded and currentPlaylist stays unchanged.
                    if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before sendBroadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", sFilename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", sFilename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sFilename, null);
                }
            } else if ("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so that a setCurrentPlaylist call from another thread cannot
                // swap the playlist partway through the expansion.
                final Playlist currPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;

                if (currPlaylist != null) {
                    playlistId = currPlaylist.playlistId;

                    // Each id defaults to 0, which is not a valid resource, so callers must supply
                    // all four array ids or getStringArray will fail.
                    int filesResId = intent.getIntExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String sSavePrefix = intent.getStringExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME");
                    // A null prefix passes the empty-string test. With the flag set, savePlaylist
                    // then reports ERROR_SAVING instead of saving.
                    boolean autoSave = !"".equals(sSavePrefix) &&
                            intent.getBooleanExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any work, so an earlier CANCEL stops the expansion and is
                    // reported only once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.playlistId);
                        return; // reported once; nothing below applies
                    } else if (currPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currPlaylist.playlistId, currPlaylist.title);

                            if (expander != null) {
                                String[] aFilenames = res.getStringArray(filesResId);
                                String[] aTitles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] aTrackTypes = res.getStringArray(trackTypesResId);

                                // The metadata is copied onto the expander before expand, so the
                                // built playlist keeps the current playlist's title, author,
                                // description and artwork.
                                Playlist.PlaylistExpander currExpander = expander;
                                currExpander.title = currPlaylist.title;
                                currExpander.author = currPlaylist.author;
                                currExpander.description = currPlaylist.description;
                                currExpander.artwork = currPlaylist.artwork;
                                newPlaylist = currExpander.expand(aFilenames, aTitles, descriptions, aTrackTypes).build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Set before the optional save, so a save then moves the status on to
                        // SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Installed before the broadcast, as in the load path.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
                            sendBroadcast(broadcastIntent);
                        }

                        if (autoSave) {
                            savePlaylist(newPlaylist, sSavePrefix);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries no
                    // filename and no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String sFilename = intent.getStringExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME");

                // If currentPlaylist is null or the filename is missing, savePlaylist overwrites
                // SAVING with ERROR_SAVING.
                savePlaylist(currentPlaylist, sFilename);
            } else if ("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation takes effect
        // at once instead of waiting behind the work in progress. The CANCEL intent is still
        // passed to super, so it is also queued, where onHandleIntent ignores it.
        if ((intent != null) && "com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (storage != null)
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // After stopSelf, onDestroy runs its own cancellation of any loader or expander that
            // is still active.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
