/*
 * Audio playlist screen that gets its list through Audio210093_PlaylistManager and plays it
 * through AudioService. onCreate asks the manager, by service intent, to load the saved list. If
 * the manager broadcasts that none loaded, the screen asks it to expand one from the resource
 * arrays. PlaylistManagerReceiver then takes the list from the manager's static slot, reconciles
 * it with the service's list and refreshes the RecyclerView. The service is bound in onStart and
 * unbound in onStop, where the list is also saved. A long-press shows a WAIT dialog whose
 * onPrepareDialog starts a background lookup, and the trackInfo fields that showTrackInfo fills
 * are put into the TRACK_INFO dialog; these fields, the pending item and the showing flag go into
 * the instance state.
 */
package com.Solbera.PengabdiSetan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio playlist activity: lists its tracks, plays a tapped one through the audio service and
 * shows a track's info on long-press.
 */
public class Audio210093 extends AndromoActivity implements
        PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {

    /** Table of this screen's Dialog ID's */
    static class DIALOG_IDS {
        /**
         * Both IDs go to showDialog and removeDialog, and onCreateDialog and onPrepareDialog
         * switch on them; any other ID is left to the superclass.
         */
        static final int TRACK_INFO = 2;
        static final int WAIT = 3;
    }

    /** Static local variables */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Private local constants */
    private final Handler handler = new Handler();
    /**
     * Save track info so we can resume if app is re-started.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the TRACK_INFO dialog shows. A null or empty one hides its whole
     * section in showTrackInfoSection, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Asynchronous task fetching track info */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isDifferentFromLast against a live item's URL: when they are equal, the dialog
     * opens at once without metadata. It is kept across restarts under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int, so the product is exact
     * before it widens to long.
     */
    static final long ONE_DAY = 1000 * 60 * 60 * 24;
    /** Context menu group for the track info item */
    private static final int TYPE_TRACK_INFO = 6;

    /** Private instance variables */
    private Playlist playlist;
    /**
     * Set when the binding connects and cleared in onDestroy; while it is null, taps play nothing
     * and loaded playlists are not handed to the service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /** Layout for dialog that shows Track Info ("about stream") text */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    /**
     * True from the moment showTrackInfo runs until the dialog's OK button or cancel; it decides
     * whether onPrepareDialog fills the view and whether the scroll position is saved.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up; non-null means a lookup is pending. It is saved as
     * "GettingTrackInfo" and cleared once the lookup ends or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * serviceBound is changed only by the connection callbacks and onStop. bindRequested is set as
     * soon as bindService is called, so onStart and playTrackAt do not bind twice.
     */
    private boolean serviceBound = false;
    /**
     * onStop unbinds whenever bindRequested is set, even if the connection has not arrived yet.
     */
    private boolean bindRequested = false;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // reference.get() can yield null, which is why the block below also checks
            // audioService.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();

            serviceBound = true;

            // If the service has no list yet, it gets this screen's list without autoplay. If its
            // list matches this one, the screen adopts the service's own instance so both share
            // current index and state. Any other list is left playing.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getCurrentPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false); // Don't launch stream until user taps play
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false); // Don't launch stream until user taps play
                    // The adapter may not exist yet if the playlist has not been loaded into the
                    // view; it is created later by refreshTrackList.
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** Asks the playlist manager to load the saved playlist. */
    private void loadPlaylist(final long maxAgeMillis) {
        // Sent as a started-service intent; the outcome comes back as the PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        final Intent loadPlaylistIntent = new Intent(
                "com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.action.LOAD", null,
                this, Audio210093_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME",
                "Audio210093_playlist.json");
        // A value of 0 (no age limit) is passed when track info is being restored.
        loadPlaylistIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        // loadPlaylist is only called from onCreate, and only when the manager is not already
        // loading or expanding.
        startService(loadPlaylistIntent);
    }

    /** Asks the playlist manager to build the playlist from the track arrays and save it. */
    private void expandPlaylist() {
        final Intent buildIntent = new Intent(
                "com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio210093_PlaylistManager.class);

        // The manager reads the input list (it takes its id) from this static slot. It must be
        // set before the intent starts the service.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio210093/playlist_686963_633959_210093";
        Audio210093_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource IDs of the parallel track arrays travel in the intent; the manager reads
        // the arrays itself.
        buildIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio210093_track_files);
        buildIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio210093_track_titles);
        buildIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio210093_track_descriptions);
        buildIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio210093_track_types);
        buildIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME",
                "Audio210093_playlist.json");
        // Saving after expanding writes the file that later loads read, so the next start can take
        // the load path.
        buildIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // When done, the manager broadcasts PLAYLIST_EXPANDED, which the receiver treats like a
        // load.
        startService(buildIntent);
    }

    /** Asks the playlist manager to save the playlist. */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.action.SAVE", null,
                this, Audio210093_PlaylistManager.class);
        saveIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME",
                "Audio210093_playlist.json");

        // As with expanding, the list travels through the static slot and must be in place before
        // the save intent starts.
        Audio210093_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /** Displays special dialog that shows available track metadata */
    void showTrackInfo(final AudioItem item, final IcecastMetadata metadata) {
        // Clearing these at once, rather than in the posted block, marks the lookup as finished
        // even if the screen is saved before the block runs.
        trackInfoTask = null;
        trackInfoItem = null;
        // The dialog work is posted to the handler created with the activity, so it runs on the UI
        // thread whichever thread called this.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // The WAIT dialog is removed, not only dismissed, so it is rebuilt fresh the next
                // time.
                removeDialog(DIALOG_IDS.WAIT);

                // IcecastMetadata.none() is compared by identity, so only that exact instance
                // counts as no metadata.
                if (metadata != null && metadata != IcecastMetadata.none()) {
                    final String newline = System.getProperty("line.separator");

                    // Example: title "Radio A" with now-playing "Song B" gives "Radio A", a blank
                    // line, then "Song B"; an empty now-playing leaves just "Radio A".
                    if (metadata.getNowPlaying().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + metadata.getNowPlaying();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Builds five lines separated by newlines: online or offline status, current
                    // and unique listeners, peak, maximum and bitrate. Any non-zero online value
                    // counts as online.
                    trackInfoShoutcast = metadata.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                    trackInfoShoutcast += newline;
                    trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                    trackInfoShoutcast += newline;
                    trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners);
                    trackInfoShoutcast += newline;
                    trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                            metadata.maxListeners);
                    trackInfoShoutcast += newline;
                    trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are cleared so a previous track's values are not shown;
                // empty strings hide those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A newly shown dialog starts at the top; only a restored one uses a saved scroll
                // offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                // showDialog reuses the dialog once created, and onPrepareDialog fills it from the
                // fields set above.
                showDialog(DIALOG_IDS.TRACK_INFO);
            }
        });
    }

    /** This screen has no refresh action, so there is no progress to stop. */
    void hideRefreshProgress() {
    }

    /** Clears a finished track-info lookup, so a rotation does not start it again. */
    void prepareTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Returns whether the given value differs from the last stored one.
     * @param html the value to compare
     * @return {@code true} if the value is not null and differs from the last stored one
     */
    private boolean isDifferentFromLast(final String html) {
        // Example: with lastHtml null, "x" gives true; "x" again after lastHtml becomes "x" gives
        // false; a null html is always false.
        return html != null && !html.equals(lastHtml);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only while the service is connected and its current list matches this screen's
        // list.
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getCurrentPlaylist());
    }

    /**
     * Plays the track at the given index through the audio service.
     * @param index the zero-based index into the adapter
     */
    private void playTrackAt(final int index) {
        // The selection is moved before the list is handed to the service, so the service sees the
        // tapped index as current.
        if (playlist != null) {
            // Update list selection
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            // The row item is read from the adapter, which may show a different list instance than
            // playlist before the service connects.
            trackItem = (AudioItem) adapter.getItem(index);
        }
        // Without a row item or a connected service the tap does nothing, not even a bind.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action and class come from the service itself; startService keeps it
            // running beyond the binding, and the row index travels as TRACK_INDEX.
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.Solbera.PengabdiSetan.extra.TRACK_INDEX", index);
            startService(intent);

            // If the binding has dropped, it is renewed with the same intent so the screen gets
            // the service back.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /** Refresh the track list. */
    private void refreshTrackList() {
        // The first call builds the adapter, with this screen as both row click and context-menu
        // listener; later calls only swap in the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio210093));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Shows a section of the track info dialog when it has text, hides it otherwise.
     * @return true when the section is shown
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // Example: null or "" hides the heading, divider line and text; "1999" shows all three and
        // sets the text.
        final boolean shown = text != null && text.length() > 0;
        final int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        final TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (shown) {
            textView.setText(text);
        }
        textView.setVisibility(visibility);
        // The result lets the caller react only when a section is shown, as the description scroll
        // does.
        return shown;
    }

    @Override
    public final void onRowClick(final int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void onRowContextMenu(ContextMenu menu, final int position) {
        // An out-of-range position leaves the menu empty, with no header and no items.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The item id carries the row position, and the group id carries the action.
                menu.add(TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A row with no item gets the generic title and no track info action.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio210093_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Up is shown only when the first class named in activity_000_classes is an activity of
        // this app.
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item ID is the row position that onRowContextMenu stored; -1 and other groups go to
        // the superclass.
        final int position = item.getItemId();
        if (position == -1 || item.getGroupId() != TYPE_TRACK_INFO) {
            return super.onContextItemSelected(item);
        }

        if (playlist != null) {
            final AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                // Setting trackInfoItem and showing WAIT starts the fetch in onPrepareDialog.
                trackInfoItem = selected;
                showDialog(DIALOG_IDS.WAIT);
            }
        }
        // The selection counts as handled even when no playlist or item is found.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // AndromoActivity.onCreate calls setContentView(), so the views found below exist after
        // this call.
        super.onCreate(savedInstanceState);

        // Title bar
        setToolbarTitle(R.string.Audio210093_activity_title);

        // Playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Ends up true when a lookup was pending or the dialog was open when the screen was saved.
        boolean showingTrackUrl = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Equivalent to trackInfoItem != null || showingTrackInfo.
            showingTrackUrl = trackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // A second load is not requested while the manager is already busy loading or expanding.
        if (!Audio210093_PlaylistManager.isLoadingOrExpanding(this)) {
            // Example: a fresh start passes ONE_DAY (86,400,000 ms); a restart with the dialog
            // open or a lookup pending passes 0.
            loadPlaylist(!showingTrackInfo && !showingTrackUrl ? ONE_DAY : 0);
        }

        // Set the system media volume controls to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Built once per dialog ID; the view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach it.
            case DIALOG_IDS.TRACK_INFO: {
                // Create view for Dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later restart does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }
            case DIALOG_IDS.WAIT: {
                // Indeterminate, since the lookup reports no progress.
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the wait dialog cancels the running fetch.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // When no task has been stored yet, only the dialog's own cancel takes
                        // place.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_IDS.WAIT);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                // Activity's default returns null for IDs it does not know.
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // A pending lookup is cancelled and the service reference dropped; the binding itself is
        // undone in onStop, which runs before this.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_IDS.TRACK_INFO) {
            // The view is filled only while the dialog is meant to be showing and after
            // onCreateDialog has inflated it.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // A null or empty title falls back to track_has_no_title instead of hiding the
                // line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                // The saved scroll offset is applied only when the description is shown, and
                // posted so it runs after the view's current layout pass.
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == DIALOG_IDS.WAIT) {
            // The field is read once into a local, since showTrackInfo and the error paths set it
            // to null.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get a metadata lookup by URL; other items get their file tags read.
                if (item.streamType.isLive()) {
                    // A live stream whose status page is known to be missing gets the dialog at
                    // once, without metadata.
                    if (!isDifferentFromLast(item.url)) {
                        // Note that showTrackInfo() sets trackInfoTask to null
                        showTrackInfo(item, IcecastMetadata.none());
                    } else {
                        // The task is stored so the WAIT dialog's cancel listener and onDestroy
                        // can cancel it.
                        final MetadataFetchTask task = new MetadataFetchTask(new Audio210093TrackCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                } else {
                    // One callback object serves both the asset and the local-file lookup.
                    final Audio210093TrackInfoCallback getter = new Audio210093TrackInfoCallback(this, item);

                    // Fetch asset info from file
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(getter);
                        trackInfoTask = task;
                        try {
                            // This screen's tracks lie at the root of assets/ (no folder).
                            task.execute(getAssets().openFd(item.url));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is cleared and the dialog
                            // is handed to Audio210093ShowInfoRunnable on the handler, without
                            // read tags.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            handler.post(new Audio210093ShowInfoRunnable(this, item));
                        }
                    } else {
                        // Fetch local file info
                        final LocalInfoTask task = new LocalInfoTask(getter);
                        // Stored for the same reason as the other tasks: so a cancel can reach it.
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so Audio210093ErrorRunnable is
                // posted instead.
                handler.post(new Audio210093ErrorRunnable(this));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Written only when a lookup is pending; onCreate reads its absence as null.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // key is written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            state.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        // Always written, possibly as null, so a restart has the same text the dialog had.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds once per start; the START intent asks for player type 0, and the service is
        // created if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.Solbera.PengabdiSetan.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.Solbera.PengabdiSetan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;

        // Each receiver is registered once per start and unregistered in onStop; the null checks
        // keep it from being registered twice.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.Solbera.PengabdiSetan.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            // One receiver takes all three manager results; NOT_LOADED leads to expanding, the
            // other two to taking the list.
            intentFilter = new IntentFilter(
                    "com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, intentFilter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves on every stop unless the manager is already saving or expanding.
        if (!Audio210093_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Both flags are reset so the next onStart binds again. A bind still connecting is let go
        // of too.
        if (bindRequested) {
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void setContentView() {
        // Called from AndromoActivity.onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Redraws the rows when the service, playing this playlist, changes state, so they show its
     * current track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rows are redrawn only while the service plays this screen's list and the adapter
            // exists.
            if (isPlayingCurrentPlaylist() && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * This class handles messages related to the playlist manager.<p>
     *
     * {@link BroadcastReceiver onReceive()} runs on the UI thread, so don't do
     * any long running operations in it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the UI thread, so it may touch the views and fields directly.
            final String action = intent.getAction();

            if ("com.Solbera.PengabdiSetan.Audio210093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
                return;
            }

            // PLAYLIST_LOADED or PLAYLIST_EXPANDED
            final Playlist activityList = Audio210093_PlaylistManager.getCurrentPlaylist();
            if (activityList == null) {
                return;
            }
            playlist = activityList;

            if (audioService != null) {
                // The list goes to the service unless the service already plays a different
                // playlist.
                final Playlist servicePlaylist = audioService.getCurrentPlaylist();
                boolean doUpdate = true;
                if (servicePlaylist != null) {
                    // This must run before isEqualTo below.
                    Playlist.prepare();
                    final boolean isSamePlaylist = servicePlaylist.isEqualTo(playlist);
                    // The same list, or a matching one, keeps its current track and playback
                    // state; any other list leaves the service alone.
                    if (isSamePlaylist || servicePlaylist.matches(activityList)) {
                        if (!isSamePlaylist) {
                            // Keep the service's current track current in the new list: its own
                            // index if it still names the playing track, else the playing item
                            // looked up by item and then by URL.
                            int correctIndex = servicePlaylist.getCurrentIndex();
                            // Example: the service's index is 3 but item 3 is not its current
                            // item; the current item is then looked up in the new list, say at 5,
                            // and 5 becomes current. If neither item nor URL is found, -1 fails
                            // isValidIndex and the index stays as it was.
                            if (correctIndex == -1 || !AudioItem.isSameTrack(
                                    servicePlaylist.getItem(correctIndex),
                                    audioService.getCurrentItem())) {
                                final AudioItem currentItem = audioService.getCurrentItem();
                                correctIndex = -1;
                                if (currentItem != null) {
                                    correctIndex = activityList.indexOf(currentItem);
                                    if (correctIndex == -1) {
                                        correctIndex = activityList.indexOfUrl(currentItem.url);
                                    }
                                }
                            }
                            if (activityList.isValidIndex(correctIndex)) {
                                activityList.setCurrentIndex(correctIndex);
                            }
                        }
                        // The new list carries the service's playback state so the rows can show
                        // it.
                        activityList.playbackState = audioService.getPlaybackState();
                    } else {
                        // The service is playing some other playlist, so it keeps that list.
                        doUpdate = false;
                    }
                }
                // Reached when the service had no list or a matching one; starting from index 0
                // matches the other hand-over paths.
                if (doUpdate) {
                    audioService.setPlaylist(activityList);
                    audioService.startIndex = 0;
                }
            }

            // The rows are refreshed in every loaded or expanded case, even when the service keeps
            // its own list.
            refreshTrackList();
        }
    }
}
