/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the Intent action in onHandleIntent() and reporting each outcome as a
 * broadcast. Each status change is kept both in a field and in private SharedPreferences, so the
 * static readStatus() and is...() helpers can check progress from any Context without a reference
 * to the service. The static currentPlaylist carries a playlist between requests: LOAD and EXPAND
 * replace it on success, while EXPAND and SAVE work from whatever it holds, so a LOAD or
 * setCurrentPlaylist() call has to come first. A CANCEL request is acted on in onStartCommand() on
 * the main thread, which sets the volatile cancelled flag and cancels the live loader or expander
 * for the worker to notice.
 */
package com.Solbera.PengabdiSetan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

///////////////////////////////////////////////////////////////////////////
//
//  An IntentService that can save, load, and expand Playlist objects.
//
///////////////////////////////////////////////////////////////////////////

public class Audio210095_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL in onStartCommand() on the main thread and read on the worker thread,
     * hence volatile; nothing here resets it, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    // this volatile reference allows onDestroy() to interrupt the internal PlaylistLoader,
    // which is saving or loading a Playlist object
    private volatile Playlist.PlaylistLoader storage;
    // this volatile reference allows onDestroy() to interrupt the internal PlaylistExpander,
    // which is expanding a Playlist from the string array resources named in the Intent
    private volatile Playlist.PlaylistExpander expander;
    // this volatile reference indicates the status of the most recent Playlist operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // this static reference holds a reference to the Playlist object which is currently
    // 'in scope' and may be used, therefore, as a substitute for passing a reference
    private static Playlist currentPlaylist;

    public Audio210095_PlaylistManager() {

        // The name given to IntentService labels its worker thread.
        super("Audio210095_PlaylistManager");

        }

    /**
     * Returns whatever LOAD, EXPAND or setCurrentPlaylist() stored last, or null until one of them
     * has.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

        }

    /**
     * Returns the loaded Playlist, or null when the file is missing, stale, unreadable, cancelled
     * or failed. The status is set to match in every case except a cancelled or failed loader, which
     * leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {

        Playlist loaded = null;
        storage = new Playlist.PlaylistLoader();
        if (null != storage) {
            try {
                // The time is taken before load() so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if ((false == storage.isCancelled())  &&  (false == storage.isFailed())) {

                    // A negative age means the file claims a modification time later than the
                    // start of the load.
                    long ageInMs = now - storage.lastModified;
                    // The age check runs only when maxAgeInMilliSecs is positive, so zero or a
                    // negative value accepts a file of any age. With the default of one day
                    // (86,400,000 ms), a file modified 30 hours earlier has an age of 108,000,000
                    // ms and is reported STALE, while one modified 2 hours earlier is read and
                    // marked FRESH.
                    if ((0L < maxAgeInMilliSecs)  &&  ((0L > ageInMs)  ||  (maxAgeInMilliSecs < ageInMs))) {
                        setStatus(PlaylistStatus.STALE);
                        }
                    else {
                        loaded = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        return loaded;

        }

    static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN is returned when the STATUS key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager",
            Context.MODE_PRIVATE
            );
        if  ((null != prefs)  &&  (prefs.contains("STATUS")))  {
            String dfltStatusName = PlaylistStatus.UNKNOWN.name();
            String statusName = prefs.getString("STATUS", dfltStatusName);
            // valueOf() throws IllegalArgumentException if the stored text matches no
            // PlaylistStatus name; in this class only setStatus() writes the key, and it stores
            // name() values.
            status = PlaylistStatus.valueOf(statusName);
            }
        return status;

        }

    /**
     * Lets other classes put a playlist in place for a later EXPAND or SAVE request.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

        }

    private void savePlaylist(Playlist target, String filename) {
        // No playlist or a null or empty name fails at once; when filename is null the error
        // broadcast carries no FILENAME extra.
        if  ((null == target)  ||  (null == filename)  ||  ("".equals(filename)))  {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            }
        else {
            // SAVING is recorded before the write begins so that onDestroy() sees it and leaves
            // the loader uncancelled while it saves.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(target);
            if (null != storage) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
                    broadcast.setAction(
                        "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        );
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                        "com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME",
                        filename
                        );
                    // The broadcast is sent only after save() returns without an exception.
                    sendBroadcast(broadcast);
                    }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    }
                }
            }

        }

    /**
     * Updates the field used by broadcastError() and the stored copy read by readStatus();
     * commit() writes synchronously, so a caller of readStatus() sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
            "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager",
            Context.MODE_PRIVATE
            );
        if (null == prefs) {
            return;
            }
        SharedPreferences.Editor editor = prefs.edit();
        if (null == editor) {
            return;
            }
        editor.putString("STATUS", newStatus.name());
        editor.commit();

        }

    /**
     * The STATUS extra comes from the status field, so callers set the status first; FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(
            "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.ERROR"
            );
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
            "com.Solbera.PengabdiSetan.PlaylistManager.extra.STATUS",
            status.name()
            );
        if (null != filename) {
            broadcast.putExtra(
                "com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME",
                filename
                );
            }
        if (null != playlistId) {
            broadcast.putExtra(
                "com.Solbera.PengabdiSetan.PlaylistManager.extra.PLAYLIST_ID",
                playlistId
                );
            }
        sendBroadcast(broadcast);

        }

    static boolean  isExpanding(ContextWrapper context) {

        PlaylistStatus mgrStatus = readStatus(context);
        return (mgrStatus == PlaylistStatus.EXPANDING);

        }

    /**
     * These, like isExpanding(), read the persisted status rather than the field, so they work
     * from any Context without a live service.
     */
    static boolean  isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus mgrStatus = readStatus(context);
        if ((mgrStatus == PlaylistStatus.LOADING)  ||
            (mgrStatus == PlaylistStatus.EXPANDING)) {
            return true;
            }
        else {
            return false;
            }

        }

    static boolean  isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus mgrStatus = readStatus(context);
        if ((mgrStatus == PlaylistStatus.SAVING)  ||
            (mgrStatus == PlaylistStatus.EXPANDING)) {
            return true;
            }
        else {
            return false;
            }

        }

	@Override
	public void onCreate() {

		super.onCreate();

		}

    @Override
    public void onDestroy() {

        // While status is SAVING the loader is left to finish; otherwise a loader that is still
        // loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((null != storage)  &&  (storage.isSaving()  ||  storage.isLoading())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        // The expander is cancelled whatever the status, provided it is running or still pending.
        if ((null != expander)  &&  (expander.isRunning()  ||  expander.isPending())) {
            expander.cancel();
            }
        super.onDestroy();

        }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {

            // IntentService hands Intents to this method one at a time on its worker thread, so
            // LOAD, EXPAND and SAVE never overlap within one instance.
            final String action = intent.getAction();
            if ("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                    "com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME"
                    );
                // Without the extra, a file older than one day counts as stale.
                long maxAgeInMilliSecs = intent.getLongExtra(
                    "com.Solbera.PengabdiSetan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS
                    );
                Playlist loaded = null;
                if  ((null != filename)  &&  (false == "".equals(filename)))  {
                    loaded = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Any of three flags counts as a cancel: the service-wide cancelled flag, the
                    // loader, or an expander left in the field by an earlier EXPAND handled by
                    // this instance.
                    if  ((false == cancelled)  &&  ((null == storage)  ||  (false == storage.isCancelled()))  &&  ((null == expander)  ||  (false == expander.isCancelled()))) {
                        // The playlist becomes currentPlaylist only here, after the cancel check,
                        // so a cancelled load never replaces it.
                        if (null != loaded) {
                            if (null != loaded) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                                    "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_LOADED"
                                    );
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loaded;
                                broadcast.putExtra(
                                    "com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME",
                                    filename
                                    );
                                sendBroadcast(broadcast);
                                }
                            }
                        else {
                            // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING from loadPlaylist(), or still LOADING when the loader
                            // reported failure without throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                                );
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                "com.Solbera.PengabdiSetan.PlaylistManager.extra.STATUS",
                                status.name()
                                );
                            broadcast.putExtra(
                                "com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME",
                                filename
                                );
                            sendBroadcast(broadcast);
                            }
                        }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        }
                    }
                else {
                    // A null or empty FILENAME extra is an error before any file is touched.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    }
                }
            else if ("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist();
                // with none, it ends in ERROR_EXPANDING with neither filename nor id in the
                // broadcast.
                Playlist basic = currentPlaylist;
                String playlistId = null;
                String filename = null;
                boolean saveWhenDone = false;
                if (null != basic) {
                    playlistId = basic.playlistId;
                    Resources resources = null;
                    // Each ID defaults to 0, which names no resource, so getStringArray() below
                    // throws Resources.NotFoundException unless the sender supplies all four.
                    int filesArrayResId = intent.getIntExtra(
                        "com.Solbera.PengabdiSetan.PlaylistManager.extra.FILES_RES_ID",
                        0
                        );
                    int filetitlesArrayResId = intent.getIntExtra(
                        "com.Solbera.PengabdiSetan.PlaylistManager.extra.TITLES_RES_ID",
                        0
                        );
                    int filedescsArrayResId = intent.getIntExtra(
                        "com.Solbera.PengabdiSetan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0
                        );
                    int tracktypesArrayResId = intent.getIntExtra(
                        "com.Solbera.PengabdiSetan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0
                        );
                    filename = intent.getStringExtra(
                        "com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME"
                        );
                    // Saving needs the flag set and a filename other than empty; a true flag with
                    // no FILENAME extra still sets saveWhenDone, and savePlaylist() then reports
                    // ERROR_SAVING.
                    if (("".equals(filename))  ||
                        (false == intent.getBooleanExtra(
                            "com.Solbera.PengabdiSetan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false))) {
                        saveWhenDone = false;
                        }
                    else {
                        saveWhenDone = true;
                        }
                    // A CANCEL that arrived before this point stops the request before any
                    // resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basic.playlistId);
                        expanded = null;
                        return; // reported once; nothing below applies
                        }
                    else if (null != basic) {
                        resources = getResources();
                        if (null != resources) {
                            // The expander starts from the current playlist's id and title, then
                            // takes its dates, source and existing tracks before expand() adds the
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(basic.playlistId, basic.title);
                            if (null != expander) {
                                final String[] fileNames = resources.getStringArray(filesArrayResId);
                                final String[] titles = resources.getStringArray(filetitlesArrayResId);
                                final String[] descriptions = resources.getStringArray(filedescsArrayResId);
                                final String[] trackTypes = resources.getStringArray(tracktypesArrayResId);
                                expander.created = basic.created;
                                expander.modified = basic.modified;
                                expander.source = basic.source;
                                expander.tracks = basic.tracks;
                                expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    // Cancellation is checked before the result, so an expander cancelled part-way
                    // reports CANCELLED_EXPANDING even if build() returned a playlist.
                    if (  (null != expander)  &&  (expander.isCancelled())  ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        }
                    else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (null != expanded) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                                );
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // is sent, so getCurrentPlaylist() already returns it when
                            // PLAYLIST_EXPANDED arrives.
                            currentPlaylist = expanded;
                            broadcast.putExtra(
                                "com.Solbera.PengabdiSetan.PlaylistManager.extra.PLAYLIST_ID",
                                expanded.playlistId
                                );
                            sendBroadcast(broadcast);
                            }
                        // A save after expansion moves the stored status on from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveWhenDone) {
                            savePlaylist(expanded, filename);
                            }
                        }
                    else {
                        // A null result with no cancel, such as when getResources() returned null,
                        // counts as an expansion error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        }
                    }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    }
                }
            else if ("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds now; with none, savePlaylist() reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist tbSaved = currentPlaylist;
                String filename = intent.getStringExtra(
                    "com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME"
                    );
                savePlaylist(tbSaved, filename);
                }
            else if ("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.action.CANCEL".equals(action)) {
                }
            }

        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
            final String action = intent.getAction();
            // Cancel requests take effect here at once, before the Intent
            // is queued for onHandleIntent().
            //
            if ("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread while the worker may still be inside
                // onHandleIntent(); the volatile flag and the loader and expander states are how
                // the running request learns of the cancel.
                cancelled = true;
                if (null != storage) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                if (null != expander) {
                    expander.cancel();
                    }
                // stopSelf() asks the system to stop the service, after which onDestroy() runs its
                // own cancel checks.
                this.stopSelf();
                }
            }
        // The CANCEL Intent is still passed on and queued, and onHandleIntent() does nothing with
        // it since its work is already done here.
        return super.onStartCommand(intent, flags, startId);

        }

	}
