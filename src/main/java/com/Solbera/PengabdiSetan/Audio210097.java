/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio210097_PlaylistManager, whose replies reach PlaylistManagerReceiver as broadcasts.
 * AudioServiceReceiver keeps the controls in step with the player. onStart binds the service and
 * registers the receivers and onStop undoes both, so the playlist field may stay null until a
 * reply arrives. Row menus set ringtones through a permission chain kept in pendingType and
 * pendingIndex, and shuffle and repeat modes live in shared preferences.
 */
package com.Solbera.PengabdiSetan;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener of every player control wired in onCreate. It is also the row click
 * listener and the row context-menu listener of the PlaylistAdapter that refreshPlaylistView
 * creates, with this activity passed for both roles.
 */
public class Audio210097 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {

    /**
     * Dialog ids for the legacy showDialog API. Opening DIALOG_GETTING_TRACK_INFO makes
     * onPrepareDialog start a lookup for trackInfoItem, and the lookup's result later opens
     * DIALOG_TRACK_INFO through showTrackInfo.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;

    /**
     * -1 means no color has been chosen yet, and onCreate then replaces it with
     * Tool.getDefaultColor. Its color name becomes the fallback share text when no track text can
     * be built.
     */
    int colorTheme = -1;

    /**
     * Lowercases "Audio" and appends the suffix, so the result is always "audio_event".
     */
    private static String getEventName() { return "Audio" .toLowerCase() + "_event"; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio210097_activity_title);
    }

    /**
     * Last text written by setTitleText, kept even while the title view is missing. It is saved in
     * the bundle, put back on the title in onCreate, and compared with the no_track string before
     * the title is blanked.
     */
    private String statusText;

    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and row index, carried across the
     * permission dialogs, the system settings screen and their callbacks. -1 in both means nothing
     * is pending, and each outcome resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Set only in onServiceConnected and kept after unbinding in onStop. Only onDestroy clears it,
     * so code that runs after onStop may still see the last service object.
     */
    private AudioService audioService;
    private AudioCacheService audioCache;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers one only when its field is null, and onStop unregisters it and nulls the
     * field.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * One Toast reused by showToast and created there on first use.
     */
    private Toast toast = null;

    /**
     * ARGB colors for the player controls and for the shuffle and repeat indicators.
     * applyThemeColors replaces both, first from onCreate and again when the toolbar swatch is
     * ready.
     */
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    /**
     * audioBindRequested turns true as soon as bindService is called, and audioBound only once
     * onServiceConnected runs. onStart checks both, so a bind that is still connecting is not
     * requested a second time; playIndex binds only while audioBound is false.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * All start as true and nothing in this class changes them. They decide which row menu entries
     * are added, whether onContextItemSelected acts on groups 1 to 4, and whether the toolbar
     * share item is kept.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    /**
     * Content view of the track info dialog, made in onCreateDialog. onPrepareDialog reads it to
     * fill the fields, and onSaveInstanceState reads it to get the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view. It is applied again after the dialog is laid out,
     * so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. A null or empty value hides that field's heading,
     * divider line and text, and all of them are saved in and restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is wanted or running. It is saved as a parcelable so
     * onCreate can see that a lookup was under way, and it is cleared when a result is shown, the
     * lookup fails or the progress dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml. A live stream whose URL equals it skips the metadata fetch and
     * shows its info without metadata, and it is saved and restored under its bundle key.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager.
     * Only then does onStop save the playlist and onRestart reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist view refresh starts playback at index 0
     * and clears the flag; onCreate always sets it false.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance, which the framework calls after onPause
     * during a configuration change, until the next onPause clears it.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, present only when the options menu was built with refreshAvailable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the spinner made before the refresh item exists, so
     * onCreateOptionsMenu can show it later; it is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh item belongs in the options menu; set for manager-built playlists and
     * saved across recreation.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The playlist on screen. It stays null until onCreate builds it or a PlaylistManagerReceiver
     * broadcast delivers it, and it is replaced by the service's own instance when
     * onServiceConnected finds that they match.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * Background task that syncs cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each tick of blinkTimer flips this flag and sets the current time view visible or invisible
     * from its old value, so the time blinks while playback is paused. Callers that stop the timer
     * set the view visible again.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Skipped until setCurrentTime has looked the view up, since that is the only place
            // that sets it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation seen in onCreate; -1 means none was read.
     */
    private int lastRotation = -1;

    /**
     * Inflates the controls, wires the buttons and the list, and restores the saved dialog and
     * title state. It then gets a playlist: built at once from resources when no expansion is
     * needed, or requested from the playlist manager, whose reply comes later as a broadcast. It
     * ends by setting the volume stream, showing the ad, recording the rotation and coloring the
     * controls from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio210097_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is optional. When present it is replaced by the music controls layout, and
        // NO_ID as the inflated id lets the inflated view keep the id from its own layout; if
        // inflation returns null, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility. The other buttons only need the shared click listener, and onClick tells
        // them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, since it is used here without a null check. Fixed
        // size tells RecyclerView that changes to the adapter contents do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the field's initial value, so the default color is fetched once per instance.
        if (this.colorTheme == -1) {
            this.colorTheme = Tool.getDefaultColor(this);
        }

        // Becomes true when the saved state holds a track info item, which means a lookup was
        // running when the state was saved.
        boolean loading = false;

        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState. TrackInfoScrollY defaults to 0
            // because it is written only while the dialog was showing.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                loading = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the previous title text back on the new title view.
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        // A recreated screen never carries over a pending refresh.
        refreshPending = false;

        // When the manager is idle, expandability is decided afresh from the track type and file
        // arrays. While it is still loading or expanding, its reply arrives as a broadcast once
        // onStart registers the receiver, so no second request is sent here.
        if (!Audio210097_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio210097_track_types,
                            R.array.Audio210097_track_files);
            if (playlistExpandable) {
                // The load step ignores the saved playlist's age when track info is shown or pending.
                refreshAvailable = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, the same limit onRestart passes.
                startPlaylistLoad(showingTrackInfo || loading ? 0 : 86400000L);
            } else {
                // Static playlist path: built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes, under the same storage key expandPlaylist uses,
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio210097/playlist_686963_633959_210097";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio210097_track_files,
                        R.array.Audio210097_track_titles,
                        R.array.Audio210097_track_descriptions,
                        R.array.Audio210097_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.className = this.getClass().getName();
                this.playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // With no saved state the flag is computed here. On recreation the restored
            // PlaylistIsExpandable and NeedRefreshAction values are kept.
            if (savedInstanceState == null) {
                // See if we're expandable only on the initial create.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio210097_track_types,
                        R.array.Audio210097_track_files);
                refreshAvailable = playlistExpandable;
            }

            if (Audio210097_PlaylistManager.isExpanding(this)) {
                // Still expanding, so show the progress for the refresh item.
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the control color from the toolbar theme;
        // onToolbarSwatchReady may recolor the controls later.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    /**
     * Candidate parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Writes every key that onCreate reads. The dialog's scroll offset is read live from its
     * scroll view only while the dialog is showing; otherwise TrackInfoScrollY is left out and
     * onCreate falls back to 0. The in-flight item is stored only when non-null, which is how
     * onCreate knows a lookup was pending.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs when the stopped screen comes back, and acts only for manager-built playlists. If the
     * manager reports EXPANDED, the playlist is expanded again; if SAVED, a load is requested with
     * the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdController.resume();
            PlaylistStatus status = Audio210097_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L); // only reload if it's older than one day
            }
        }
    }

    /**
     * Binds the audio service and registers the three receivers. Each step is guarded by its flag
     * or null field, so onStart after onStop repeats it fully, while a second onStart without
     * onStop adds nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed, and the result arrives in
            // playlistConnection.onServiceConnected. Player type 0 is the same value the play
            // button sends.
            Intent intent = new Intent("com.Solbera.PengabdiSetan.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.Solbera.PengabdiSetan.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Solbera.PengabdiSetan.broadcast.STATE_CHANGED");
            filter.addAction("com.Solbera.PengabdiSetan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Solbera.PengabdiSetan.broadcast.POSITION_CHANGED");
            filter.addAction("com.Solbera.PengabdiSetan.broadcast.TRACK_CHANGED");
            filter.addAction("com.Solbera.PengabdiSetan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Solbera.PengabdiSetan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Solbera.PengabdiSetan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar and buttons up to date at once. While no service object is known, or
        // the service holds another playlist, the bar is disabled; onServiceConnected calls this
        // again.
        this.updateSeekBar();
    }

    /**
     * Undoes onStart: saves the playlist, stops the cache sync, unbinds, unregisters the receivers
     * and drops cached views, so no broadcast reaches this screen while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding. An expansion started by
        // expandPlaylist already asks the manager to save afterwards.
        if (playlistExpandable) {
            if (!Audio210097_PlaylistManager.isSavingOrExpanding(this)) {
                persistPlaylist();
            }
        }

        // cancel(true) makes the loop in doInBackground end at its next isCancelled check, and
        // onCancelled then runs in place of onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared so the next onStart binds again. A bind still connecting is let
        // go of too.
        if (audioBindRequested) {
            unbindService(playlistConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes setTitleText and updateSeekBar look them up again. A null
        // title view also lets updateSeekBar refill the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Removes the refresh spinner and any pending request for it.
        hideRefreshAction();
    }

    /**
     * Cancels a running track info lookup and forgets both the lookup item and the service object.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * A background color of -1 means no swatch color, so the control bar keeps its color. The text
     * color goes to applyThemeColors, where -1 again means the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The request codes are the request types from requestStorageAndSet (1..3). They map to
     * the ringtone, notification and alarm types.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {

            case 1: {

                // If the request is cancelled, the result arrays are empty, so we want to make sure
                // that the first entry in the array is "permission granted" before proceeding.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {

                // If the request is cancelled, the result arrays are empty, so we want to make sure
                // that the first entry in the array is "permission granted" before proceeding.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {

                // If the request is cancelled, the result arrays are empty, so we want to make sure
                // that the first entry in the array is "permission granted" before proceeding.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {

                // Let superclass handle it.

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every request code, including those handed to the superclass, so a stale
        // index is not reused by a later request.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row index and the group id holds the action, as added by
        // onRowContextMenu; an id of -1 goes to the superclass. For example, the alarm entry on
        // row 4 arrives as group 3, id 4, and ends in startSetRingtoneService(4, TYPE_ALARM) once
        // both permissions are held.
        boolean result = true;
        int index = item.getItemId();
        AudioItem audioItem;

        if (index != -1) {

            switch (item.getGroupId()) {
                case 1: // Set as Ringtone
                    // Groups 1 to 3 first need permission to write system settings. If it is held,
                    // the storage permission step follows at once; otherwise the user is sent to
                    // the settings screen and onActivityResult resumes the request.
                    if (this.showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2: // Set as Notification Sound
                    if (this.showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3: // Set as Alarm Sound
                    if (this.showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                // Builds the share text from the row's track with buildNowPlayingText and falls
                // back to the color name text when that yields nothing. The send intent is started
                // only when an item was found.
                case 4: // Share
                    if (this.showShareOption) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String text = this.buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, Tool.getColorName(this, this.colorTheme));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup.
                case 6: // Show info
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.streamType.isLive();
                            this.trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Only downloadable, non-live items are fetched, through the bound cache service
                // when it is connected, or else through a DOWNLOAD intent to AudioCacheService.
                // Group 12 does the same but passes false where this one passes true.
                case 11: // Download in background
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                if (audioCache != null) {
                                    audioCache.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.Solbera.PengabdiSetan.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", true);
                                    this.startService(intent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                if (audioCache != null) {
                                    audioCache.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.Solbera.PengabdiSetan.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Works only while the cache service is bound; this case has no intent path for
                // cancelling.
                case 13: // Cancel download
                    if (this.playlist != null) {
                        if (audioCache != null) {
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                audioCache.cancelDownload(audioItem.url);
                            }
                        }
                    }
                    break;

                // Groups 14 and 15 both start playback of the chosen row through playIndex.
                case 14: // Play context menu option
                    this.playIndex(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 15: // Play single
                    this.playIndex(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                // Acts only when the service already holds this screen's playlist and the row can
                // be selected. The row becomes current without autoplay, then the pause action is
                // sent; group 17 does the same with the stop action.
                case 16: // Play paused
                    if (audioService!= null) {
                        if (playlist != null) {
                            boolean changed = false;
                            if (playlist.matches(audioService.getCurrentPlaylist())) {
                                if (playlist.selectIndex(index)) {
                                    changed = true;
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                }
                            }
                            if (changed) {
                                Intent intent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService!= null) {
                        if (playlist != null) {
                            boolean changed = false;
                            if (playlist.matches(audioService.getCurrentPlaylist())) {
                                if (playlist.selectIndex(index)) {
                                    changed = true;
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                }
                            }
                            if (changed) {
                                Intent intent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                // If the service holds this playlist and the row can be selected, playback seeks
                // to 0 and the stored resume progress for the URL is reset. Otherwise only the
                // stored progress is reset, which needs the cache service. The list is then
                // redrawn, and nothing happens at all while no service object is known.
                case 18: // Clear resume position
                    if (audioService!= null) {
                        if (playlist != null) {
                            boolean changed = false;
                            if (playlist.matches(audioService.getCurrentPlaylist()) && playlist.selectIndex(index)) {
                                changed = true;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCache != null) {
                                    audioCache.setProgress(playlist.getUrl(index), 0);
                                }
                            } else if (audioCache != null) {
                                audioCache.setProgress(playlist.getUrl(index), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                // Deletes the row's cached file through the bound cache, or through a DELETE
                // intent to AudioCacheService when the cache is not bound.
                case 19: // Delete context menu option
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCache != null) {
                                audioCache.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.Solbera.PengabdiSetan.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", audioItem.url);
                                this.startService(intent);
                            }
                        }
                    }
                    break;


                default:
                    // Allow base class to handle any ungrouped items.
                    result = super.onContextItemSelected(item);
                    break;
            }

        } else {

            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds each dialog once per id, and onPrepareDialog fills it each time it is shown. The info
     * dialog's view is kept in trackInfoView, and both its OK button and its cancel clear
     * showingTrackInfo, so saved state no longer marks it as showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;

        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Audio210097.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio210097.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next showDialog builds a new one and onPrepareDialog starts a fresh
                // lookup. With no task running, the cancel only closes the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Audio210097.this.trackInfoTask != null) {
                            Audio210097.this.trackInfoTask.cancel(true);
                            Audio210097.this.trackInfoTask = null;
                            Audio210097.this.trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is either pinned to the action bar with its icon or removed. The refresh item
     * is kept only when refreshAvailable, and its reference is stored so the spinner can be
     * attached to it; a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries match the
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; the superclass sees only the items left unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            // While the service is active, the text is its now-playing text unless that is empty
            // or equals the no_track string, plus the current item's URL when the item is remote.
            // Otherwise the screen's current track is described by buildNowPlayingText, and an
            // empty result falls back to the color name text.
            case R.id.share: {
                String postText = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        postText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (postText.length() > 0) {
                            postText += " ";
                        }
                        postText += audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    postText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (postText.length() == 0) {
                    postText = this.getString(R.string.listening_to, Tool.getColorName(this, this.colorTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, postText);
                this.startActivity(intent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
                break;
            }

            case R.id.refresh:
                // Save the details of the currently displayed page so we can return to it after the
                // refresh.
                this.savePosition();

                // Starts a new expansion through the manager, whose broadcast brings the new list.
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            // Shuffle choices are applied, and leaving handled false also passes them to the
            // superclass.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat choices are applied only when a playlist exists; otherwise the superclass
            // gets the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Scrolls the list to the current track, or tells the user that there is none.
            case R.id.goto_current_track:
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(Audio210097.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and the current track on every pause, so refreshPlaylistView can
     * scroll back to them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePosition();
        retainedInstance = false;
    }

    /**
     * For the info dialog, fills the title and the five optional sections from the trackInfo
     * fields. For the progress dialog, starts the lookup that suits the item: Icecast metadata for
     * live streams, an asset read for packaged files, and a local read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section follows one rule: a non-empty value shows its heading,
                // line and text, and a null or empty value hides all three. Artist, album, year,
                // shoutcast and description all repeat this rule.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll offset is posted so that it is applied after the dialog has
                        // been laid out. It is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Without an item the lookup cannot start, so an error runnable is posted instead.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // A live stream is fetched only when its URL differs from lastBadHtml. A repeated
                // URL opens the dialog at once with empty metadata.
                if (item.streamType.isLive()) {
                    if (isNewHtml(item.url)) {
                        this.trackInfoItem = item;
                        Audio210097TrackCallback callbackObject = new Audio210097TrackCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callbackObject);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.url);
                    } else {
                        // Just show, no need to get the info because we've already tried.
                        showTrackInfo(item, IcecastMetadata.none());
                    }
                } else {
                    this.trackInfoItem = item;
                    Audio210097TrackInfoCallback taskCallback = new Audio210097TrackInfoCallback(this, item);
                    // Assets are opened by path, prefixed with the playlist folder when one is
                    // set; for example, folder "music" and URL "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
                        trackInfoTask = assetTask;
                        try {
                            String assetPathName = item.url;
                            // A recreated screen may get here before its playlist is loaded again.
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                assetPathName = folderName + "/" + assetPathName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPathName);
                            assetTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio210097ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is read from its URL by LocalInfoTask.
                        LocalInfoTask streamTask = new LocalInfoTask(taskCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio210097ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * False for a null URL and for the URL stored in lastBadHtml, true for any other. While
     * lastBadHtml is null, every non-null URL counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler, which was
     * created on the thread that built this activity. With metadata, the title gets two line
     * breaks and the now-playing text when that text is non-empty. The shoutcast section gets five
     * lines: online status, current and unique listeners, peak, maximum and bitrate. Artist, album
     * and year are always set empty here, so their sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final IcecastMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // rebuilds it.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (metadata != null && metadata != IcecastMetadata.none()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Dispatches on the id of the clicked view.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this screen's playlist to the service and asks it to play the current
            // index, or index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Solbera.PengabdiSetan.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Solbera.PengabdiSetan.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // the selection moves in the local playlist and the list is redrawn, and without a
                // playlist a toast reports the problem.
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    this.setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                String note;
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast at each step.
                switch (mode) {
                    case OFF:
                        note = getString(R.string.repeating_current_song);
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(mode, note);
                        break;

                    case ONE_TRACK:
                        note = getString(R.string.repeating_all_songs);
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(mode, note);
                        break;

                    case ALL_TRACKS:
                        note = getString(R.string.repeat_is_off);
                        mode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(mode, note);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * True when the service's current playlist matches this screen's playlist, whether or not
     * audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getCurrentPlaylist());
    }

    /**
     * Hands the playlist to the manager through its static current playlist before starting the
     * SAVE action. The file name is the same one startPlaylistLoad reads.
     */
    private void persistPlaylist() {
        Intent intent = new Intent("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.action.SAVE", null, this, Audio210097_PlaylistManager.class);
        intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", "Audio210097_playlist.json");
        Audio210097_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to load the saved file, passing the age limit in milliseconds;
     * PlaylistManagerReceiver handles the replies.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.action.LOAD", null, this, Audio210097_PlaylistManager.class);
        intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", "Audio210097_playlist.json");
        intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Second permission step. It stores the request, then asks for external storage write access
     * with the type as the request code, so onRequestPermissionsResult can map it back. When the
     * system suggests a rationale, a confirm dialog comes first, and declining or dismissing it
     * clears the pending request. With the permission already held, the sound is set at once.
     */
    private void requestStorageAndSet(final int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // YES button was clicked.
                                        ActivityCompat.requestPermissions(Audio210097.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // NO button was clicked.
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });


            } else {

                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // We already have the permission, so just go on.
            // Request types 1, 2 and 3 map to the ringtone, notification and alarm types.
            switch (type) {
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23; below that this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First permission step. It stores the request and, after the user confirms, opens the system
     * screen that grants this package write access to system settings. Request code 50 brings the
     * answer to onActivityResult.
     */
    private void requestWriteSettings(final int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // YES button was clicked.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.Solbera.PengabdiSetan"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // NO button was clicked.
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });

    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On return from the settings screen the permission is checked again. If it was
            // granted and a request is pending, the storage step runs with the stored type and
            // index; otherwise the pending request is dropped.
            case 50: {
                if (this.canWriteSettings()) {
                    // The WRITE SYSTEM SETTINGS permission was granted.
                    if (this.pendingType != -1 && this.pendingIndex != -1) {
                        this.requestStorageAndSet(this.pendingType, this.pendingIndex);
                    }
                } else {
                    // The WRITE SYSTEM SETTINGS permission was not granted.
                    this.pendingType = -1;
                    this.pendingIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones only, that the device is a phone. The
     * first failed check shows its toast. If all pass, the item, the playlist folder and the sound
     * type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mounted) {
            if (playlist != null) {
                // An out-of-range index yields no item and the could-not-get-item toast.
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.streamType.isLive()) {

                        // Ringtones need a phone radio; notification and alarm sounds are allowed
                        // on any device.
                        boolean isPhone = isPhoneDevice();
                        if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Solbera.PengabdiSetan.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Solbera.PengabdiSetan.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.Solbera.PengabdiSetan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // True when there is no telephony manager or the device has a phone radio.
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only the ringtone, notification and alarm types; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String result;
        switch (type){
            case RingtoneManager.TYPE_RINGTONE:
                result = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Joins the title with whichever of artist, album and year are non-empty, in brackets and
     * separated by commas, then appends the URL for remote items. For example, title "Song",
     * artist "Band" and year "1999" with no album give "Song (Band, 1999)". Without a title the
     * URL is used, and with neither the empty string; the result always passes through the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText;
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            nowPlayingText = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean includeArtist = artist != null && artist.length() > 0;
            boolean includeAlbum = album != null && album.length() > 0;
            boolean includeYear = year != null && year.length() > 0;
            if (includeArtist || includeAlbum || includeYear) {
                nowPlayingText += " (";
                if (includeArtist) {
                    nowPlayingText += artist;
                    if (includeAlbum) {
                        nowPlayingText += ", " + album;
                    }
                    if (includeYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (includeAlbum) {
                    nowPlayingText += album;
                    if (includeYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (includeYear) {
                    nowPlayingText += year;
                }

                nowPlayingText += ")";
            }
            if (audioItem.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += audioItem.url;
            }
        } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
            nowPlayingText = audioItem.url;
        } else {
            nowPlayingText = "";
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Connection for the audio service. On connect it takes the service object, updates the
     * controls and reconciles the two playlists.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.reference.get();
            audioBound = true;

            Audio210097.this.updateSeekBar();

            // A paused player makes the current time blink right away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already holds a non-empty playlist that matches this one, the screen
            // adopts the service's instance, so both see the same position and state. If the
            // service holds none, it gets this screen's playlist without autoplay. A service
            // playlist that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // The current playlist is the same as the playlist in the service. Copy
                        // the service playlist over the current one.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio210097.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that was waiting for the service now starts the first track.
                if (refreshPending) {
                    playIndex(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag drops here; the service object stays until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it takes the service and asks it to use this
     * screen's cache file; on disconnect the cache store is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCache = (AudioCacheService)binder.reference.get();
            cacheBound = true;
            audioCache.requestCacheFile("Audio210097_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * True only when the cache service is known, the URI is non-empty and the file path the
     * service reports exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return audioCache != null && uri != null && uri.length() > 0 && new File(audioCache.getFilePath(uri)).exists();
    }

    // Brings the cache states of the playlist items in line with the player; returns whether any changed.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before the task runs, since doInBackground reads the playlist, the cache and
         * the service through it.
         */
        Audio210097 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Walks every playlist item, checking isCancelled before each one. Cached flags are
            // cleared when files are not kept or are gone, queued downloads are restarted when
            // that is allowed, PLAYING or STREAMING marks on items other than the current one
            // become STOPPED, and the item the service is on gets STREAMING, PLAYING or PAUSED.
            // Without a service, only the cached flags are checked.
            boolean updated = false;

            if (activity.playlist != null && activity.audioCache != null) {
                AudioItem audioItem;
                boolean keepCache = CacheSettings.keepCachedFiles();
                boolean autoDownload = CacheSettings.resumeQueuedDownloads();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getCurrentPlaylist());
                    AudioItem currentAudioItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLength = activity.playlist.size();
                    for (int n = 0; n < playlistLength && !isCancelled(); n++) {
                        audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean isCurrent = audioItem.isSameItem(currentAudioItem);
                            if (activity.audioCache.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCache.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!keepCache || !activity.hasCachedFile(fromUri)) {
                                        activity.audioCache.setCached(fromUri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
                                        activity.audioCache.download(audioItem.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsPlaying || !isCurrent) {
                                        activity.audioCache.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if (playlistIsPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCache.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    // Any playing or paused current item counts as a change, so
                                    // the list is redrawn on every run during playback.
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistLength = activity.playlist.size();
                    for (int n = 0; n < playlistLength && !isCancelled(); n++) {
                        audioItem = activity.playlist.getItem(n);
                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            if (activity.audioCache.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCache.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!keepCache || !activity.hasCachedFile(fromUri)) {
                                        activity.audioCache.setCached(fromUri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean result is read back by onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws the list only when an update happened and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object obj) {
            Boolean updated = (Boolean)obj;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Add the buttons
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the ringtone service's result broadcasts while the screen is started; neither
     * outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Solbera.PengabdiSetan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No feedback is shown when the sound was set.
            } else if ("com.Solbera.PengabdiSetan.SetRingtoneService.ERROR".equals(action)) {
                // No feedback is shown on errors.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles player broadcasts only while the service holds this screen's playlist, and drops all
     * others.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio210097.this.isPlaylistPlaying()) {
                if ("com.Solbera.PengabdiSetan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.STATE");
                    intent.getIntExtra("com.Solbera.PengabdiSetan.extra.PLAYER_TYPE", 0);

                    // The state extra must name an AudioService.PlaybackState constant, because
                    // valueOf throws for any other name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the seek bar and the time to zero, shows the play button,
                        // stops the blinking with the time left visible, and blanks the title
                        // unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(Audio210097.this.getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused keeps the position and starts blinking the time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // Preparing shows the new now-playing text and resets the position and the
                        // time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // After every state change the list is redrawn, so the rows can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.Solbera.PengabdiSetan.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only while the seek bar is cached, and onStop
                    // clears that cache.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.Solbera.PengabdiSetan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.Solbera.PengabdiSetan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty text is blanked while the player
                    // is stopped and the title shows something other than no_track.
                    String nowPlayingText = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio210097.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio210097.this.getString(R.string.no_track);
                    }
                    setTitleText(nowPlayingText);

                } else if ("com.Solbera.PengabdiSetan.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do

                } else if ("com.Solbera.PengabdiSetan.broadcast.ERROR".equals(action)) {
                    // Player errors replace the title text.
                    String message = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's replies. A loaded or expanded playlist replaces the screen's
     * one, a missing saved playlist triggers an expansion, and a failed expansion hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before the field is replaced: true when the
                // service has no playlist or its playlist matches the old one.
                boolean playlistIsPlaying = Audio210097.this.audioService != null && (Audio210097.this.audioService.getCurrentPlaylist() == null || Audio210097.this.audioService.getCurrentPlaylist().matches(Audio210097.this.playlist));
                Playlist.RepeatMode repeatMode = Audio210097.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio210097.this.getShuffleMode();
                Playlist playlist = Audio210097_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The manager's playlist is adopted, but the repeat and shuffle modes read
                    // from preferences replace the ones it carries.
                    Audio210097.this.playlist = playlist;
                    Audio210097.this.playlist.repeatMode = repeatMode;
                    Audio210097.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio210097.this.playlist);

                    // Update the list.
                    refreshPlaylistView();

                    // Update the REPEAT and SHUFFLE indicators.
                    Audio210097.this.updateShuffleIndicator(Audio210097.this.getShuffleMode());
                    Audio210097.this.updateRepeatIndicator(Audio210097.this.getRepeatMode());

                    // Save the playlist.
                    persistPlaylist();

                    // Only a service that was on the old playlist, or on none, is switched to the
                    // new one.
                    if (playlistIsPlaying) {
                        Audio210097.this.audioService.setPlaylist(Audio210097.this.playlist);
                        Audio210097.this.audioService.startIndex = 0;
                    }
                    Audio210097.this.updateSeekBar();
                    if (Audio210097.this.audioService != null && Audio210097.this.isPlaylistPlaying()) {
                        if (Audio210097.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (Audio210097.this.blinkTimer != null) {
                                Audio210097.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to load, so expand the playlist.
                Audio210097.this.expandPlaylist();
            } else if ("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save is started here, since
                // expandPlaylist asked the manager to save after expanding. The spinner is hidden
                // even when no playlist came back.
                boolean playlistIsPlaying = Audio210097.this.audioService != null && (Audio210097.this.audioService.getCurrentPlaylist() == null || Audio210097.this.audioService.getCurrentPlaylist().matches(Audio210097.this.playlist));
                Playlist.RepeatMode repeatMode = Audio210097.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio210097.this.getShuffleMode();
                Playlist playlist = Audio210097_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio210097.this.playlist = playlist;
                    Audio210097.this.playlist.repeatMode = repeatMode;
                    Audio210097.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio210097.this.playlist);

                    // Update the RecyclerView.
                    refreshPlaylistView();

                    // Update the REPEAT and SHUFFLE indicators.
                    Audio210097.this.updateShuffleIndicator(Audio210097.this.getShuffleMode());
                    Audio210097.this.updateRepeatIndicator(Audio210097.this.getRepeatMode());

                    if (playlistIsPlaying) {
                        Audio210097.this.audioService.setPlaylist(Audio210097.this.playlist);
                        Audio210097.this.audioService.startIndex = 0;
                    }
                }
                Audio210097.this.hideRefreshAction();
            } else if ("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio210097.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores null or empty messages, and reuses one Toast, changing only its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping its place. If the service holds a playlist
     * that is not equal to this screen's and does not match the new one, the method returns
     * without handing anything over. Otherwise the service's current track is found in the new
     * playlist and made current, and the service's playback state is copied before the playlist
     * goes to the service.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();

                    // Find the service's current item in the new playlist when the service
                    // index doesn't point at it.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // For example, the service is on index 3, but that slot no longer holds
                        // the track it is playing, which sits at 5 in the new list; indexOf
                        // returns 5, and the URL search runs only when the item itself is not
                        // found.
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUrl(item.url);
                            }
                        }
                    }

                    // An index still at -1 after both searches leaves the current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied both when the playlists are equal and when they only match.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The stored preference decides, and OFF is the default when nothing is stored. valueOf never
     * returns null, so the fallbacks below run only when the preferences object is null, and an
     * unknown stored name throws.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Solbera.PengabdiSetan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the playlist, updates the indicator, stores the mode
     * with a synchronous commit, and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Solbera.PengabdiSetan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Solbera.PengabdiSetan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String shuffleModeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on this screen's playlist and shuffles it when the mode is SHUFFLE. The
     * service's playlist gets the mode too, and it is shuffled as well only when sameTracks
     * reports a difference from this screen's playlist, or when this screen has none. The
     * indicator, the stored mode and the message then follow as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getCurrentPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.sameTracks(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Solbera.PengabdiSetan.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the indicator color. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the control color; in ALL_TRACKS the
     * second color filter replaces the first.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the indicator color; SHUFFLE keeps the current icon and
     * switches to the control color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode){
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Colors the player controls; -1 takes the color from the toolbar theme.
    private void applyThemeColors(int color) {
        // The control color comes from the argument, or from the toolbar theme for -1. The
        // indicator color starts equal to it and becomes the theme's secondary color when the
        // theme is set. Shuffle and repeat take the indicator color and every other control takes
        // the control color; updateRepeatIndicator later recolors repeat for ONE_TRACK and
        // ALL_TRACKS.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.resolveColor(ThemeUtils.getThemeValue(this, toolbarTheme));
            }
        } else {
            controlColor = color;
        }
        indicatorColor = controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.resolveSecondaryColor(ThemeUtils.getThemeValue(this, themeId), controlColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlColor);
        }
    }

    /**
     * Makes the row current, then plays it only when the adapter has an item there and a service
     * object is known. The service gets this playlist without autoplay and a play action with the
     * row index. Without a binding, the same intent is used to bind; otherwise the seek bar is
     * refreshed.
     */
    private void playIndex(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.Solbera.PengabdiSetan.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Dropping the title view makes the next updateSeekBar refill the title for the new
            // track.
            trackTitleView = null;

            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Looks the view up on first use and caches it, and does nothing while the layout lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Ticks once a second while the player plays, reposting itself each time; it stops when
     * playback stops or the seek bar is dropped. A position of -1 shows 0:00, and the seek bar
     * clamps the -1 progress to its minimum.
     */
    private Runnable seekProgressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressRunnable, 1000l);
                    }
                }
            }
        }
    };

    /**
     * Always looks the seek bar up again, and enables it only while the service holds this
     * screen's playlist. Then, if the player is active, the maximum, title, position and total
     * time come from the service, and the tick starts while it plays. A user drag seeks only when
     * the service still holds this playlist, but it always updates the shown time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressRunnable, 1000l);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause when selected is true and the service holds
     * this screen's playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean selected) {
        boolean playing = selected && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is kept in statusText even when the title view cannot be found, so saved state and
     * later comparisons still see it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use, with this activity as the row click and context-menu
     * listener, and later only swaps its playlist. The list then scrolls to the row saved by
     * savePosition. A pending refresh plays the first track when the player is stopped, or paused
     * on another playlist, and is then cleared.
     */
    private void refreshPlaylistView() {
        RecyclerView.Adapter adapter;
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio210097);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }
            // Scroll to the last saved list position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.matches(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    this.playIndex(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index, in this activity's private preferences with a
     * synchronous commit.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int currentPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager with a playlist that carries this screen's storage key and modes, then
     * asks it to expand the four resource arrays and save the result under the shared file name.
     * The spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Solbera.PengabdiSetan.Audio210097.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Audio210097_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio210097/playlist_686963_633959_210097";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio210097_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio210097_track_files);
        intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio210097_track_titles);
        intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio210097_track_descriptions);
        intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio210097_track_types);
        intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", "Audio210097_playlist.json");
        intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshAction();
    }

    /**
     * Shows a progress bar in place of the refresh item when that item exists. Otherwise it
     * records the request, so onCreateOptionsMenu shows the spinner once the item is created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Restores the refresh item and clears any pending spinner request; when no item exists, the
     * menu is left untouched.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressPending = false;
    }

    /** Clears a finished track-info lookup, so a rotation does not start it again. */
    void prepareTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    @Override
    public final void onRowClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            this.playIndex(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onRowContextMenu(ContextMenu menu, int index) {
        // Adds entries only for a valid row, with the row index as item id and the action as group
        // id, matching onContextItemSelected: 6 for info (only when the item exists), 1 for
        // ringtone (phones only), 2 for notification, 3 for alarm and 4 for share, each behind its
        // show flag.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
