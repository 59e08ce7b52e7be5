/*
 * Shows a playlist of audio tracks above a set of music controls, and drives playback through a
 * bound AudioService. The playlist comes either straight from resource arrays or from a separate
 * playlist manager service, which loads, expands and saves it and reports back through broadcasts.
 * PlaylistManagerReceiver takes each loaded or expanded list, reconciles it with the list the
 * audio service already holds, and redraws the RecyclerView. Taps on rows and controls become
 * intents to the audio service, whose state broadcasts AudioServiceReceiver turns into seek bar,
 * title and button updates. Shuffle and repeat modes persist in SharedPreferences, and the context
 * menu covers ringtone setting, sharing, downloads and a track info dialog. onStart binds the
 * service and registers the receivers, and onStop undoes both, so the two must stay paired.
 */
package com.Solbera.PengabdiSetan;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Audio playlist activity.
 */
public class Audio210095 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {

    /** Table of private String constants */
    private class PREFS {
        /** Preferences file name */
        static final String FILENAME = "com.Solbera.PengabdiSetan.AudioActivity";
        /** Playlist shuffle mode */
        static final String PLAYLIST_MODE = "PLAYLIST_MODE";
        /** Repeat mode */
        static final String REPEAT_MODE = "REPEAT_MODE";
        /** Current list scroll index */
        static final String INDEX = "listIndex";
        /** Player state */
        static final String PLAYER_STATE = "playerState";
        /** Current track index */
        static final String CURRENT_TRACK = "currentTrack";
    }

    /** Table of this screen's Dialog ID's */
    static class DIALOG_IDS {
        /**
         * Dialog id for the finished track info view. showTrackInfo fills the trackInfo fields and
         * then shows this id, onCreateDialog inflates the audio_track_info layout for it, and
         * onPrepareDialog copies the fields into that layout each time it is shown.
         */
        static final int TRACK_INFO = 2;
        /**
         * Dialog id for the indeterminate progress dialog. Showing it does more than display a
         * spinner: onPrepareDialog reads trackInfoItem for this id and starts the matching
         * background fetch, so trackInfoItem must be set before showDialog is called.
         */
        static final int WAIT = 3;
    }

    /** Static local variables */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /** Static local flags */
    private static boolean autoAdvance = true;

    /** Private local constants */
    private final Handler handler = new Handler();
    /** Default color */
    int defaultColor = -1;
    /**
     * Save track info so we can resume if app is re-started.
     */
    int trackInfoScrollY;
    /**
     * This field and the four below it are written by showTrackInfo and read by onPrepareDialog.
     * onSaveInstanceState stores each one under its own key and onCreate restores it. A null or
     * empty value hides that section's heading, line and text in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds one line per metadata field (online status, current and unique listeners, peak, max,
     * bitrate), joined with the system line separator. It is an empty string when no metadata was
     * found, which hides the section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Asynchronous task fetching track info */
    TrackInfoTask trackInfoTask;
    /**
     * isDifferentFromLast compares a live item's url with this value, and a match makes
     * onPrepareDialog show the dialog without fetching metadata. It is kept in the instance state
     * bundle. Being volatile, a write from any thread is seen by the next read.
     */
    volatile String lastHtml;
    /**
     * 1000 * 60 * 60 * 24 is 86,400,000 milliseconds. The product is computed in int arithmetic
     * before widening to long, and it stays below 2^31. It is passed to loadPlaylist as the
     * maximum age of the saved playlist.
     */
    static final long ONE_DAY = 1000 * 60 * 60 * 24;
    /** Handling of ringtone permission in Android 6.0+ */
    private final static int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * Like the ringtone code above, this and the alarm code serve three roles: the request code
     * for requestPermissions, the value kept in pendingRequestCode, and the switch key in
     * handleStoragePermission and onRequestPermissionsResult. They must stay distinct from each
     * other.
     */
    private final static int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /** Context menu group for the track info item */
    private static final int TYPE_TRACK_INFO = 6;

    /** Private instance variables */
    private AudioCacheStore loadTask;
    /**
     * The activity's own playlist. It is replaced when the manager broadcasts a loaded or expanded
     * list, and when the service connects holding a matching list. It stays null until one of
     * those paths or onCreate builds it, which is why most methods check it first.
     */
    private Playlist playlist;
    /**
     * Set only in onCreateOptionsMenu when refreshNeeded holds, otherwise null.
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshItem; // optional in action bar options_menu
    /** Flag indicating whether the cache service is bound */
    private boolean cacheServiceBound;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It survives recreation through the bundle and is
     * compared with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy. A disconnect clears
     * serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /** Permission request code of the pending action */
    private int pendingRequestCode = -1;
    /** Track index to be used when setting ringtone or alarm */
    private int pendingTrackIndex = -1;
    /**
     * Registered in onStart and unregistered in onStop. It is null while unregistered, which
     * onStart uses to avoid registering twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /** Layout for dialog that shows Track Info ("about stream") text */
    private View trackInfoView;
    /** Current stream type */
    private StreamType streamType = StreamType.STREAM;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it only for
     * playlists that Playlist.isExpandable reports as expandable.
     */
    private boolean refreshNeeded;
    /**
     * Records a spinner request made while refreshItem did not exist yet. onCreateOptionsMenu
     * replays it once the item is found. It is saved in the bundle.
     */
    private boolean refreshAnimating;
    /**
     * A cached title view. Setting it to null makes the next lookup find the view again.
     * updateSeekBar also reads null here as the cue to refresh the title from the service's
     * now-playing text.
     */
    private TextView titleView;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog should be up. The dialog's OK and cancel handlers clear it.
     * It is saved in the bundle and, when restored as true, makes onCreate load the playlist with
     * a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set before the WAIT dialog is shown and cleared
     * when the result is shown or the fetch is cancelled. It is saved as a parcelable so that
     * onPrepareDialog can start the fetch again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Whether the playlist is built by the playlist manager. When true, onStop saves the list and
     * onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshTrackList starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * A single Toast instance that showToast creates on first use and reuses, replacing its text
     * for each message.
     */
    private Toast toast = null;
    /** Active color for UI elements */
    private int activeColor = -536870913;
    /**
     * Recomputed in applyThemeColors from the toolbar theme. It tints the shuffle and repeat
     * indicators when they are off.
     */
    private int inactiveColor = -536870913;
    /**
     * True between onServiceConnected and a disconnect or onStop. playTrackAt and onStart read it
     * to decide whether to bind.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call. onStop unbinds whenever it is set, so a bind that has
     * not connected yet is released too, and both flags are reset.
     */
    private boolean bindRequested = false;
    /**
     * The ringtone, notification, alarm and share flags gate both which context menu entries are
     * added and whether their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShare = true;

    /**
     * Flipped on each blink timer tick, so the current time text alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    // Music Controller
    private ImageButton playButton;
    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate. Its visibility is always the
     * opposite of playButton.
     */
    private ImageButton pauseButton;
    /**
     * Looked up again on every updateSeekBar call and nulled in onStop. Once it is null,
     * progressUpdater stops rescheduling itself.
     */
    private SeekBar seekBar;
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Receives the audio service binding started in onStart or playTrackAt. On connect it
     * reconciles the activity playlist with the service playlist and brings the controls up to
     * date.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its reference, so
            // the bound service must return that binder type.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();

            serviceBound = true;
            updateSeekBar();

            // A paused service should show a steady time, so any blinking left from an earlier
            // state is stopped.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // There are three cases. If the service holds no list, it gets the activity list. If
            // its list matches, the activity adopts the service's instance so both sides share one
            // object. Otherwise the service keeps playing another playlist and nothing is swapped.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getCurrentPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // No service playlist yet, so hand over the activity playlist
                    audioService.setPlaylist(playlist);
                    // A start index of 0 and autoplay off let the service hold the list without
                    // starting a stream, so playback waits for the user.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false); // Don't launch stream until user taps play
                } else if (playlist.matches(serviceList)) {
                    // From here on the activity works on the service's own playlist object, and
                    // the adapter is pointed at it so the rows draw from that instance.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false); // Don't launch stream until user taps play
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A refresh that was deferred until the service was reachable now starts the first
                // track once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators read the saved modes from preferences, not from either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService still points at the old service.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // As with the audio service, the binder must be a ServiceBinder whose reference yields
            // the cache service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();

            cacheServiceBound = true;

            // Asks the cache service to use the named cache file for this screen.
            cacheService.requestCacheFile("Audio210095_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping loadTask on disconnect keeps nothing tied to the old service instance.
            loadTask = null;
        }
    };
    /**
     * Makes the current time text blink. Each tick shows or hides the view according to blinkOn
     * and then flips the flag. Starting with blinkOn false, the first tick hides the text and the
     * second shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The ternary reduces to plain negation, so true becomes false and false becomes
                // true.
                blinkOn = !blinkOn ? true : false;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text, then posts itself again 1000 ms later for as long as
     * the service reports it is playing. A stop, or a null seekBar after onStop, ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text is reset to 0:00
                    // rather than formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The runnable is posted on the seek bar, so it runs on that view's UI
                        // thread.
                        seekBar.postDelayed(Audio210095.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns formatted string for status bar.
     * @param item the current audio item
     * @return formatted string for status bar
     */
    private String formatTrackTitle(AudioItem item) {
        // Builds the share and status line. With title "Song", artist "Ann", no album and year
        // "1999", the result is "Song (Ann, 1999)". A remote item then gets a space and its url
        // appended. An empty title falls back to the bare url.
        String formatted = "";

        if (item != null) {
            final String trackTitle = item.title;

            if (trackTitle == null || trackTitle.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    formatted = item.url;
                }
            } else {
                formatted = trackTitle;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Inside the parentheses the parts keep the order artist, album, year, joined by
                // ", ". Only the parts that are present appear, so album and year alone give
                // "(Album, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    formatted += " (";
                    if (hasArtist) {
                        formatted += artist;
                        if (hasAlbum) {
                            formatted += ", " + album;
                        }
                        if (hasYear) {
                            formatted += ", " + year;
                        }
                    } else if (hasAlbum) {
                        formatted += album;
                        if (hasYear) {
                            formatted += ", " + year;
                        }
                    } else if (hasYear) {
                        formatted += year;
                    }
                    formatted += ")";
                }

                // The url is appended only for remote items, which lets the shared text carry a
                // link to the stream.
                if (item.isRemote()) {
                    if (formatted.length() > 0) {
                        formatted += " ";
                    }
                    formatted += item.url;
                }
            }
        }

        // The assembled text is placed into the listening_to string resource. A null item gives an
        // empty argument, not an empty result.
        return getString(R.string.listening_to, formatted);
    }

    /**
     * Checks for storage permissions.
     * @param requestCode request code specific to the user's action
     */
    private void handleStoragePermission(int requestCode, final int trackIndex) {
        // The pending code and index are stored first because the grant can arrive later through
        // the rationale dialog and onRequestPermissionsResult, which read them from these fields.
        // Each path resets them to -1 once it is done.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permitted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission already granted, the action runs at once and the pending values
        // are cleared.
        if (permitted == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                // An unknown request code does nothing, but the pending fields are still cleared
                // below.
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button requests the permission again using the stored
                // pendingRequestCode. The negative button, any other button and the back key clear
                // the pending state, so a later grant finds nothing to act on.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // showConfirmDialog gives this listener to both buttons, so the
                                // button id is what tells OK from cancel.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // ...request the permission.
                                        ActivityCompat.requestPermissions(Audio210095.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param maxAgeMillis maximum age of the saved playlist
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Starts the playlist manager with a LOAD action, the playlist JSON file name and a max
        // age. The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and the latter leads to expandPlaylist.
        final Intent loadPlaylistIntent = new Intent(
                "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.action.LOAD", null,
                this, Audio210095_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME",
                "Audio210095_playlist.json");
        loadPlaylistIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadPlaylistIntent);
    }

    /** Displays special dialog that shows available track metadata */
    void showTrackInfo(final AudioItem item, final IcecastMetadata metadata) {
        // Clearing the task and item first marks the fetch as finished, so a cancel or recreation
        // does not act on it again.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on the thread that constructed
            // the activity, whatever thread called this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_IDS.WAIT);

                    // none() is compared by identity, so only that shared instance, or null,
                    // counts as having no metadata.
                    if (metadata != null && metadata != IcecastMetadata.none()) {
                        final String newline = System.getProperty("line.separator");

                        // When the stream reports something now playing, the title becomes the
                        // item title, a blank line, and the now-playing text.
                        if (metadata.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + newline +
                                    newline + metadata.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The online status line is chosen by whether metadata.online is nonzero.
                        // The listener counts and bitrate follow, each on its own line.
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += metadata.online != 0 ?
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

                    // Artist, album and year are reset to empty here, which hides those three
                    // sections of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description scroll starts at the top for a fresh result. Only a restored
                    // value from the bundle puts it elsewhere.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_IDS.TRACK_INFO);

                    isDifferentFromLast(item.url);
                }
            });
        }
    }

    /**
     * Displays a confirmation dialog.
     * @param message message to be displayed
     * @param positive onClick handler for the dialog buttons
     * @param dismissed onCancel handler for when the dialog is dismissed via BACK button
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener positive,
                                   final DialogInterface.OnCancelListener dismissed) {
        // The same listener serves the positive and the negative button, and the cancel listener
        // covers the back key. Callers therefore switch on the button id and must clear their
        // pending state in both of the non-positive paths.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive)
                .setOnCancelListener(dismissed);

        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Sets the specified shuffle mode on the activity and service playlists and saves it.
     * @param mode {@link Playlist.ShuffleMode#SEQUENTIAL} or {@link Playlist.ShuffleMode#SHUFFLE}
     * @param message user message to be displayed with a Toast, if any
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // The mode is applied to the activity list and then to the service list. Choosing SHUFFLE
        // reshuffles the lists immediately, while SEQUENTIAL only changes the mode field.
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getCurrentPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service list is shuffled on its own only when sameTracks reports it does not hold
        // the activity list's tracks, or when there is no activity list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.sameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator follows the requested mode even when neither playlist exists.
        updateShuffleIndicator(mode);

        // Save mode to sharedPref
        final SharedPreferences settings = getSharedPreferences(PREFS.FILENAME, MODE_PRIVATE);
        // The mode is stored under PLAYLIST_MODE as its enum name, which getShuffleMode turns back
        // with valueOf. commit writes synchronously.
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS.PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the shuffle indicator based on the current shuffle mode.
     * @param mode {@link Playlist.ShuffleMode#SEQUENTIAL} or {@link Playlist.ShuffleMode#SHUFFLE}
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only retints the current drawable. SEQUENTIAL and any other value reset the
            // shuffle icon and apply the inactive color.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Updates the repeat indicator based on the current repeat mode.
     * @param mode {@link Playlist.RepeatMode#OFF}, {@link Playlist.RepeatMode#ONE_TRACK},
     * or {@link Playlist.RepeatMode#ALL_TRACKS}
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            // ALL_TRACKS and OFF use the plain repeat icon and differ only in tint. ONE_TRACK
            // switches to the repeat-one icon with the active tint.
            switch (mode) {
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the specified repeat mode on the service and activity playlist and saves it.
     * @param mode {@link Playlist.RepeatMode#OFF}, {@link Playlist.RepeatMode#ONE_TRACK},
     * or {@link Playlist.RepeatMode#ALL_TRACKS}
     * @param message user message to be displayed with a Toast, if any
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The service gets the mode first so that playback follows it at once. The playlist copy
        // is then kept so that the mode is saved with the playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        /**
         * Set in playlist so it will be written to the playlist file.
         */
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The indicator updates even when neither the service nor the playlist exists.
        updateRepeatIndicator(mode);

        // Save mode to sharedPref
        final SharedPreferences settings = getSharedPreferences(PREFS.FILENAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS.REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the play and pause buttons as appropriate.
     * Can be called in either playing or paused state to update button visibility.
     * @param playing true if the activity is currently in a playing state, false otherwise
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing state counts only when the service holds this activity's playlist. For
        // example, playing=true while the service plays another screen's list gives isPlaying
        // false, so the play button shows and the pause button hides.
        final boolean isPlaying = playing && isPlayingCurrentPlaylist() ? true : false;

        // Each button is looked up on first use and cached in its field.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether the given value differs from the last stored one.
     * @param html the value to compare
     * @return {@code true} if the value is not null and differs from the last stored one
     */
    private boolean isDifferentFromLast(final String html) {
        // A null argument always gives false. While lastHtml is null, any non-null value gives
        // true.
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Asks the user to allow writing system settings.
     * @param requestCode request code specific to the user's action
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Stores the action and track so that onActivityResult can resume them after the system
        // settings screen returns with request code 50.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for writing settings. Its result goes to
                                // onActivityResult, which checks canWriteSettings again before
                                // going on.
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.Solbera.PengabdiSetan"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** Displays a user message */
    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass optional text directly.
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
     * Adjusts the colors of the UI controls using the specified theme color.
     * @param themeColor the theme color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int themeColor) {
        // -1 means the color is taken from the toolbar theme. If that theme attribute resolves to
        // 0, activeColor keeps its previous value.
        if (themeColor == -1) {
            final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.activeColor =
                        ThemeUtils.resolveColor(ThemeUtils.getThemeValue(this, resId));
            }
        } else {
            this.activeColor = themeColor;
        }

        // The inactive color starts equal to the active one, and is replaced by the theme's
        // secondary color when a toolbar theme exists.
        this.inactiveColor = this.activeColor;
        final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.inactiveColor = ThemeUtils.resolveSecondaryColor(ThemeUtils.getThemeValue(this, resId),
                    this.activeColor);
        }

        // The transport buttons, title, current time and total time take the active color. The
        // shuffle and repeat indicators take the inactive color, which the update methods override
        // for modes that are on.
        ImageView controlIcon = (ImageView) findViewById(R.id.play);
        if (controlIcon != null) {
            controlIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.pause);
        if (controlIcon != null) {
            controlIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Title text and current progress
        TextView stateText = (TextView) findViewById(R.id.track_title);
        if (stateText != null) {
            stateText.setTextColor(this.activeColor);
        }
        stateText = (TextView) findViewById(R.id.time_current);
        if (stateText != null) {
            stateText.setTextColor(this.activeColor);
        }
        controlIcon = (ImageView) findViewById(R.id.prev);
        if (controlIcon != null) {
            controlIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.next);
        if (controlIcon != null) {
            controlIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Playlist shuffle and repeat mode buttons
        controlIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlIcon != null) {
            controlIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlIcon != null) {
            controlIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Total time text
        stateText = (TextView) findViewById(R.id.time_total);
        if (stateText != null) {
            stateText.setTextColor(this.activeColor);
        }
    }

    /**
     * Sets the ringtone, notification sound, or alarm from an item based on the specified type.
     * @param trackIndex the track index
     * @param ringtoneType {@link android.media.RingtoneManager#TYPE_RINGTONE},
     * {@link android.media.RingtoneManager#TYPE_NOTIFICATION}, or
     * {@link android.media.RingtoneManager#TYPE_ALARM}
     */
    private void setRingtoneFromItem(final int trackIndex, final int ringtoneType) {
        // Guards run in order: external storage mounted, a playlist present, a valid index, a
        // non-null item, a non-live stream, and phone capability for the ringtone type. The first
        // guard that fails shows a long toast and stops. Only when all pass is SetRingtoneService
        // started.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // A live stream has no fixed file to install as a sound, so it is refused with
                    // a message naming the requested type.
                    if (item.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                          getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone-capable device. Notification and
                        // alarm sounds go ahead on any device.
                        if (isVoiceCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder and the ringtone
                            // type as extras. Its outcome is broadcast to SetRingtoneReceiver.
                            final Intent setRingtoneIntent = new Intent(this,
                                    SetRingtoneService.class);

                            setRingtoneIntent.putExtra(
                                    "com.Solbera.PengabdiSetan.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            setRingtoneIntent.putExtra(
                                    "com.Solbera.PengabdiSetan.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.Solbera.PengabdiSetan.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                              getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at the given index through the audio service.
     * @param index the zero-based index into the adapter
     */
    private void playTrackAt(final int index) {
        // The current index is set before anything else so the list shows the new selection even
        // if the service is not reachable yet.
        if (playlist != null) {
            // Update list selection
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so the adapter must already hold the playlist. Without
        // an adapter or a service, nothing is started.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(index);
        }
        if (trackItem != null && audioService != null) {
            // The service receives the whole playlist with autoplay off. Playback then starts only
            // because of the explicit play intent carrying TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.Solbera.PengabdiSetan.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView lets the next updateSeekBar look the view up again and reload the
            // now-playing text.
            titleView = null;
            // The bind is made only when not yet bound, and bindRequested is set so that onStop
            // unbinds it. An existing binding just refreshes the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the analytics event name.
     */
    private static String buildEventName() {
        // Gives "audio_event": the lower-cased "Audio" followed by the suffix.
        final String suffix = "_event";

        return "Audio".toLowerCase() + suffix;
    }

    /** Returns the string label for the specified type */
    private String getTypeLabel(final int type) {
        String typeLabel;

        // Only the three RingtoneManager types have labels. Any other value throws
        // IllegalArgumentException, so the ringtone paths must pass one of these three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeLabel = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeLabel;
    }

    /**
     * Set the title text.
     * @param text the title text
     */
    private void setTrackTitle(String text) {
        // The text is kept in statusText even when the view is missing, so it can be saved in the
        // bundle and compared against later.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /** Asks the playlist manager to expand the playlist. */
    private void expandPlaylist() {
        // Builds the input playlist from the storage key, the current saved modes and this class
        // name, and places it in the manager's static slot before starting the EXPAND action,
        // which reads it. The resource array ids name the files, titles, descriptions and types.
        // The result is saved to the JSON file and announced by a PLAYLIST_EXPANDED broadcast.
        final Intent buildIntent = new Intent(
                "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio210095_PlaylistManager.class);

        // Create playlist for the playlist manager
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio210095/playlist_686963_633959_210095";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        final Playlist inputList = expander.build();
        // This must come before startService, because the manager reads its input from this static
        // slot.
        Audio210095_PlaylistManager.setCurrentPlaylist(inputList);

        buildIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio210095_track_files);
        buildIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio210095_track_titles);
        buildIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio210095_track_descriptions);
        buildIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio210095_track_types);
        buildIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME",
                "Audio210095_playlist.json");
        buildIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(buildIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshProgress.
        showRefreshProgress();
    }

    /** Refresh the track list and update the player if appropriate. */
    private void refreshTrackList() {
        // Does nothing without a RecyclerView. The first call creates the adapter and later calls
        // only swap in the current playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio210095));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Position list - do this AFTER setting list adapter
            final SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            // The scroll position comes from the activity's own preferences (getPreferences),
            // which are separate from the PREFS.FILENAME file that holds the modes. It is applied
            // after the adapter is set so the position exists.
            if (settings != null) {
                final int index = settings.getInt(PREFS.INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A deferred refresh plays track 0 only when the service is stopped, or paused on some
            // other playlist. A paused activity playlist is left paused.
            if (pendingRefresh && playlist != null && audioService != null) {
                // Is the current playlist the activity playlist?
                final boolean isActivityPlaylist = playlist.matches(audioService.getCurrentPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isActivityPlaylist)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Returns the repeat mode, preferring the saved value, if any.
     * @return repeat mode. {@link Playlist.RepeatMode#OFF}, {@link Playlist.RepeatMode#ONE_TRACK},
     * or {@link Playlist.RepeatMode#ALL_TRACKS}
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Returns the saved name when one exists, and OFF when none was saved. valueOf throws
        // IllegalArgumentException for a stored name that is not a RepeatMode constant. The
        // playlist and service fallbacks apply only when the preferences object is null.
        Playlist.RepeatMode repeatMode = null;

        // Restore last-used mode
        final SharedPreferences settings = getSharedPreferences(PREFS.FILENAME, MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREFS.REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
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
     * Returns the shuffle mode, preferring the saved value, if any.
     * @return shuffle mode. {@link Playlist.ShuffleMode#SEQUENTIAL} or {@link Playlist.ShuffleMode#SHUFFLE}.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Works the same way as getRepeatMode: the saved name under PLAYLIST_MODE with SEQUENTIAL
        // as its default, and the playlist or service fallbacks only when the preferences object
        // is null.
        Playlist.ShuffleMode shuffleMode = null;

        // Restore last-used mode
        final SharedPreferences settings = getSharedPreferences(PREFS.FILENAME, MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(PREFS.PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /** Saves list position, current track index and player state to persistent memory. */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // This is the first fully visible row. It is -1 when no row is fully visible, as on an
            // empty list, and is then stored as 0.
            int listIndexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndexToSave == -1) {
                listIndexToSave = 0;
            }

            // Store persistent memory
            final SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // The list index, playback state name and current track index go to
                    // getPreferences, the same store refreshTrackList reads the index from. The
                    // state and track are written only when a playlist exists.
                    editor.putInt(PREFS.INDEX, listIndexToSave);
                    if (playlist != null) {
                        editor.putString(PREFS.PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS.CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The result is true whenever the service's current playlist matches this activity's
        // playlist, whatever the playback state. Callers that need actual playback combine it with
        // isPlaying.
        boolean isPlaying = false;

        // Is the playlist ours to manage?
        if (audioService != null
                && playlist != null
                && playlist.matches(audioService.getCurrentPlaylist())) {
            isPlaying = true;
        }

        return isPlaying;
    }

    /** Is the device possibly phone capable? */
    private boolean isVoiceCapable() {
        final TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as capable. Only a reported PHONE_TYPE_NONE returns
        // false.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Starts the progress "animation" on the refresh action. */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            // An indeterminate ProgressBar replaces the refresh icon. When the menu item does not
            // exist yet, the flag is set so that onCreateOptionsMenu can show the spinner later.
            MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /** Stops the progress "animation" on the refresh action */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshAnimating = false;
    }

    /** Clears a finished track-info lookup, so a rotation does not start it again. */
    void prepareTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    private boolean canWriteSettings() {
        boolean permitted;
        // Writing system settings needs a runtime grant from API 23 on. Older versions report it
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        } else {
            permitted = true;
        }

        return permitted;
    }

    /** Show progress bar and timer depending upon state */
    private void updateSeekBar() {
        // The seek bar is looked up again on each call because onStop nulls it. Without the view,
        // nothing else here runs, including the play and pause button update.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The bar is enabled only while the service holds this activity's playlist. Otherwise it
        // is disabled and left as is.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isActive()) {
                seekBar.setMax(audioService.getDuration());

                // The title is reloaded from the service only when titleView is null, which
                // playTrackAt and onStop arrange.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // The service reports -1 for an unknown position or duration, and each is shown as
                // 0:00.
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                final int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Updates itself every second
                if (audioService.isPlaying()) {
                    // This starts the one-second progressUpdater chain, which keeps going while
                    // the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar,
                                                    int progress, boolean fromUser) {
                    // Only drags by the user seek, and only when the service plays this playlist.
                    // The time label follows the drag in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        // Display current position in view
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update the play and pause buttons visibility
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Another screen's playlist, or no service at all, leaves the bar disabled.
            seekBar.setEnabled(false);
        }
    }

    /** Asks the playlist manager to save the playlist. */
    private void savePlaylist() {
        // The activity playlist is placed in the manager's static slot before SAVE starts, because
        // the manager writes that slot to the JSON file. The PLAYLIST_SAVED reply is ignored.
        final Intent saveIntent = new Intent(
                "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.action.SAVE", null,
                this, Audio210095_PlaylistManager.class);
        saveIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME",
                "Audio210095_playlist.json");

        Audio210095_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    public final void onRowClick(final int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            final String eventName = buildEventName();
            final String label = getActivityTitleForAnalytics();

        }
    }

    @Override
    public final void onRowContextMenu(ContextMenu menu, final int position) {
        String menuTitle;

        // Each entry puts the row position in its item id and the action in its group id (1 to 4,
        // or TYPE_TRACK_INFO), which is how onContextItemSelected recovers both. Invalid positions
        // produce an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menuTitle = item.title;
                menu.setHeaderTitle(menuTitle);
                menu.add(TYPE_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If permitted...
            if (ringtoneEnabled && isVoiceCapable()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio210095_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        // Code 50 comes from requestWriteSettings. If writing is now allowed and an action is
        // pending, the flow continues to the storage permission step. Otherwise the pending action
        // is dropped. Every result is then passed to super.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId;

            viewId = view.getId();

            // Music controller
            if (viewId == R.id.play) {
                // Play hands the activity list to the service and plays the playlist's current
                // index, or 0 without a playlist, with PLAYER_TYPE 0. Without a bound service the
                // tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.Solbera.PengabdiSetan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Solbera.PengabdiSetan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    final String eventName = buildEventName();
                    final String label = getActivityTitleForAnalytics();

                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent as service action intents and take effect whichever
                // playlist the service holds.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, it moves to the previous track itself.
                // Otherwise only the activity's selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Is the playlist ours to manage?
                if (isPlayingCurrentPlaylist()) {
                    // This mirrors the previous button, using a MANUAL advance on the activity
                    // list when the service is not playing it.
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, so it flips whatever was last stored, not the
                // current playlist field.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a matching toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean consumed = false;

        // The item id carries the row position set in onRowContextMenu. An id of -1 is not one of
        // those entries and goes straight to super.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1: { // ringtone
                if (ringtoneEnabled) {
                    // Setting a sound first needs permission to write system settings and then
                    // storage permission. When the settings grant is missing, requestWriteSettings
                    // stores the action so that it can resume after the settings screen.
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                consumed = true;
                break;
            }
            case 2: { // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }

                consumed = true;
                break;
            }
            case 3: { // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                consumed = true;
                break;
            }
            // The share entry builds a plain-text ACTION_SEND from the same format as the status
            // line. A missing playlist or item shows a toast and sends nothing.
            case 4: { // share
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        final AudioItem selected = playlist.getItem(position);

                        if (selected != null) {
                            String shareText = formatTrackTitle(selected);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        Tool.getColorName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                consumed = true;
                break;
            }

            case TYPE_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Setting trackInfoItem and showing WAIT starts the fetch in onPrepareDialog.
                        trackInfoItem = trackItem;
                        // Fetch track info in background
                        showDialog(DIALOG_IDS.WAIT);
                    }
                }
                consumed = true;
                break;
            }
            case 11: { // download and play
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        // Only downloadable, non-live items are fetched. A bound cache service is
                        // called directly, while an unbound one is reached by a DOWNLOAD intent
                        // with AUTOPLAY true.
                        if (selected.isDownloadable() && !selected.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selected.url, false, true);
                            } else {
                                final Intent intent = new Intent(
                                        "com.Solbera.PengabdiSetan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", selected.url);
                                intent.putExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            final String eventName = buildEventName();
                            final String label = getActivityTitleForAnalytics();

                        }
                    }
                }

                consumed = true;
                break;
            }
            // Works like the entry above, but with autoplay off in both the direct call and the
            // intent.
            case 12: { // download only
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (selected.isDownloadable() && !selected.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selected.url, false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "com.Solbera.PengabdiSetan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", selected.url);
                                intent.putExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }

                consumed = true;
                break;
            }
            // Cancelling needs the bound cache service. There is no intent fallback here.
            case 13: { // cancel download
                if (playlist != null && cacheService != null) {
                    final AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.url);
                    }
                }

                consumed = true;
                break;
            }
            // Groups 14 and 15 both start the row's track through playTrackAt.
            case 14: { // play
                playTrackAt(position);

                final String eventName = buildEventName();
                final String label = getActivityTitleForAnalytics();

                consumed = true;
                break;
            }
            case 15: { // play
                playTrackAt(position);

                final String eventName = buildEventName();
                final String label = getActivityTitleForAnalytics();

                consumed = true;
                break;
            }
            case 16: { // pause
                if (audioService != null && playlist != null) {
                    final boolean isPlaying = playlist.matches(audioService.getCurrentPlaylist());

                    // Pause and stop act only when the service holds this playlist and selectIndex
                    // accepts the position. Autoplay is turned off first so that the command does
                    // not start anything.
                    if (isPlaying && playlist.selectIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Pause playback
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                }
                consumed = true;
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null) {
                    final boolean isPlaying = playlist.matches(audioService.getCurrentPlaylist());

                    if (isPlaying && playlist.selectIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Stop playback
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                }
                consumed = true;
                break;
            }
            case 18: { // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;

                    final boolean isPlaying = playlist.matches(audioService.getCurrentPlaylist());

                    // On the service's own playlist the track seeks to 0 and its stored cache
                    // progress is reset. On another playlist only the stored progress is reset,
                    // and only with a bound cache service. The list is redrawn after either
                    // change.
                    if (isPlaying && playlist.selectIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        doRefresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(position), 0);
                            doRefresh = true;
                        }
                    }

                    if (doRefresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                consumed = true;
                break;
            }
            // Deleting uses the bound cache service when there is one, and otherwise a DELETE
            // intent to AudioCacheService.
            case 19: { // delete cached file
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selected.url);
                        } else {
                            final Intent intent = new Intent(
                                    "com.Solbera.PengabdiSetan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", selected.url);

                            startService(intent);
                        }
                    }
                }
                consumed = true;
                break;
            }
            default: {
                break;
            }
        }

        // Any group not handled above falls through to super.
        return consumed || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title bar
        setToolbarTitle(R.string.Audio210095_activity_title);

        // Load the media controls view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from the stub. An inflated id of -1 (View.NO_ID) keeps
        // the id from the layout itself, and a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            // Every control is wired to this activity's onClick. A control missing from the layout
            // is skipped.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous button
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next button
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is used without a null check here and in several later methods, so the
        // layout must contain it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default color is computed only once, on the first create.
        if (defaultColor == -1) {
            defaultColor = Tool.getDefaultColor(this);
        }

        boolean showingTrackUrl = false;

        // Restores the track info dialog state and the menu flags. showingTrackUrl becomes true
        // when a fetch was pending or the dialog was open, and either one makes the playlist load
        // below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackUrl = trackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The status line is restored to the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Expand playlist etc. as needed
        pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built from the resource arrays and shown at once. When the manager is busy,
        // its reply arrives later through the broadcast receiver registered in onStart.
        if (!Audio210095_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio210095_track_types,
                    R.array.Audio210095_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally a saved list up to ONE_DAY old is accepted. A max age of 0 is passed
                // when track info state was restored.
                loadPlaylist(!showingTrackInfo && !showingTrackUrl ? ONE_DAY : 0);
            } else {
                // Initialize playlist, but don't start playing until user taps a track
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio210095/playlist_686963_633959_210095";
                // withResources builds the list from the files, titles, descriptions and types
                // arrays, and the saved modes are applied before build, so nothing plays until the
                // user taps a track.
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio210095_track_files, R.array.Audio210095_track_titles,
                        R.array.Audio210095_track_descriptions, R.array.Audio210095_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshTrackList();
            }
        } else {
            // After recreation the restored flags are kept. Only a fresh start recomputes whether
            // the playlist is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio210095_track_types,
                        R.array.Audio210095_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A spinner is shown while the manager is expanding, and the PLAYLIST_EXPANDED reply
            // hides it.
            if (Audio210095_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the system media volume controls to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad banner
        AdController.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager is used without a null check. Only the display can be missing.
        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the controls take the toolbar theme's colors until onToolbarSwatchReady
        // supplies its own.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // The view is kept in trackInfoView so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position. Both OK and cancel clear
            // showingTrackInfo.
            case DIALOG_IDS.TRACK_INFO: {
                // Create view for Dialog
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                // Create the dialog builder instance.
                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                // Set dialog options.
                builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the wait stops the running task, forgets the item and removes the
                // dialog so the next showDialog creates it fresh. Without a task, the cancel does
                // nothing more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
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
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is always shown as an action with the share icon.
        // Otherwise it is removed from the menu.
        if (showShare) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            /**
             * Remove item entirely.
             */
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set, and a spinner requested before
        // the menu existed is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so that it does not deliver to this activity. Clearing
        // audioService stops later callbacks from using the old service.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // Add track title and URL to user message
            case R.id.share: {
                {
                    String shareText = "";
                    String trackTitle;
                    String currentUrl;

                    // While the service is active, the share text uses its now-playing text,
                    // unless that equals no_track, and adds the url for a remote item. Otherwise
                    // the playlist's current item is formatted as for the status line.
                    if (audioService != null && audioService.isActive()) {
                        trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0
                                && !trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            currentUrl = currentItem.url;
                            shareText += currentUrl;
                        }
                    } else {
                        if (playlist != null) {
                            int index = playlist.getCurrentIndex();
                            if (index != -1) {
                                AudioItem currentItem = playlist.getCurrentItem();
                                shareText = formatTrackTitle(currentItem);
                            }
                        }
                    }

                    // An empty share text falls back to the listening_to string filled with
                    // Tool.getColorName for defaultColor.
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to,
                                Tool.getColorName(this, defaultColor));
                    }

                    // Start a message activity.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // Preserve playback state
                savePlaybackState();
                // The playback state is saved first, so the list position and current track
                // survive the rebuilt playlist.
                expandPlaylist();

                final String eventName = buildEventName();
                final String label = getActivityTitleForAnalytics();


                consumed = true;
                break;
            }
            // The shuffle menu items leave consumed false, so super.onOptionsItemSelected still
            // runs after them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Each repeat item is applied and consumed only when a playlist exists. Otherwise it
            // falls through to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            // Scrolls to the current track, or shows a long toast when there is no playlist or no
            // current index.
            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }

                consumed = true;
                break;
            }
            default: {
                break;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Preserve playback state
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is shown with its heading and divider line when its text is non-empty, and
        // all three are hidden otherwise. An empty title shows track_has_no_title instead.
        if (id == DIALOG_IDS.TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title text section
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist info
                View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                View textLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album info
                textHeading = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year info
                textHeading = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast info
                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description info
                textHeading = trackInfoView.findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog lays out.
                            // Scrolling before layout would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textHeading != null) {
                        textHeading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_IDS.WAIT) {
            // Showing the WAIT dialog is what starts the fetch. Live items get stream metadata,
            // assets are read through a file descriptor, and any other item is read as a local
            // file. Each task delivers to a callback bound to this activity and item.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    // A live url that equals lastHtml skips the network fetch, and the dialog
                    // opens with no metadata.
                    if (!isDifferentFromLast(item.url)) {
                        // Note that showTrackInfo() sets trackInfoTask to null
                        showTrackInfo(item, IcecastMetadata.none());
                    } else {
                        trackInfoItem = item;
                        final Audio210095TrackCallback getter = new Audio210095TrackCallback(this, item);
                        final MetadataFetchTask task = new MetadataFetchTask(getter);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                } else {
                    // The item is recorded so that a recreation during the fetch can restart it
                    // from the bundle.
                    trackInfoItem = item;
                    final Audio210095TrackInfoCallback getter = new Audio210095TrackInfoCallback(this, item);

                    // Fetch asset info from file
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(getter);
                        trackInfoTask = task;
                        try {
                            String uri = item.url;
                            // There's folder; prepend to filename. A recreated screen may show
                            // this before its playlist is loaded again.
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the file name: folder
                            // "audio" and url "a.mp3" open "audio/a.mp3". A null playlist uses the
                            // bare url.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException for a missing asset. The catch clears the
                            // task and item and posts the runnable that shows the info without
                            // fetched data.
                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio210095ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Fetch local file info
                        final LocalInfoTask task = new LocalInfoTask(getter);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // The WAIT dialog shown without an item posts the error runnable.
                if (handler != null) {
                    handler.post(new Audio210095ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both submenus check the entry matching the saved mode. A repeat mode with no matching
        // entry checks repeat_mode_off.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem check = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem check = subMenu.findItem(menuId);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // A grant runs the action for pendingTrackIndex. An empty result array means the request
        // was interrupted, and nothing runs.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the ringtone.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the notification sound.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the alarm sound.
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending action is cleared after every result, including codes handled by super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists resync. A manager status of EXPANDED leads to another
        // expansion, SAVED reloads the file with a ONE_DAY max age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdController.resume();

            final PlaylistStatus status = Audio210095_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The item of an unfinished fetch is saved so that onCreate can restore it.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags restore the spinner and refresh menu state after recreation.
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Retrieve the current stream type
        streamType = PodcastPreferences.getStreamType(this);

        // Binds only when neither bound nor already binding. The START action carries PLAYER_TYPE
        // 0, and onServiceConnected handles the result.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.Solbera.PengabdiSetan.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.Solbera.PengabdiSetan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;

        // Update UI at the player events
        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts in the default category. The receiver fields are null checked first, so
            // repeated onStart calls do not register twice.
            intentFilter = new IntentFilter("com.Solbera.PengabdiSetan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Solbera.PengabdiSetan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Solbera.PengabdiSetan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Solbera.PengabdiSetan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Solbera.PengabdiSetan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results are received but not acted on.
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.Solbera.PengabdiSetan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Solbera.PengabdiSetan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist manager's replies reach PlaylistManagerReceiver only while it is
        // registered, between onStart and onStop.
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the seek bar up to date for a service that is already bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio210095_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again. A bind still connecting is let go
        // of too.
        if (bindRequested) {
            // The connection is released whenever a bind was requested, connected or not. Clearing
            // both flags lets the next onStart bind again.
            unbindService(audioConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // Every receiver registered in onStart is unregistered here and its field nulled, matching
        // the null checks in onStart.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again. Clearing seekBar
        // also ends the progressUpdater chain.
        titleView = null;
        seekBar = null;

        // The spinner is hidden and refreshAnimating is cleared, so it is not replayed after the
        // restart.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColorRgb,
                                        int textColorRgb) {
        // A swatch of -1 leaves the music control bar's background as it was. The text color is
        // passed on either way, and -1 there means theme colors.
        if (swatchColorRgb != -1) {
            toolbarColor = swatchColorRgb;

            // Set the background color explicitly
            LinearLayout musicControlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlBar != null) {
                musicControlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColorRgb);
    }

    @Override
    protected void onUserLeaveHint () {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives broadcasts from the audio cache service; currently ignores them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This class handles messages related to AudioService.<p>
     *
     * {@link BroadcastReceiver onReceive()} runs on the UI thread, so don't do
     * any long running operations in it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another screen's playback never changes these controls.
            final String action = intent.getAction();

            // Is the playlist ours to manage?
            if (isPlayingCurrentPlaylist()) {
                if ("com.Solbera.PengabdiSetan.broadcast.STATE_CHANGED".equals(action)) {
                    // Update player state UI
                    final String message = intent.getStringExtra(
                            "com.Solbera.PengabdiSetan.extra.STATE");
                    final int playerType = intent.getIntExtra(
                            "com.Solbera.PengabdiSetan.extra.PLAYER_TYPE", 0);
                    // valueOf requires the STATE extra to name a PlaybackState constant. A missing
                    // or unknown value throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(message);
                    switch (state) {
                        case Playing:
                        case Preparing:
                            // Update track status
                            if (state == AudioService.PlaybackState.Preparing) {
                                // Preparing shows the title, the pause button, a blinking time and
                                // zero progress, then leaves the switch without reading the
                                // service position. Playing falls through to a full updateSeekBar.
                                if (audioService != null) {
                                    setTrackTitle(audioService.getNowPlayingText());
                                }
                                updatePlayPauseButtons(true);

                                if (blinkTimer != null && currentTimeView != null) {
                                    blinkTimer.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTime("0:00");
                                break;
                            }

                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused stops the blinking so the time stays where playback stopped.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;
                        case Stopped:
                            // Progress Bar
                            if (seekBar == null) {
                                // Stopped resets progress and time to zero, starts the time
                                // blinking, and blanks the title unless it already reads no_track.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after any state broadcast so the row states match the
                    // service.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.Solbera.PengabdiSetan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Update progress bar position
                        final int position = intent.getIntExtra(
                                "com.Solbera.PengabdiSetan.extra.SEEK_POSITION", 0);
                        // The new position comes from the SEEK_POSITION extra, with 0 when the
                        // extra is absent.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.Solbera.PengabdiSetan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra(
                            "com.Solbera.PengabdiSetan.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track. A non-empty text that arrives while the
                    // service is stopped blanks the title instead, unless the title already reads
                    // no_track. For example, text "X" on a stopped service with status "Y" sets
                    // "".
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }

                    setTrackTitle(trackTitle);
                } else if ("com.Solbera.PengabdiSetan.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.Solbera.PengabdiSetan.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra(
                            "com.Solbera.PengabdiSetan.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * This class handles messages related to SetRingtoneService.<p>
     *
     * {@link BroadcastReceiver onReceive()} runs on the UI thread, so don't do
     * any long running operations in it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Solbera.PengabdiSetan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.Solbera.PengabdiSetan.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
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
            final String action = intent.getAction();
            final Playlist.RepeatMode repeatMode;
            final Playlist.ShuffleMode shuffleMode;
            int correctIndex;
            Playlist servicePlaylist;
            // Is activity playlist the service playlist?
            boolean isActivityPlaylist;

            // isActivityPlaylist is computed before the playlist is replaced. It holds when the
            // service has no list, or its list matches the old activity list. The loaded list then
            // takes the saved modes, is reconciled with the service, shown, saved, and handed back
            // to the service when isActivityPlaylist holds.
            if ("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isActivityPlaylist = audioService != null &&
                        (audioService.getCurrentPlaylist() == null ||
                                audioService.getCurrentPlaylist().matches(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // A null list from the manager leaves the activity unchanged.
                final Playlist activityList = Audio210095_PlaylistManager.getCurrentPlaylist();
                if (activityList != null) {
                    playlist = activityList;

                    // Apply the current modes of the activity
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // By default the service is given the loaded list. That is skipped only when
                    // the service holds a list that neither equals nor matches it, meaning the
                    // service is playing another playlist.
                    if (audioService != null && activityList != null) {
                        servicePlaylist = audioService.getCurrentPlaylist();
                        boolean doUpdate = true;
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            boolean isSamePlaylist = servicePlaylist.isEqualTo(playlist);
                            boolean isServicePlaylist = isSamePlaylist ?
                                    isSamePlaylist : servicePlaylist.matches(activityList);
                            if (isServicePlaylist) {
                                if (!isSamePlaylist) {
                                    // Try to retain the track index of the current track
                                    correctIndex = servicePlaylist.getCurrentIndex();
                                    // The service's index is kept when it still points at the item
                                    // playing now. Otherwise the playing item is searched for in
                                    // the new list, first by item and then by url. For example,
                                    // index 3 holding Y while X plays, with X found at 5, gives 5.
                                    // An index that is not valid leaves the new list's index
                                    // unchanged.
                                    if (correctIndex == -1 || !AudioItem.isSameTrack(
                                            servicePlaylist.getItem(correctIndex),
                                            audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        correctIndex = -1;
                                        if (currentItem != null) {
                                            correctIndex = activityList.indexOf(currentItem);
                                            // Try again by url
                                            if (correctIndex == -1) {
                                                correctIndex = activityList.indexOfUrl(currentItem.url);
                                            }
                                        }
                                    }
                                    if (activityList.isValidIndex(correctIndex)) {
                                        activityList.setCurrentIndex(correctIndex);
                                    }
                                }
                                // The new list takes the service's playback state so the rows show
                                // the right play state.
                                activityList.playbackState = audioService.getPlaybackState();
                            } else {
                                doUpdate = false;
                            }
                        }
                        // Update service with activity playlist
                        if (doUpdate) {
                            audioService.setPlaylist(activityList);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The reconciled list is written back to the playlist file.
                    savePlaylist();

                    // Update service playlist
                    if (isActivityPlaylist) {
                        // isActivityPlaylist implies audioService was non-null when it was
                        // computed, which is why it is used without a check here.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service on this playlist keeps a steady time display.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too old saved playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handles the expanded list the same way as a loaded one, except that it is not
                // saved here, because expandPlaylist asks the manager to save. The spinner is
                // hidden at the end even when no list arrived.
                isActivityPlaylist = audioService != null &&
                        (audioService.getCurrentPlaylist() == null ||
                                audioService.getCurrentPlaylist().matches(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist activityList = Audio210095_PlaylistManager.getCurrentPlaylist();
                if (activityList != null) {
                    playlist = activityList;

                    // Apply the current modes of the activity
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && activityList != null) {
                        servicePlaylist = audioService.getCurrentPlaylist();

                        boolean doUpdate = true;
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            boolean isSamePlaylist = servicePlaylist.isEqualTo(playlist);
                            boolean isServicePlaylist = isSamePlaylist ?
                                    isSamePlaylist : servicePlaylist.matches(activityList);
                            if (isServicePlaylist) {
                                if (!isSamePlaylist) {
                                    // Try to retain the track index of the current track
                                    correctIndex = servicePlaylist.getCurrentIndex();
                                    if (correctIndex == -1 || !AudioItem.isSameTrack(
                                            servicePlaylist.getItem(correctIndex),
                                            audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        correctIndex = -1;
                                        if (currentItem != null) {
                                            correctIndex = activityList.indexOf(currentItem);
                                            // Try again by url
                                            if (correctIndex == -1) {
                                                correctIndex = activityList.indexOfUrl(currentItem.url);
                                            }
                                        }
                                    }
                                    if (activityList.isValidIndex(correctIndex)) {
                                        activityList.setCurrentIndex(correctIndex);
                                    }
                                }
                                activityList.playbackState = audioService.getPlaybackState();
                            } else {
                                doUpdate = false;
                            }
                        }

                        // Update service with refreshed playlist
                        if (doUpdate) {
                            audioService.setPlaylist(activityList);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshTrackList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update service playlist
                    if (isActivityPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.Solbera.PengabdiSetan.Audio210095.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes anything, by hiding the spinner, and other errors are ignored.
                final String message = intent.getStringExtra(
                        "com.Solbera.PengabdiSetan.PlaylistManager.extra.STATUS");
                if (message != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background task that syncs the cache states with the playlist.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity field must be set before execute, because doInBackground reads the
         * playlist, cache service and audio service through it, off the main thread.
         */
        Audio210095 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // changed records whether any cache entry was rewritten, and onPostExecute redraws the
            // list only in that case.
            Boolean changed = false;

            // Without a playlist or a cache service the task returns false at once.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean keepFiles = CacheSettings.keepCachedFiles();
                final boolean resumeQueue = CacheSettings.resumeQueuedDownloads();

                CacheItem cacheItem;
                AudioItem playlistItem;
                boolean isServicePlaylist;

                String url;
                AudioItem serviceItem;
                CacheItem.CacheState cacheState;
                boolean doesExist;

                if (activity.audioService != null) {
                    isServicePlaylist = activity.playlist.matches(
                            activity.audioService.getCurrentPlaylist());
                    // On another screen's playlist, AudioItem.empty() is compared in place of the
                    // service's current item.
                    serviceItem = isServicePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled on every item, so a cancel from onStop ends it
                    // early.
                    for (int playlistIndex = 0;
                         playlistIndex < playlistSize && !isCancelled();
                         playlistIndex++) {
                        playlistItem = activity.playlist.getItem(playlistIndex);

                        if (playlistItem != null) {
                            url = playlistItem.url;
                            // Whether this item is the service's current item
                            final boolean isCurrentItem = playlistItem.isSameItem(serviceItem);

                            if (activity.cacheService.contains(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                // If state implies file is cached, check if it's really there
                                if (cacheItem.cached) {
                                    // The cached flag is cleared when the file is gone, or when
                                    // the settings do not keep cached files, since doesExist is
                                    // then false whatever is on disk.
                                    doesExist = keepFiles &&
                                            activity.cacheService != null &&
                                            url != null &&
                                            url.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(url))).exists();
                                    /**
                                     * Clear existing file flag if file not found or if user
                                     * doesn't want to keep cached files.
                                     */
                                    if (!doesExist) {
                                        activity.cacheService.setCached(url, doesExist);
                                        changed = true;
                                    }
                                }

                                cacheState = cacheItem.state;

                                // When resuming is on, queued entries are downloaded again, but
                                // only downloadable non-live items. Entries marked PLAYING or
                                // STREAMING that are not the service's current item are reset to
                                // STOPPED.
                                if (resumeQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads
                                    if (playlistItem.isDownloadable() && !playlistItem.streamType.isLive()) {
                                        activity.cacheService.download(playlistItem.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isServicePlaylist || !isCurrentItem)) {
                                    // Not the current item? Reset play state!
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Playing or streaming?
                            if (isServicePlaylist && isCurrentItem) {
                                // The service's current item gets STREAMING or PLAYING while
                                // playing and PAUSED while paused. Any other service state leaves
                                // it as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached-file check runs. Play states are
                    // left alone.
                    final int playlistSize = activity.playlist.size();
                    for (int playlistIndex = 0;
                         playlistIndex < playlistSize && !isCancelled();
                         playlistIndex++) {
                        playlistItem = activity.playlist.getItem(playlistIndex);

                        if (playlistItem != null) {
                            url = playlistItem.url;

                            if (activity.cacheService.contains(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                // If state implies file is cached, check if it's really there
                                if (cacheItem.cached) {
                                    doesExist = keepFiles &&
                                            activity.cacheService != null &&
                                            url != null &&
                                            url.length() > 0 &&
                                            (new File(activity.cacheService.getFilePath(url))).exists();
                                    /**
                                     * Clear existing file flag if file not found or if user
                                     * doesn't want to keep cached files.
                                     */
                                    if (!doesExist) {
                                        activity.cacheService.setCached(url, doesExist);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed so it can be returned through the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;

            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
