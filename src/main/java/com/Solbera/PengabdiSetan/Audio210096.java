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
import android.support.v4.content.ContextCompat;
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

import com.Solbera.PengabdiSetan.Playlist.RepeatMode;
import com.Solbera.PengabdiSetan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click, row click and row context menu callbacks itself, so
 * refreshTrackList can hand this one instance to PlaylistAdapter for all three roles and onCreate
 * can register it on every control button.
 */
public class Audio210096 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.RowClickListener, PlaylistAdapter.RowContextMenuListener {
	public static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
	/**
	 * Action of the intent that loadPlaylistService sends to Audio210096_PlaylistManager together
	 * with the playlist file name and an age limit.
	 */
	public static final String PLAYLIST_LOAD_ACTION = "com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.action.LOAD";
	/**
	 * Ids passed to showDialog; onCreateDialog builds each dialog once per id and onPrepareDialog
	 * refills it on every show, which is why removeDialog is called for
	 * GETTING_TRACK_INFO_DIALOG_ID when a fetch ends or is cancelled.
	 */
	static final int DETAIL_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Named preferences file that this class uses for the shuffle and repeat mode names only; it
	 * is separate from getPreferences, the activity's own file that savePlaylistState and
	 * refreshTrackList use for the list position.
	 */
	private static final String PREFS_NAME = "com.Solbera.PengabdiSetan.AudioActivity";
	/**
	 * Keys in the activity's own preferences, written by savePlaylistState on each pause;
	 * refreshTrackList reads LIST_INDEX_KEY back to scroll the list to where the user left it.
	 */
	private static final String PLAYLIST_STATE_KEY = "playerState";
	private static final String PLAYLIST_TRACK_KEY = "currentTrack";
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	/**
	 * File name sent with every load, save and expand request, so all three manager actions work
	 * on the same stored playlist.
	 */
	private static final String PLAYLIST_NAME = "Audio210096_playlist.json";
	/**
	 * Requested from the cache service as soon as cacheConnection connects.
	 */
	private static final String MAIN_CACHE_NAME = "Audio210096_cache.dat";
	/**
	 * Matched in onActivityResult after the write-settings screen returns; the context menu group
	 * ids 1 to 3 act as the permission request codes, so this value must stay outside that range.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	private static final String ANALYTICS_EVENT_PREFIX = "_event";
	/**
	 * 24 * 60 * 60 * 1000 gives 86,400,000 milliseconds; onCreate passes 0 instead when a
	 * recreated screen was showing or fetching track info, and onRestart passes this value after a
	 * saved playlist.
	 */
	private final static long DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000L; // 1 day
	/**
	 * Storage key given to every PlaylistExpander built here, in onCreate and in expandPlaylist,
	 * so both build paths address the same stored playlist.
	 */
	private static final String PLAYLIST_CODE = "Audio210096/playlist_686963_633959_210096";
	// Context menu groups
	private static final int SET_RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
	/**
	 * Group ids 1, 2 and 3 double as runtime permission request codes:
	 * requestStoragePermissionAndSave passes them to requestPermissions and
	 * onRequestPermissionsResult switches on them to pick the ringtone type.
	 */
	private static final int SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;
	private static final int SET_ALARM_CONTEXT_MENU_GROUP_ID = 3;
	private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
	/**
	 * Each context menu entry uses its group id for the action and the row order as its item id,
	 * which onContextItemSelected splits back apart.
	 */
	private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
	/**
	 * Groups 11 to 19 are dispatched in onContextItemSelected, each reading the row order from the
	 * item id like the groups above.
	 */
	private static final int CACHE_AND_PLAY_CONTEXT_MENU_GROUP_ID = 11;
	private static final int CACHE_CONTEXT_MENU_GROUP_ID = 12;
	private static final int CACHE_CANCEL_CONTEXT_MENU_GROUP_ID = 13;
	private static final int PLAY_CONTEXT_MENU_GROUP_ID = 14;
	private static final int RESUME_CONTEXT_MENU_GROUP_ID = 15;
	private static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;
	private static final int STOP_CONTEXT_MENU_GROUP_ID = 17;
	private static final int RESET_CONTEXT_MENU_GROUP_ID = 18;
	private static final int CACHE_DELETE_CONTEXT_MENU_GROUP_ID = 19;
	// Saved instance state keys
	private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate rather than in
	 * onRestoreInstanceState, so the values are there before the playlist load decision is made.
	 */
	private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
	private static final String GETTING_INFO_STATE = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY_STATE = "TrackInfoScrollY";
	private static final String STATUS_TEXT_STATE = "StatusText";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";
	private static boolean firstLaunch = true;
	// Parent checker for resolving resource name conflict
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Background color for the music controls, taken from the toolbar swatch when its title color
	 * is not -1.
	 */
	private int toolbarColor;
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared only in onDestroy; it stays null until the
	 * first bind completes, so every caller checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioStateReceiver;
	/**
	 * True while cacheConnection is connected; the other methods test audioCacheService itself
	 * before calling the cache service directly.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background sync of cache states, cancelled and dropped in onStop.
	 */
	private Audio210096.CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the
	 * dialog's scroll view, onPrepareDialog restores it, and showTrackInfo resets it to 0 for a
	 * new track.
	 */
	int trackInfoScrollY;
	/**
	 * Text of the track info dialog sections; onPrepareDialog hides the heading, divider and text
	 * of any section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; it goes into the saved state as a parcelable, and a
	 * non-null value makes a recreated screen ask for its playlist with an age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch for the track info dialog; cancelled from the progress dialog's cancel
	 * listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL that isNotLastBadHtml compares against; a live item whose url equals it gets the dialog
	 * with no stream metadata instead of a new network fetch. Being volatile, a write from another
	 * thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the resource arrays describe a playlist that Audio210096_PlaylistManager must load
	 * or expand; it decides the save in onStop and the reload in onRestart and survives recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshTrackList plays track 0 and clears it;
	 * onCreate resets it to false on every creation.
	 */
	private boolean pendingTrackStart;
	/**
	 * Set when the framework asks for a retained instance during a configuration change and
	 * cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spinner request that arrived before the options menu existed;
	 * onCreateOptionsMenu shows the spinner once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; both of its buttons clear it, and a
	 * true value after recreation lets onPrepareDialog refill the dialog.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheStore pendingCacheTask;
	private SeekBar seekBar;
	// Music controls views
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate fills it from Tool.getDefaultColor, and the share text
	 * falls back to its color name.
	 */
	int accentColor = -1;
	// Request permission variables
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Read from PodcastPreferences on every start.
	 */
	private StreamType playerType = StreamType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the visible toast
	 * instead of queueing another one.
	 */
	private Toast toast = null;
	private int defaultTintColor = 0xdfffffff;
	private int activeTintColor = 0xdfffffff;
	// Service binding
	private boolean serviceBound = false;
	private boolean serviceBindStarted = false;
	/**
	 * Switches for the row context menu entries; each is checked when the menu is built and again
	 * when an entry is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility phase of the current time view, flipped on each blink tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the thread that constructs the activity, so work posted to it from task callbacks
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/*
	 * Listen for player service connection
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the binder's reference, then reconciles playlists: a service with
		// no or an empty playlist receives this screen's playlist, a service whose playlist
		// matches lends its own instance to this screen and the adapter so both see the same item
		// state, and a service playing another playlist is left alone. Neither branch lets the
		// service start playing on its own.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio210096.this.audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			Audio210096.this.serviceBound = true;
			Audio210096.this.updateSeekBar();
			// A paused service stops the blink timer that the state broadcasts start.
			if (Audio210096.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio210096.this.stopBlinking();
			}
			if (Audio210096.this.playlist != null && Audio210096.this.audioService != null) {
				// Update the service's playlist
				Playlist updatedPlaylist = Audio210096.this.audioService.getCurrentPlaylist();
				if (updatedPlaylist == null || updatedPlaylist.size() == 0) {
					Audio210096.this.audioService.setPlaylist(Audio210096.this.playlist);
					Audio210096.this.audioService.startIndex = 0;
					// Do not start playing automatically
					Audio210096.this.audioService.setAutoPlay(false);
				} else if (Audio210096.this.playlist.matches(updatedPlaylist)) {
					// Set the playlist field to keep items in sync
					Audio210096.this.playlist = updatedPlaylist;
					Audio210096.this.audioService.startIndex = 0;
					Audio210096.this.audioService.setAutoPlay(false);
					// Re-bind the adapter
					PlaylistAdapter adapter = (PlaylistAdapter) Audio210096.this.trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(updatedPlaylist);
					}
				}
				// A pending track start plays the first row now and clears the flag, but only when
				// this screen has a playlist.
				if (Audio210096.this.pendingTrackStart == true) {
					Audio210096.this.playTrack(0);
					Audio210096.this.pendingTrackStart = false;
				}
			}
			// Indicators follow the modes stored in preferences rather than whatever the service
			// reports.
			Audio210096.this.updateShuffleIndicator(Audio210096.this.loadShuffleMode());
			Audio210096.this.updateRepeatIndicator(Audio210096.this.loadRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy, so later
		// null checks still pass after a disconnect.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio210096.this.serviceBound = false;
		}
	};
	/**
	 * Holds the cache service connection; once connected it asks the service for MAIN_CACHE_NAME,
	 * and a disconnect also drops any pending cache task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio210096.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			Audio210096.this.cacheBound = true;
			Audio210096.this.audioCacheService.requestCacheFile(Audio210096.MAIN_CACHE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio210096.this.cacheBound = false;
			Audio210096.this.pendingCacheTask = null;
		}
	};
	/*
	 * Toggles the visibility of the current time view on every blink
	 */
	private Runnable blinkOffRunnable = new Runnable() {
		// Alternates the current time view between visible and hidden on each tick: with blinkOn
		// false the view hides and blinkOn becomes true, and the next tick shows it again. Nothing
		// happens before the view has been looked up.
		@Override
		public final void run() {
			if (Audio210096.this.currentTimeView != null) {
				if (Audio210096.this.blinkOn == true)
					Audio210096.this.currentTimeView.setVisibility(View.VISIBLE);
				else Audio210096.this.currentTimeView.setVisibility(View.INVISIBLE);
				Audio210096.this.blinkOn = (Audio210096.this.blinkOn == true) ? false : true;
			}
		}
	};
	/**
	 * Timer that runs blinkOffRunnable repeatedly between startBlinking and stopBlinking.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(this.blinkOffRunnable);
	/*
	 * Updates the seek bar and the current time every second while playing
	 */
	private Runnable progressUpdater = new Runnable() {
		// Runs once per second through seekBar.postDelayed and re-posts itself only while the
		// service reports playing, so the loop ends by itself after a pause or stop and
		// updateSeekBar starts it again.
		@Override
		public final void run() {
			if (Audio210096.this.audioService != null) {
				if (Audio210096.this.seekBar != null) {
					int seekPosition = Audio210096.this.audioService.getPosition();
					// -1 stands for no known position; the bar is still given that value and the
					// time text shows 0:00.
					if (seekPosition != -1) {
						Audio210096.this.seekBar.setProgress(seekPosition);
						Audio210096.this.setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						Audio210096.this.seekBar.setProgress(seekPosition);
						Audio210096.this.setCurrentTime("0:00");
					}
					// The last tick after a pause leaves its position on screen, since nothing is
					// posted again.
					if (Audio210096.this.audioService.isPlaying() == true)
						Audio210096.this.seekBar.postDelayed(Audio210096.this.progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(com.Solbera.PengabdiSetan.R.string.Audio210096_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return Audio210096.ANALYTICS_ACTIVITY_TYPE;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names that may act as this screen's parent, read from a string array resource.
		return this.getResources().getStringArray(com.Solbera.PengabdiSetan.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(com.Solbera.PengabdiSetan.R.layout.audio_main);
	}

	/**
	 * Works out two tints: the default one from itemTextColor, or from the toolbar theme when it
	 * is -1, and the active one as the theme's secondary color with the default as fallback. Play,
	 * pause, previous, next, title and both times take the default tint; the shuffle and repeat
	 * indicators take the active one, which their update methods later change per mode.
	 */
	private void applyToolbarColors(int itemTextColor) {
		// Calculate the default tint color
		if (itemTextColor == -1) {
			// A resource id of 0 means the theme sets no toolbar theme, and defaultTintColor keeps
			// whatever value it had.
			int resId = ThemeUtils.getThemeResId(this, com.Solbera.PengabdiSetan.R.attr.toolbar_theme);
			if (resId != 0) {
				Context theme = ThemeUtils.getThemeValue(this, resId);
				this.defaultTintColor = ThemeUtils.resolveColor(theme);
			}
		} else this.defaultTintColor = itemTextColor;
		// The active tint starts equal to the default and changes only when the toolbar theme
		// supplies a secondary color.
		this.activeTintColor = this.defaultTintColor;
		int resId = ThemeUtils.getThemeResId(this, com.Solbera.PengabdiSetan.R.attr.toolbar_theme);
		if (resId != 0) {
			Context theme = ThemeUtils.getThemeValue(this, resId);
			this.activeTintColor = ThemeUtils.resolveSecondaryColor(theme, this.defaultTintColor);
		}
		// Apply color to play button
		ImageView play = (ImageView) this.findViewById(com.Solbera.PengabdiSetan.R.id.play);
		if (play != null) {
			play.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
		}
		// Apply color to pause button
		ImageView pause = (ImageView) this.findViewById(com.Solbera.PengabdiSetan.R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
		}
		// Apply color to track title
		TextView trackTitle = (TextView) this.findViewById(com.Solbera.PengabdiSetan.R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.defaultTintColor);
		}
		// Apply color to current time
		TextView currentTime = (TextView) this.findViewById(com.Solbera.PengabdiSetan.R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.defaultTintColor);
		}
		// Apply color to prev button
		ImageView prev = (ImageView) this.findViewById(com.Solbera.PengabdiSetan.R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
		}
		// Apply color to next button
		ImageView next = (ImageView) this.findViewById(com.Solbera.PengabdiSetan.R.id.next);
		if (next != null) {
			next.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
		}
		// Apply color to shuffle indicator
		ImageView shuffle = (ImageView) this.findViewById(com.Solbera.PengabdiSetan.R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		// Apply color to repeat indicator
		ImageView repeat = (ImageView) this.findViewById(com.Solbera.PengabdiSetan.R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
		}
		// Apply color to total time
		TextView totalTime = (TextView) this.findViewById(com.Solbera.PengabdiSetan.R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.defaultTintColor);
		}
	}

	/**
	 * Gates the request in order: external storage mounted, a playlist, a valid index, a non-live
	 * stream and, for ringtones only, a device with a phone radio. Each failed gate shows a long
	 * toast; passing all of them starts SetRingtoneService.
	 */
	private void setAsSound(int item, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(item) == true) {
					audioItem = playlist.getItem(item);
				}
				if (audioItem != null) {
					// Live streams are refused with a toast that names the sound type through
					// getSoundTypeName.
					if (audioItem.streamType.isLive() == true) {
						Toast.makeText(this,
								this.getString(com.Solbera.PengabdiSetan.R.string.unable_to_set_live_stream,
										this.getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean cellularPhone = this.isCellularPhone();
						// Only ringtones need a cellular device; notification and alarm sounds go
						// ahead on a device without a phone radio.
						if (cellularPhone == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									com.Solbera.PengabdiSetan.R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The service receives the item itself, the playlist folder and the
							// requested RingtoneManager type as extras.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.Solbera.PengabdiSetan.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.Solbera.PengabdiSetan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.Solbera.PengabdiSetan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							this.startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							com.Solbera.PengabdiSetan.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this,
						com.Solbera.PengabdiSetan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					this.getString(com.Solbera.PengabdiSetan.R.string.unable_to_set_no_external_storage,
							this.getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value; every caller passes one of those three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String label = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = this.getString(com.Solbera.PengabdiSetan.R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = this.getString(com.Solbera.PengabdiSetan.R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = this.getString(com.Solbera.PengabdiSetan.R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	/**
	 * Ignores null and empty messages; the first call creates the reused toast and every call sets
	 * new text and shows it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Lowercases the activity type and appends the prefix, giving audio_event.
	 */
	private static String analyticsEventName() {
		return Audio210096.ANALYTICS_ACTIVITY_TYPE.toLowerCase() + Audio210096.ANALYTICS_EVENT_PREFIX;
	}

	@Override
	public final void onRowClick(int order) {
		if (order >= 0) {
			this.playTrack(order);
			Audio210096.analyticsEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onRowContextMenu(ContextMenu menu, int order) {
		if (this.playlist != null && this.playlist.isValidIndex(order) == true) {
			AudioItem audioItem = this.playlist.getItem(order);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(Audio210096.TRACK_INFO_CONTEXT_MENU_GROUP_ID, order, 0,
						com.Solbera.PengabdiSetan.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.Solbera.PengabdiSetan.R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled == true) {
				boolean cellularPhone = this.isCellularPhone();
				if (cellularPhone == true) {
					menu.add(Audio210096.SET_RINGTONE_CONTEXT_MENU_GROUP_ID, order, 0,
							com.Solbera.PengabdiSetan.R.string.audio_context_menu_ringtone);
				}
			}
			if (this.notificationMenuEnabled == true) {
				menu.add(Audio210096.SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID, order, 0,
						com.Solbera.PengabdiSetan.R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled == true) {
				menu.add(Audio210096.SET_ALARM_CONTEXT_MENU_GROUP_ID, order, 0,
						com.Solbera.PengabdiSetan.R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled == true) {
				menu.add(Audio210096.SHARE_CONTEXT_MENU_GROUP_ID, order, 0,
						com.Solbera.PengabdiSetan.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reports a phone unless the TelephonyManager exists and says PHONE_TYPE_NONE, so a missing
	 * manager counts as a phone. A tablet with no radio returns false.
	 */
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings permission, so this returns true; from
	 * API 23 it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * First step of the ringtone flow when the app may not write system settings: it stores the
	 * pending request, asks the user, and on OK opens the system page that grants the permission.
	 * The answer comes back through onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which
	 * continues with the storage step.
	 */
	private void requestWriteSettingsAndSave(int type, int item) {
		this.pendingPermissionType = type;
		this.pendingPermissionItem = item;
		String message = this.getString(com.Solbera.PengabdiSetan.R.string.write_settings_permission_request);
		// Create the dialog listeners
		DialogInterface.OnClickListener updateShowDialogOnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// The package URI points the settings page at this app's own entry.
				case DialogInterface.BUTTON_POSITIVE:
					// Ask for write settings permission
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.Solbera.PengabdiSetan"));
					Audio210096.this.startActivityForResult(intent, Audio210096.WRITE_SETTINGS_REQUEST_CODE);
					break;
				// Declining clears the pending request so a later result cannot act on it.
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Audio210096.this.pendingPermissionType = -1;
					Audio210096.this.pendingPermissionItem = -1;
				}
			}
		};
		DialogInterface.OnCancelListener updateCancelDialogOnCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio210096.this.pendingPermissionType = -1;
				Audio210096.this.pendingPermissionItem = -1;
			}
		};
		// Show a dialog box
		this.showConfirmDialog(message, updateShowDialogOnClickListener, updateCancelDialogOnCancelListener);
	}

	/**
	 * Second step of the ringtone flow. With the storage permission already granted, the sound is
	 * set at once and the pending request cleared; otherwise the permission is requested with the
	 * group id as request code, after a rationale dialog when Android asks for one, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermissionAndSave(int type, int item) {
		this.pendingPermissionType = type;
		this.pendingPermissionItem = item;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = this.getString(com.Solbera.PengabdiSetan.R.string.file_save_permission_request);
				// Create the dialog listeners
				DialogInterface.OnClickListener updateShowDialogOnClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The request code is the pending group id, 1, 2 or 3, which
						// onRequestPermissionsResult maps back to a ringtone type.
						case DialogInterface.BUTTON_POSITIVE:
							// Ask for the storage permission
							ActivityCompat.requestPermissions(Audio210096.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									Audio210096.this.pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio210096.this.pendingPermissionType = -1;
							Audio210096.this.pendingPermissionItem = -1;
						}
					}
				};
				DialogInterface.OnCancelListener updateCancelDialogOnCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio210096.this.pendingPermissionType = -1;
						Audio210096.this.pendingPermissionItem = -1;
					}
				};
				// Show a dialog box
				this.showConfirmDialog(message, updateShowDialogOnClickListener,
						updateCancelDialogOnCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Maps the group id to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm;
			// any other id does nothing.
			switch (type) {
			case Audio210096.SET_RINGTONE_CONTEXT_MENU_GROUP_ID:
				this.setAsSound(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case Audio210096.SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID:
				this.setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case Audio210096.SET_ALARM_CONTEXT_MENU_GROUP_ID:
				this.setAsSound(item, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			this.pendingPermissionType = -1;
			this.pendingPermissionItem = -1;
		}
	}

	/**
	 * Finishes a ringtone request with the stored row order once the first grant result is
	 * PERMISSION_GRANTED; a denial does nothing. Codes other than 1 to 3 go to the superclass, and
	 * the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case Audio210096.SET_RINGTONE_CONTEXT_MENU_GROUP_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case Audio210096.SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case Audio210096.SET_ALARM_CONTEXT_MENU_GROUP_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingPermissionType = -1;
		this.pendingPermissionItem = -1;
	}

	/**
	 * Decides by checking canWriteSettings again rather than by resultCode; with the permission
	 * granted and a request still pending, the flow moves on to the storage permission step, and
	 * without it the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (this.canWriteSettings() == true) {
				if (this.pendingPermissionType != -1 && this.pendingPermissionItem != -1) {
					this.requestStoragePermissionAndSave(this.pendingPermissionType, this.pendingPermissionItem);
				}
			} else {
				this.pendingPermissionType = -1;
				this.pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * Receives the broadcasts sent by the player service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Acts only when the service's playlist matches this screen's; broadcasts about another
		 * playlist leave the controls untouched.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio210096.this.isPlayingCurrentPlaylist() == true) {
				if ("com.Solbera.PengabdiSetan.broadcast.STATE_CHANGED".equals(action) == true) {
					String stateExtra = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.STATE");
					int playerIdExtra = intent.getIntExtra("com.Solbera.PengabdiSetan.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold an exact PlaybackState name, since Enum.valueOf
					// throws on null or any other text.
					AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateExtra);
					switch (status) {
					// Preparing shows the pause button, restarts the blink and resets progress to
					// 0:00, while the title takes the service's now playing text.
					case Preparing:
						if (Audio210096.this.audioService != null)
							Audio210096.this.setTrackTitle(Audio210096.this.audioService.getNowPlayingText());
						Audio210096.this.updatePlayPauseButtons(true);
						Audio210096.this.startBlinking();
						if (Audio210096.this.seekBar != null)
							Audio210096.this.seekBar.setProgress(0);
						Audio210096.this.setCurrentTime("0:00");
						break;
					// Stopped clears the title unless it currently shows the no_track text, which
					// is left in place.
					case Stopped:
						Audio210096.this.resetSeekBar();
						Audio210096.this.updatePlayPauseButtons(false);
						Audio210096.this.startBlinking();
						if (Audio210096.this.statusText != null && Audio210096.this.statusText
								.equals(Audio210096.this.getString(com.Solbera.PengabdiSetan.R.string.no_track)) == false) {
							Audio210096.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio210096.this.updateSeekBar();
						Audio210096.this.updatePlayPauseButtons(true);
						Audio210096.this.startBlinking();
						break;
					case Paused:
						Audio210096.this.updatePlayPauseButtons(false);
						Audio210096.this.stopBlinking();
						break;
					default:
						break;
					}
					// Force refresh
					RecyclerView.Adapter listAdapter = Audio210096.this.trackList.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.Solbera.PengabdiSetan.broadcast.POSITION_CHANGED".equals(action) == true) {
					if (Audio210096.this.seekBar != null) {
						// The seek position defaults to 0 when the extra is missing.
						int progress = intent.getIntExtra("com.Solbera.PengabdiSetan.extra.SEEK_POSITION", 0);
						Audio210096.this.seekBar.setProgress(progress);
						Audio210096.this.setCurrentTime(TimeFormatter.format(progress));
					}
				} else if ("com.Solbera.PengabdiSetan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
					// An empty or missing text becomes the no_track string. A non-empty text is
					// blanked when the service is stopped and the title is not already no_track,
					// so a stopped service shows no old title.
					String nowPlayingText = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						// Check whether we are playing an item
						if (Audio210096.this.audioService != null
								&& Audio210096.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& Audio210096.this.statusText != null && Audio210096.this.statusText
										.equals(Audio210096.this.getString(com.Solbera.PengabdiSetan.R.string.no_track)) == false) {
							// Clear the message
							nowPlayingText = "";
						}
					} else nowPlayingText = Audio210096.this.getString(com.Solbera.PengabdiSetan.R.string.no_track);
					Audio210096.this.setTrackTitle(nowPlayingText);
				} else if ("com.Solbera.PengabdiSetan.broadcast.TRACK_CHANGED".equals(action) == true) {
				} else if ("com.Solbera.PengabdiSetan.broadcast.ERROR".equals(action) == true) {
					// An error message replaces the title text; a missing message leaves the title
					// as it was.
					String message = intent.getStringExtra("com.Solbera.PengabdiSetan.extra.ERROR_MESSAGE");
					if (message != null) {
						Audio210096.this.setTrackTitle(message);
					}
				}
			}
		}
	}

	/*
	 * Receives the broadcasts sent by the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * Receives the broadcasts sent by the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Solbera.PengabdiSetan.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
			} else if ("com.Solbera.PengabdiSetan.SetRingtoneService.ERROR".equals(action) == true) {
			}
		}
	}

	/*
	 * Receives the broadcasts sent by the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's broadcasts: a loaded or expanded playlist replaces this screen's
		 * playlist and is pushed to the service, a playlist that could not be loaded triggers an
		 * expansion, and an expansion error ends the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action) == true) {
				// Check whether we are playing the current playlist
				boolean currentPlaylist = true;
				// Because && binds tighter than ||, currentPlaylist turns false when the service
				// is unbound or holds a playlist that does not match the old one; a bound service
				// with no playlist counts as current. A true value therefore also guarantees
				// audioService is not null below.
				if (Audio210096.this.audioService == null || Audio210096.this.audioService.getCurrentPlaylist() != null
						&& Audio210096.this.audioService.getCurrentPlaylist()
								.matches(Audio210096.this.playlist) == false) {
					currentPlaylist = false;
				}
				// Modes come from preferences before the playlist is swapped in.
				RepeatMode repeatMode = Audio210096.this.loadRepeatMode();
				ShuffleMode shuffleMode = Audio210096.this.loadShuffleMode();
				// The manager hands the playlist over through a static getter rather than the
				// broadcast intent.
				Playlist playlist = Audio210096_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio210096.this.playlist = playlist;
					// The stored shuffle and repeat modes override whatever the loaded playlist
					// carried.
					Audio210096.this.playlist.repeatMode = repeatMode;
					Audio210096.this.playlist.shuffleMode = shuffleMode;
					// Update the player
					Audio210096.this.updateServicePlaylist(Audio210096.this.playlist);
					// Refresh display
					Audio210096.this.refreshTrackList();
					// Update button states for current state
					Audio210096.this.updateShuffleIndicator(Audio210096.this.loadShuffleMode());
					Audio210096.this.updateRepeatIndicator(Audio210096.this.loadRepeatMode());
					// The freshly loaded playlist is written back through the manager at once.
					Audio210096.this.savePlaylistToFile();
					// Hands the playlist to the service a second time, after
					// updateServicePlaylist, when the service had no playlist or a matching one.
					if (currentPlaylist == true) {
						Audio210096.this.audioService.setPlaylist(Audio210096.this.playlist);
						Audio210096.this.audioService.startIndex = 0;
					}
					Audio210096.this.updateSeekBar();
					if (Audio210096.this.audioService != null && Audio210096.this.isPlayingCurrentPlaylist() == true
							&& Audio210096.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio210096.this.stopBlinking();
					}
				}
			} else if ("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action) == true) {
				// Without a loaded playlist, the manager is asked to build it from the resource
				// arrays.
				Audio210096.this.expandPlaylist();
			} else if ("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action) == true) {
				// Check whether we are playing the current playlist
				boolean currentPlaylist = true;
				// Same handling as a loaded playlist minus the file save, which expandPlaylist
				// already requests through SAVE_AFTER_EXPANDING.
				if (Audio210096.this.audioService == null || Audio210096.this.audioService.getCurrentPlaylist() != null
						&& Audio210096.this.audioService.getCurrentPlaylist()
								.matches(Audio210096.this.playlist) == false) {
					currentPlaylist = false;
				}
				RepeatMode repeatMode = Audio210096.this.loadRepeatMode();
				ShuffleMode shuffleMode = Audio210096.this.loadShuffleMode();
				Playlist playlist = Audio210096_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio210096.this.playlist = playlist;
					Audio210096.this.playlist.repeatMode = repeatMode;
					Audio210096.this.playlist.shuffleMode = shuffleMode;
					// Update the player
					Audio210096.this.updateServicePlaylist(Audio210096.this.playlist);
					// Refresh display
					Audio210096.this.refreshTrackList();
					// Set indicators
					Audio210096.this.updateShuffleIndicator(Audio210096.this.loadShuffleMode());
					Audio210096.this.updateRepeatIndicator(Audio210096.this.loadRepeatMode());
					if (currentPlaylist == true) {
						Audio210096.this.audioService.setPlaylist(Audio210096.this.playlist);
						Audio210096.this.audioService.startIndex = 0;
					}
				}
				// The spinner ends even when the manager returns no playlist.
				Audio210096.this.hideRefreshProgress();
			} else if ("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action) == true) {
			} else if ("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.ERROR"
					.equals(action) == true) {
				// Only ERROR_EXPANDING has a handler here; the status string must name a
				// PlaylistStatus constant or valueOf throws.
				String statusString = intent.getStringExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						Audio210096.this.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/*
	 * Hands a freshly loaded playlist to the player service, keeping the current
	 * track when the service plays the same playlist.
	 */
	private void updateServicePlaylist(Playlist updatedPlaylist) {
		// Does nothing without a bound service or a playlist. When the service holds no playlist
		// yet, the new one is set without any index or state sync.
		if (this.audioService != null && updatedPlaylist != null) {
			Playlist audioPlaylist = this.audioService.getCurrentPlaylist();
			if (audioPlaylist != null) {
				// Ensure the playlists are loaded in the memory store
				Playlist.prepare();
				// Index carry-over runs only when the service's playlist is not equal to this
				// screen's; if it does not even match the new playlist, the method returns before
				// touching the service, so another playlist keeps playing.
				if (audioPlaylist.isEqualTo(this.playlist) == false) {
					// Audio service plays another playlist. Do not override it.
					if (audioPlaylist.matches(updatedPlaylist) == false) {
						return;
					}
					// Get the selected index item
					int selectedIndex = audioPlaylist.getCurrentIndex();
					// Check if the old index item is still valid in the loaded playlist
					if (selectedIndex == -1 || AudioItem.isSameTrack(audioPlaylist.getItem(selectedIndex),
							this.audioService.getCurrentItem()) == false) {
						AudioItem selectedItem = this.audioService.getCurrentItem();
						if (selectedItem != null) {
							selectedIndex = updatedPlaylist.indexOf(selectedItem);
							if (selectedIndex == -1) {
								selectedIndex = updatedPlaylist.indexOfUrl(selectedItem.url);
							}
						} else selectedIndex = -1;
					}
					// An index that was not found, -1, leaves the new playlist's own current index
					// unchanged.
					if (updatedPlaylist.isValidIndex(selectedIndex) == true) {
						updatedPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				// Sync states
				updatedPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// startIndex is reset to 0 after every setPlaylist in this class.
			this.audioService.setPlaylist(updatedPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Starts the manager with the playlist file name and the age limit in milliseconds; its
	 * answers arrive as broadcasts to PlaylistManagerReceiver while that receiver is registered.
	 */
	private void loadPlaylistService(long maxAge) {
		Intent loadPlaylistIntent = new Intent(Audio210096.PLAYLIST_LOAD_ACTION, null, this,
				Audio210096_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", Audio210096.PLAYLIST_NAME);
		loadPlaylistIntent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(loadPlaylistIntent);
	}

	/**
	 * Order matters: the controls are inflated before their buttons are looked up, the list exists
	 * before any playlist reaches refreshTrackList, and saved state is read before deciding how to
	 * load the playlist. When the manager is idle, an expandable playlist is requested from it and
	 * any other is built on the spot; when it is busy, only the flags and the refresh spinner are
	 * set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(com.Solbera.PengabdiSetan.R.string.Audio210096_activity_title);
		// Player controls UI
		ViewStub stub = (ViewStub) this.findViewById(com.Solbera.PengabdiSetan.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.Solbera.PengabdiSetan.R.layout.music_controls);
			// Keep the id of the inflated layout
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// A failed inflation hides the stub so no empty space is left for the controls.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Configure controls listener
		if (this.playButton == null) {
			// The buttons are cached in fields so updatePlayPauseButtons can toggle them without
			// further lookups.
			this.playButton = (ImageButton) this.findViewById(com.Solbera.PengabdiSetan.R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(com.Solbera.PengabdiSetan.R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(com.Solbera.PengabdiSetan.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(com.Solbera.PengabdiSetan.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(com.Solbera.PengabdiSetan.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(com.Solbera.PengabdiSetan.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.trackList = (RecyclerView) this.findViewById(com.Solbera.PengabdiSetan.R.id.recycler);
		// The list's own size does not depend on its contents, which lets RecyclerView skip
		// resizing itself when items change.
		this.trackList.setHasFixedSize(true);
		// Use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.trackList.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = Tool.getDefaultColor(this);
		}
		boolean loadPlaylist = false;
		// A screen recreated while the track info dialog was open or its fetch was running sets
		// loadPlaylist, which later asks the manager for the playlist with an age of 0 instead of
		// the default.
		if (savedInstanceState != null) {
			// Restore the track info dialog state
			this.showingTrackInfo = savedInstanceState.getBoolean(Audio210096.SHOWING_TRACK_INFO_STATE);
			loadPlaylist = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString(Audio210096.LAST_BAD_HTML_STATE);
			this.pendingTrackInfoItem = savedInstanceState.getParcelable(Audio210096.GETTING_INFO_STATE);
			loadPlaylist = (this.pendingTrackInfoItem != null) ? true : loadPlaylist;
			this.trackInfoTitle = savedInstanceState.getString(Audio210096.TRACK_INFO_TITLE_STATE);
			this.trackInfoAlbum = savedInstanceState.getString(Audio210096.TRACK_INFO_ALBUM_STATE);
			this.trackInfoArtist = savedInstanceState.getString(Audio210096.TRACK_INFO_ARTIST_STATE);
			this.trackInfoYear = savedInstanceState.getString(Audio210096.TRACK_INFO_YEAR_STATE);
			this.trackInfoShoutcast = savedInstanceState.getString(Audio210096.TRACK_INFO_SHOUTCAST_STATE);
			this.trackInfoDescription = savedInstanceState
					.getString(Audio210096.TRACK_INFO_DESCRIPTION_STATE);
			this.trackInfoScrollY = savedInstanceState.getInt(Audio210096.TRACK_INFO_SCROLLY_STATE, 0);
			// The restored title goes back into the title view at once, before the service
			// reconnects.
			this.statusText = savedInstanceState.getString(Audio210096.STATUS_TEXT_STATE);
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			// The pending spinner request and the refresh action flag survive recreation here.
			this.progressWhenReady = savedInstanceState.getBoolean(Audio210096.START_PROGRESS_WHEN_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(Audio210096.NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(Audio210096.PLAYLIST_IS_EXPANDABLE_STATE);
		}
		// No start is pending on a new creation, whatever the previous instance held.
		this.pendingTrackStart = false;
		// When the manager is neither loading nor expanding, this screen chooses how to get its
		// playlist; otherwise it only sets up flags and the spinner.
		if (Audio210096_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// Check whether the playlist is expandable
			this.playlistExpandable = Playlist.isExpandable(this,
					com.Solbera.PengabdiSetan.R.array.Audio210096_track_types,
					com.Solbera.PengabdiSetan.R.array.Audio210096_track_files);
			// An expandable playlist turns on the refresh action and is loaded by the manager; the
			// playlist arrives later in PlaylistManagerReceiver.
			if (this.playlistExpandable == true) {
				this.needRefreshAction = true;
				this.loadPlaylistService(loadPlaylist ? 0L : Audio210096.DEFAULT_MAX_PLAYLIST_AGE);
			} else {
				// A playlist that is not expandable is built right here from the file, title,
				// description and type arrays, with the stored shuffle and repeat modes and this
				// class name.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = Audio210096.PLAYLIST_CODE;
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
						com.Solbera.PengabdiSetan.R.array.Audio210096_track_files,
						com.Solbera.PengabdiSetan.R.array.Audio210096_track_titles,
						com.Solbera.PengabdiSetan.R.array.Audio210096_track_descriptions,
						com.Solbera.PengabdiSetan.R.array.Audio210096_track_types);
				// Set shuffle and repeat mode and load playlist
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.loadShuffleMode();
				resourceBuilder.repeatMode = this.loadRepeatMode();
				resourceBuilder.className = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				// Refresh display
				this.refreshTrackList();
			}
		} else // Service running
		{
			// A fresh launch recomputes the flags, while a recreated one already restored them
			// from the bundle.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						com.Solbera.PengabdiSetan.R.array.Audio210096_track_types,
						com.Solbera.PengabdiSetan.R.array.Audio210096_track_files);
			}
			// With an expansion running, the spinner is requested; since the options menu does not
			// exist yet, showRefreshProgress records it in progressWhenReady.
			if (Audio210096_PlaylistManager.isExpanding(this) == true) {
				this.showRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load banner ad
		AdController.showAd(this, (LinearLayout) this.findViewById(com.Solbera.PengabdiSetan.R.id.contentAdLayout));
		// Remember the rotation
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// Set default color
		this.applyToolbarColors(-1);
	}

	/**
	 * Builds each dialog the first time its id is shown. The detail dialog wraps an inflated
	 * layout kept in trackInfoView so onPrepareDialog can fill it, and OK and cancel both clear
	 * showingTrackInfo. The progress dialog is indeterminate and its cancel stops the running
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DETAIL_DIALOG_ID:
			this.trackInfoView = LayoutInflater.from(this).inflate(com.Solbera.PengabdiSetan.R.layout.audio_track_info,
					null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.Solbera.PengabdiSetan.R.string.audio_context_menu_track_info).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							Audio210096.this.showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							Audio210096.this.showingTrackInfo = false;
						}
					}).create();
			break;
		case GETTING_TRACK_INFO_DIALOG_ID: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(com.Solbera.PengabdiSetan.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling interrupts the fetch, forgets the pending item so it is not saved
					// for a recreation, and removes the dialog so the next show builds a fresh
					// one.
					if (Audio210096.this.trackInfoTask != null) {
						Audio210096.this.trackInfoTask.cancel(true);
						Audio210096.this.trackInfoTask = null;
						Audio210096.this.pendingTrackInfoItem = null;
						Audio210096.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog, including the automatic reshow after recreation. For the detail
	 * dialog it fills five sections from the trackInfo fields; for the progress dialog it starts
	 * the fetch that later opens the detail dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DETAIL_DIALOG_ID) {
			// Without the inflated view or the showing flag there is nothing to fill.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to the track_has_no_title text.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(this.getString(com.Solbera.PengabdiSetan.R.string.track_has_no_title));
					}
				}
				View artistHeading = this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.artist_text);
				// Each section below follows one rule: a non-empty value shows its heading,
				// divider and text, and a null or empty value hides all three with GONE so no
				// blank gap remains.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView
						.findViewById(com.Solbera.PengabdiSetan.R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView
						.findViewById(com.Solbera.PengabdiSetan.R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView
						.findViewById(com.Solbera.PengabdiSetan.R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(com.Solbera.PengabdiSetan.R.id.scrollview);
						// Posting delays the scroll until the dialog has laid out its text; before
						// layout the scroll view has no content height to scroll within.
						if (scrollView != null) {
							// Restore the scroll position
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio210096.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			// Picks the fetch by item kind: live streams query stream metadata from the URL,
			// assets read an asset file descriptor, and other items read from their URL. A missing
			// item posts Audio210096ErrorRunnable instead.
			AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.streamType.isLive()) {
					// A URL equal to lastBadHtml skips the network fetch and shows the dialog with
					// no stream metadata at once.
					if (this.isNotLastBadHtml(item.url)) {
						this.pendingTrackInfoItem = item;
						Audio210096TrackCallback listener = new Audio210096TrackCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[] { item.url });
					} else {
						// IcecastMetadata.none() makes fillShoutcastTrackInfo fall back to the
						// title and description alone.
						this.showTrackInfo(item, IcecastMetadata.none());
					}
				} else {
					this.pendingTrackInfoItem = item;
					Audio210096TrackInfoCallback listener = new Audio210096TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						this.trackInfoTask = task;
						try {
							String url = item.url;
							// A recreated screen may get here before its playlist is loaded again.
							String folder = this.playlist != null ? this.playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when one is set:
							// folder music and URL a.mp3 give music/a.mp3. With no playlist or no
							// folder the URL is used as it stands.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio210096ShowInfoRunnable(this, item));
							}
						}
					} else {
						// Items that are neither live nor assets are read from their URL by
						// LocalInfoTask.
						LocalInfoTask task = new LocalInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[] { item.url });
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Audio210096ErrorRunnable(this));
			}
		}
	}

	/*
	 * Shows the track info dialog for the given item on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final IcecastMetadata metadata) {
		// The task fields clear at once on the calling thread, while the dialog swap is posted to
		// the handler so it runs on the UI thread even when a task callback calls this.
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog goes away before the detail dialog is filled and shown,
					// and the scroll offset starts at the top for a new track.
					Audio210096.this.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					Audio210096.this.fillShoutcastTrackInfo(item, metadata);
					Audio210096.this.trackInfoScrollY = 0;
					Audio210096.this.showingTrackInfo = true;
					Audio210096.this.showDialog(DETAIL_DIALOG_ID);
					Audio210096.this.isNotLastBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Fills the detail dialog fields for a stream. With metadata, a non-empty now playing text
	 * follows the title after a blank line, so title Radio and now playing Song give Radio, an
	 * empty line, then Song; the stream block lists status, current and unique listeners, peak,
	 * maximum and bitrate, one per line. Artist, album and year are emptied in every case.
	 */
	private void fillShoutcastTrackInfo(AudioItem item, IcecastMetadata metadata) {
		// none() is compared by identity, so only that exact instance and null take the plain
		// path.
		if (metadata != null && metadata != IcecastMetadata.none()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getNowPlaying().length() > 0) {
				this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getNowPlaying();
			} else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? this.getString(com.Solbera.PengabdiSetan.R.string.metadata_status_online)
							: this.getString(com.Solbera.PengabdiSetan.R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(this.getString(com.Solbera.PengabdiSetan.R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(this.getString(com.Solbera.PengabdiSetan.R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(this.getString(com.Solbera.PengabdiSetan.R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(this.getString(com.Solbera.PengabdiSetan.R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; while lastBadHtml is still null
	 * any non-null URL passes.
	 */
	private boolean isNotLastBadHtml(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Needs a connected cache service and a non-empty URL; the file path comes from the service
	 * and is checked on disk with File.exists.
	 */
	private boolean isCachedFileAvailable(String url) {
		return this.audioCacheService != null && url != null && url.length() > 0
				&& new File(this.audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Configures the share item per shareActionEnabled and keeps the refresh item only when
	 * needRefreshAction is set, storing it in refreshMenuItem so showRefreshProgress can later
	 * swap in a spinner. A spinner requested before the menu existed is shown here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(com.Solbera.PengabdiSetan.R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(com.Solbera.PengabdiSetan.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.Solbera.PengabdiSetan.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.Solbera.PengabdiSetan.R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(com.Solbera.PengabdiSetan.R.id.refresh);
			if (this.progressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(com.Solbera.PengabdiSetan.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Runs before each display of the menu and ticks the submenu entries that match the stored
	 * shuffle and repeat modes, so they stay in step with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(com.Solbera.PengabdiSetan.R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// The off entry is ticked for SEQUENTIAL and the on entry for any other shuffle
				// mode.
				MenuItem checkedItem = subMenu.findItem(this.loadShuffleMode() == ShuffleMode.SEQUENTIAL
						? com.Solbera.PengabdiSetan.R.id.shuffle_mode_off
						: com.Solbera.PengabdiSetan.R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(com.Solbera.PengabdiSetan.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// Any repeat mode outside the three known ones ticks the off entry.
				RepeatMode repeatMode = this.loadRepeatMode();
				int checkedId;
				switch (repeatMode) {
				case OFF:
					checkedId = com.Solbera.PengabdiSetan.R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = com.Solbera.PengabdiSetan.R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = com.Solbera.PengabdiSetan.R.id.repeat_mode_all;
					break;
				default:
					checkedId = com.Solbera.PengabdiSetan.R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles share, stop, refresh, mode and scroll items. Shuffle items report false, as do
	 * repeat items without a playlist, so the superclass also sees them; the rest report true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case com.Solbera.PengabdiSetan.R.id.share: {
			String nowPlayingString = "";
			// While the service is active the share text uses its now playing text, skipping the
			// no_track text, and appends the URL of a remote item. Otherwise the playlist's
			// current item is described through buildNowPlayingText.
			if (this.audioService != null && this.audioService.isActive()) {
				String trackTitle = this.audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(this.getString(com.Solbera.PengabdiSetan.R.string.no_track))) {
					nowPlayingString = this.getString(com.Solbera.PengabdiSetan.R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlayingString.length() > 0) {
						nowPlayingString = nowPlayingString + " ";
					}
					nowPlayingString = nowPlayingString + currentItem.url;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				nowPlayingString = this.buildNowPlayingText(this.playlist.getCurrentItem());
			}
			// With nothing to share, the text falls back to listening_to filled with the accent
			// color's name.
			String shareText = nowPlayingString.length() == 0
					? this.getString(com.Solbera.PengabdiSetan.R.string.listening_to,
							Tool.getColorName(this, this.accentColor))
					: nowPlayingString;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			this.startActivity(shareIntent);
			handled = true;
			break;
		}
		// Stop goes to the service as its stop action; without a bound service nothing is sent but
		// the item still counts as handled.
		case com.Solbera.PengabdiSetan.R.id.stop:
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass()));
			}
			handled = true;
			break;
		// The list position is saved before the expansion replaces the playlist, so
		// refreshTrackList can scroll back to it.
		case com.Solbera.PengabdiSetan.R.id.refresh:
			this.savePlaylistState();
			this.expandPlaylist();
			Audio210096.analyticsEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case com.Solbera.PengabdiSetan.R.id.shuffle_mode_on:
			this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case com.Solbera.PengabdiSetan.R.id.shuffle_mode_off:
			this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case com.Solbera.PengabdiSetan.R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case com.Solbera.PengabdiSetan.R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case com.Solbera.PengabdiSetan.R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// Scrolls the list to the current track, or tells the user there is none when the index is
		// -1.
		case com.Solbera.PengabdiSetan.R.id.goto_current_track:
			if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
			else
				Toast.makeText(this, com.Solbera.PengabdiSetan.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// Unhandled items, including the shuffle ones, reach the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Binds to the player service with BIND_AUTO_CREATE, which creates it without a play command,
	 * and registers the three receivers. Each step is guarded, so a second onStart before onStop
	 * neither binds twice nor registers a receiver twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Set player type
		this.playerType = PodcastPreferences.getStreamType(this);
		// Bind to the player service without starting playback
		if (this.serviceBound == false && this.serviceBindStarted == false) {
			// The flag is set before bindService, so another onStart before the connection arrives
			// does not bind again.
			this.serviceBindStarted = true;
			Intent startIntent = new Intent("com.Solbera.PengabdiSetan.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is sent here and in the play intent of onClick.
			startIntent.putExtra("com.Solbera.PengabdiSetan.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Create receivers
		if (this.audioStateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Solbera.PengabdiSetan.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Solbera.PengabdiSetan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Solbera.PengabdiSetan.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Solbera.PengabdiSetan.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Solbera.PengabdiSetan.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioStateReceiver = new AudioServiceReceiver();
			if (this.audioStateReceiver != null) {
				this.registerReceiver(this.audioStateReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Solbera.PengabdiSetan.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Solbera.PengabdiSetan.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		// Set the seekbar
		this.updateSeekBar();
	}

	/**
	 * The playlist is handed to the manager through its static setter before the save intent
	 * starts, since the intent carries only the file name.
	 */
	protected void savePlaylistToFile() {
		Intent intent = new Intent("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.action.SAVE", null, this,
				Audio210096_PlaylistManager.class);
		intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", Audio210096.PLAYLIST_NAME);
		// Set a reference to current playlist
		Audio210096_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/*
	 * Update the progress bar
	 */
	private void updateSeekBar() {
		// Looks the seek bar up again on each call because onStop drops it. The bar is enabled
		// only while the service holds this screen's playlist; an active service sets the range to
		// the track duration, moves the thumb and times, and restarts the once-per-second updater
		// if playing.
		this.seekBar = (SeekBar) this.findViewById(com.Solbera.PengabdiSetan.R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist() == true) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isActive() == true) {
					this.seekBar.setMax(this.audioService.getDuration());
					// trackTitleView is null after onStop or playTrack, so the title is refreshed
					// from the service only in that case.
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					// A duration of -1 shows 0:00 as the total time.
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}
					// Post runnable for updating
					if (this.audioService.isPlaying() == true)
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
				} else {
					this.seekBar.setProgress(0);
				}
				// Only changes made by the user seek the service, and only when it plays this
				// playlist; setProgress calls from the updater and the broadcasts arrive with
				// fromUser false and are ignored. The time label follows the thumb either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
						if (fromUser == true && Audio210096.this.audioService != null) {
							// Only seek when the service plays this playlist
							if (Audio210096.this.isPlayingCurrentPlaylist() == true) {
								Audio210096.this.audioService.seekTo(progress);
							}
							Audio210096.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar s) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar s) {
					}
				});
				// With the controls ready, the buttons reflect whether the service is playing.
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else this.seekBar.setEnabled(false);
		}
	}

	/**
	 * Sets the bar to 0 and the time to 0:00, looking the bar up again if onStop had dropped it.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(com.Solbera.PengabdiSetan.R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	/**
	 * Starts only when the current time view has already been looked up, and shows the view as the
	 * cycle begins.
	 */
	private void startBlinking() {
		if (this.blinkHelper != null && this.currentTimeView != null) {
			this.blinkHelper.start();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (this.blinkHelper != null) {
			this.blinkHelper.stop();
		}
	}

	/**
	 * Looks the time view up lazily and caches it; the text is dropped while the view is missing.
	 */
	private void setCurrentTime(String currentTime) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(com.Solbera.PengabdiSetan.R.id.time_current);
		}
		if (this.currentTimeView != null)
			this.currentTimeView.setText(currentTime);
	}

	private void setTotalTime(String totalTime) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(com.Solbera.PengabdiSetan.R.id.time_total);
		}
		if (this.totalTimeView != null)
			this.totalTimeView.setText(totalTime);
	}

	/**
	 * statusText is always updated, even with no view, so onSaveInstanceState carries the latest
	 * title across recreation.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) this.findViewById(com.Solbera.PengabdiSetan.R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(title);
	}

	/**
	 * With the refresh item present the spinner becomes its action view; otherwise
	 * progressWhenReady remembers the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		// Check if refresh button has been created
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
			this.progressWhenReady = false;
		} else this.progressWhenReady = true;
	}

	/**
	 * Removes the spinner and drops any request still waiting for the menu.
	 */
	void hideRefreshProgress() {
		// Check if refresh button has been created
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.progressWhenReady = false;
	}

	/** Clears a finished track-info lookup, so a rotation does not start it again. */
	void prepareTrackInfo() {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
	}

	/**
	 * Creates the adapter on the first call, passing this activity as its three listeners along
	 * with the row layout, and afterwards only swaps the playlist into the existing adapter. It
	 * then scrolls to the saved list position and, if a start is pending, plays track 0 when the
	 * service is stopped or paused on another playlist.
	 */
	private void refreshTrackList() {
		if (this.trackList != null) {
			// Set the adapter
			if (this.trackList.getAdapter() == null) {
				this.trackList
						.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
								com.Solbera.PengabdiSetan.R.layout.audio_list_row_audio210096));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			// Restore the list position
			SharedPreferences myPrefs = this.getPreferences(Context.MODE_PRIVATE);
			if (myPrefs != null) {
				// Without a saved position the list starts at the top.
				int restoredIndex = myPrefs.getInt(Audio210096.LIST_INDEX_KEY, 0);
				if (this.layoutManager != null)
					this.layoutManager.scrollToPosition(restoredIndex);
			}
			if (this.pendingTrackStart == true) {
				if (this.playlist != null && this.audioService != null) {
					boolean isMatch = this.playlist.matches(this.audioService.getCurrentPlaylist());
					// A service paused on this same playlist is left paused, yet the pending flag
					// still clears.
					if (this.audioService.isStopped() == true
							|| (this.audioService.isPaused() == true && isMatch == false)) {
						this.playTrack(0);
					}
					this.pendingTrackStart = false;
				}
			}
		}
	}

	/**
	 * Stores the first completely visible row, the playlist's playback state name and its current
	 * index in the activity's own preferences. When no row is completely visible the index falls
	 * back to 0.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			// Remember the first completely visible position
			int topViewIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topViewIndex == -1) {
				topViewIndex = 0;
			}
			SharedPreferences myPrefs = this.getPreferences(Context.MODE_PRIVATE);
			if (myPrefs != null) {
				SharedPreferences.Editor editor = myPrefs.edit();
				if (editor != null) {
					editor.putInt(Audio210096.LIST_INDEX_KEY, topViewIndex);
					// Save the state of the playlist
					if (this.playlist != null) {
						editor.putString(Audio210096.PLAYLIST_STATE_KEY, this.playlist.playbackState.name());
						editor.putInt(Audio210096.PLAYLIST_TRACK_KEY, this.playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
	 * The manager gets a playlist built only with the storage key, modes and class name, while the
	 * array ids travel in the intent, which uses the application context. The spinner stays until
	 * PlaylistManagerReceiver or onStop hides it.
	 */
	protected void expandPlaylist() {
		Intent intent = new Intent("com.Solbera.PengabdiSetan.Audio210096.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio210096_PlaylistManager.class);
		// Build a playlist object
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = Audio210096.PLAYLIST_CODE;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.loadShuffleMode();
		builder.repeatMode = this.loadRepeatMode();
		builder.className = this.getClass().getName();
		Audio210096_PlaylistManager.setCurrentPlaylist(builder.build());
		// Add expand track files and titles
		intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILES_RES_ID",
				com.Solbera.PengabdiSetan.R.array.Audio210096_track_files);
		intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TITLES_RES_ID",
				com.Solbera.PengabdiSetan.R.array.Audio210096_track_titles);
		intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.Solbera.PengabdiSetan.R.array.Audio210096_track_descriptions);
		intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.Solbera.PengabdiSetan.R.array.Audio210096_track_types);
		intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.FILENAME", Audio210096.PLAYLIST_NAME);
		// Ask the service to save the playlist to a file
		intent.putExtra("com.Solbera.PengabdiSetan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * Describes an item as its title with artist, album and year in brackets, only those that are
	 * set, joined by commas, and the URL appended for remote items. Title Song with artist A and
	 * album B gives Song (A, B); an item without a title falls back to its URL. The result is
	 * always wrapped in the listening_to text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingString;
		if (item != null) {
			nowPlayingString = item.title;
			if (nowPlayingString != null && nowPlayingString.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Brackets appear only when at least one of artist, album or year is set.
				if (hasArtist == true || hasAlbum == true || hasYear == true) {
					nowPlayingString += " (";
					if (hasArtist == true) {
						nowPlayingString += artist;
						if (hasAlbum == true) {
							nowPlayingString += ", " + album;
						}
						if (hasYear == true) {
							nowPlayingString += ", " + year;
						}
					} else if (hasAlbum == true) {
						nowPlayingString += album;
						if (hasYear == true) {
							nowPlayingString += ", " + year;
						}
					} else if (hasYear == true) {
						nowPlayingString += year;
					}
					nowPlayingString += ")";
				}
				// The URL follows after a space for remote items, so the shared text carries the
				// link.
				if (item.isRemote() == true) {
					if (nowPlayingString.length() > 0) {
						nowPlayingString += " ";
					}
					nowPlayingString += item.url;
				}
			} else if (item.url != null && item.url.length() > 0) {
				nowPlayingString = item.url;
			} else {
				nowPlayingString = "";
			}
		} else {
			nowPlayingString = "";
		}
		return this.getString(com.Solbera.PengabdiSetan.R.string.listening_to, nowPlayingString);
	}

	/**
	 * Saves the dialog texts, flags and title; the pending fetch item is saved only when one
	 * exists, and the scroll offset only while the detail dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save the item whose track info is being fetched
		if (this.pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(Audio210096.GETTING_INFO_STATE, this.pendingTrackInfoItem);
		}
		savedInstanceState.putString(Audio210096.LAST_BAD_HTML_STATE, this.lastBadHtml);
		savedInstanceState.putBoolean(Audio210096.SHOWING_TRACK_INFO_STATE, this.showingTrackInfo);
		if (this.showingTrackInfo == true && this.trackInfoView != null) {
			View v = this.trackInfoView.findViewById(com.Solbera.PengabdiSetan.R.id.scrollview);
			if (v != null) {
				this.trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt(Audio210096.TRACK_INFO_SCROLLY_STATE, this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString(Audio210096.TRACK_INFO_TITLE_STATE, this.trackInfoTitle);
		savedInstanceState.putString(Audio210096.TRACK_INFO_ALBUM_STATE, this.trackInfoAlbum);
		savedInstanceState.putString(Audio210096.TRACK_INFO_ARTIST_STATE, this.trackInfoArtist);
		savedInstanceState.putString(Audio210096.TRACK_INFO_YEAR_STATE, this.trackInfoYear);
		savedInstanceState.putString(Audio210096.TRACK_INFO_SHOUTCAST_STATE, this.trackInfoShoutcast);
		savedInstanceState.putString(Audio210096.TRACK_INFO_DESCRIPTION_STATE, this.trackInfoDescription);
		savedInstanceState.putBoolean(Audio210096.START_PROGRESS_WHEN_READY, this.progressWhenReady);
		savedInstanceState.putBoolean(Audio210096.NEED_REFRESH_ACTION, this.needRefreshAction);
		savedInstanceState.putBoolean(Audio210096.PLAYLIST_IS_EXPANDABLE_STATE, this.playlistExpandable);
		savedInstanceState.putString(Audio210096.STATUS_TEXT_STATE, this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being retained across a configuration change, then delegates to
	 * the superclass.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, stores the
	 * name under REPEAT_MODE_KEY and shows the message if one is given; menu callers pass null and
	 * get no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		// Set indicator
		this.updateRepeatIndicator(repeatMode);
		// Remember the repeat mode
		SharedPreferences prefs = this.getSharedPreferences(Audio210096.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio210096.REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * A title color of -1 leaves the controls' background alone; the tint is always applied, and a
	 * tint of -1 makes applyToolbarColors read it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int tintColor) {
		if (titleColor != -1) {
			this.toolbarColor = titleColor;
			LinearLayout playerControls = (LinearLayout) this.findViewById(com.Solbera.PengabdiSetan.R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(tintColor);
	}

	/**
	 * Delegates to the shared ParentChecker with the material label.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio210096.parentChecker.isAllowed(this, "material");
	}

	/**
	 * Only expandable playlists are refreshed after a restart: an EXPANDED status expands again
	 * and a SAVED status reloads from the file with the default age; any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable == true) {
			AdController.resume();
			PlaylistStatus loadStatus = Audio210096_PlaylistManager.getStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (loadStatus == PlaylistStatus.SAVED) {
				this.loadPlaylistService(Audio210096.DEFAULT_MAX_PLAYLIST_AGE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list position and playback state are saved on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * The item id carries the row order set by onRowContextMenu and the group id picks the action;
	 * an id of -1 goes to the superclass, and every known group reports handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int order = item.getItemId();
		if (order != -1) {
			switch (item.getGroupId()) {
			// Set ringtone, notification sound and alarm menu
			case SET_RINGTONE_CONTEXT_MENU_GROUP_ID: {
				if (this.ringtoneMenuEnabled == true) {
					// The write-settings check comes first; only with it granted does the flow
					// move to the storage permission.
					if (this.canWriteSettings() == true) {
						this.requestStoragePermissionAndSave(SET_RINGTONE_CONTEXT_MENU_GROUP_ID, order);
					} else {
						this.requestWriteSettingsAndSave(SET_RINGTONE_CONTEXT_MENU_GROUP_ID, order);
					}
				}
			}
				break;
			case SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID: {
				if (this.notificationMenuEnabled == true) {
					if (this.canWriteSettings() == true) {
						this.requestStoragePermissionAndSave(SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID, order);
					} else {
						this.requestWriteSettingsAndSave(SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID, order);
					}
				}
			}
				break;
			case SET_ALARM_CONTEXT_MENU_GROUP_ID: {
				if (this.alarmMenuEnabled == true) {
					if (this.canWriteSettings() == true) {
						this.requestStoragePermissionAndSave(SET_ALARM_CONTEXT_MENU_GROUP_ID, order);
					} else {
						this.requestWriteSettingsAndSave(SET_ALARM_CONTEXT_MENU_GROUP_ID, order);
					}
				}
			}
				break;
			// Share menu
			case SHARE_CONTEXT_MENU_GROUP_ID: {
				// Shares a description of the chosen row, or shows a toast when there is no
				// playlist or no item at that row.
				if (this.shareMenuEnabled == true) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(order);
						if (selectedItem != null) {
							String nowPlayingString = this.buildNowPlayingText(selectedItem);
							if (nowPlayingString.length() == 0) {
								nowPlayingString = this.getString(com.Solbera.PengabdiSetan.R.string.listening_to,
										Tool.getColorName(this, this.accentColor));
							}
							// Build share intent
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
						} else {
							Toast
									.makeText(this,
											com.Solbera.PengabdiSetan.R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this,
								com.Solbera.PengabdiSetan.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
			}
				break;
			// Both stream kinds only record the item and show the progress dialog; onPrepareDialog
			// chooses the fetch.
			case TRACK_INFO_CONTEXT_MENU_GROUP_ID: {
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(order);
					if (selectedItem != null) {
						if (selectedItem.streamType.isLive() == true) {
							this.pendingTrackInfoItem = selectedItem;
							this.showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						} else {
							this.pendingTrackInfoItem = selectedItem;
							this.showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				}
			}
				break;
			// Cache menu
			case CACHE_AND_PLAY_CONTEXT_MENU_GROUP_ID: {
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(order);
					if (selectedItem != null) {
						// Only downloadable, non-live items are cached. A connected cache service
						// is called directly; otherwise the cache service is started with a
						// DOWNLOAD intent carrying the URL and the autoplay flag, true here and
						// false in the plain cache entry below.
						if (selectedItem.isDownloadable() == true && selectedItem.streamType.isLive() == false) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(selectedItem.url, false, true);
							} else {
								Intent intent = new Intent("com.Solbera.PengabdiSetan.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								// Cache the selected track
								intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", selectedItem.url);
								// Set autoplay
								intent.putExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", true);
								this.startService(intent);
							}
							Audio210096.analyticsEventName();
							this.getActivityTitleForAnalytics();
						}
					}
				}
			}
				break;
			case CACHE_CONTEXT_MENU_GROUP_ID: {
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(order);
					if (selectedItem != null) {
						if (selectedItem.isDownloadable() == true && selectedItem.streamType.isLive() == false) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(selectedItem.url, false, false);
							} else {
								Intent intent = new Intent("com.Solbera.PengabdiSetan.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								// Cache the selected track
								intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", selectedItem.url);
								// Set autoplay
								intent.putExtra("com.Solbera.PengabdiSetan.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
				}
			}
				break;
			// Cancelling needs a connected cache service; without one the entry does nothing.
			case CACHE_CANCEL_CONTEXT_MENU_GROUP_ID: {
				if (this.playlist != null) {
					if (this.audioCacheService != null) {
						AudioItem selectedItem = this.playlist.getItem(order);
						if (selectedItem != null) {
							this.audioCacheService.cancelDownload(selectedItem.url);
						}
					}
				}
			}
				break;
			// Start, pause, stop, reset menu
			case PLAY_CONTEXT_MENU_GROUP_ID:
			// Play and resume both start the track at this row.
			case RESUME_CONTEXT_MENU_GROUP_ID: {
				this.playTrack(order);
				Audio210096.analyticsEventName();
				this.getActivityTitleForAnalytics();
			}
				break;
			// Pause and stop act only when the service holds this playlist and the row can be
			// selected in it; the command then goes to the service as an intent.
			case PAUSE_CONTEXT_MENU_GROUP_ID: {
				if (this.audioService != null && this.playlist != null) {
					boolean isMatch = this.playlist.matches(this.audioService.getCurrentPlaylist());
					if (isMatch == true && this.playlist.selectIndex(order) == true) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
								this.audioService.getClass());
						this.startService(intent);
					}
				}
			}
				break;
			case STOP_CONTEXT_MENU_GROUP_ID: {
				if (this.audioService != null && this.playlist != null) {
					boolean isMatch = this.playlist.matches(this.audioService.getCurrentPlaylist());
					if (isMatch == true && this.playlist.selectIndex(order) == true) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						Intent intent = new Intent(this.audioService.getStopAction(), null, this,
								this.audioService.getClass());
						this.startService(intent);
					}
				}
			}
				break;
			// Reset rewinds the playing track to 0 when the service holds this playlist and the
			// row is selectable, and in either branch a connected cache service has the row's
			// stored progress cleared. The list redraws only when something changed.
			case RESET_CONTEXT_MENU_GROUP_ID: {
				if (this.audioService != null && this.playlist != null) {
					boolean needRefresh = false;
					boolean isMatch = this.playlist.matches(this.audioService.getCurrentPlaylist());
					if (isMatch == true && this.playlist.selectIndex(order) == true) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						// Reset the cached track progress
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUrl(order), 0);
						}
						needRefresh = true;
					} else {
						// Reset the cached track progress
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUrl(order), 0);
							needRefresh = true;
						}
					}
					if (needRefresh == true) {
						// Refresh the list
						RecyclerView.Adapter listAdapter = this.trackList.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;
			// Deletes the row's cached file through a connected cache service, or through a DELETE
			// intent that starts it.
			case CACHE_DELETE_CONTEXT_MENU_GROUP_ID: {
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(order);
					if (selectedItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(selectedItem.url);
						} else {
							Intent intent = new Intent("com.Solbera.PengabdiSetan.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							// Delete the selected url
							intent.putExtra("com.Solbera.PengabdiSetan.extra.FROM_URI", selectedItem.url);
							this.startService(intent);
						}
					}
				}
			}
				break;
			default:
				// Unknown groups bypass handled and return the superclass result directly.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Shows pause only when playing is true and the service holds this playlist, play otherwise. A
	 * service playing another playlist therefore leaves play visible here even while audio runs.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingCurrentPlaylist = false;
		// isPlayingCurrentPlaylist is consulted only when playing is true; false always shows
		// play.
		if (playing == true) {
			playingCurrentPlaylist = this.isPlayingCurrentPlaylist();
		}
		// Show/hide buttons
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(com.Solbera.PengabdiSetan.R.id.play);
		}
		if (this.playButton != null) {
			if (playingCurrentPlaylist == false) {
				this.playButton.setVisibility(View.VISIBLE);
			} else this.playButton.setVisibility(View.GONE);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(com.Solbera.PengabdiSetan.R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playingCurrentPlaylist == true) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the service's playlist matches this screen's, whatever its playback state; false
	 * with no service or no playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;
		if (this.audioService != null && this.playlist != null) {
			isPlaying = this.playlist.matches(this.audioService.getCurrentPlaylist());
		}
		return isPlaying;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, releases the binding, unregisters the three receivers and drops cached views so
	 * the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist if expandable
		if (this.playlistExpandable == true) {
			if (Audio210096_PlaylistManager.isSavingOrExpanding(this) == false) {
				this.savePlaylistToFile();
			}
		}
		// The sync task is cancelled with interruption and forgotten; its onPostExecute checks
		// isCancelled, so it cannot redraw a stopped screen.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbind from the service, also while the bind is still connecting
		if (this.serviceBindStarted) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindStarted = false;
		}
		// Unregister receivers
		if (this.audioStateReceiver != null) {
			this.unregisterReceiver(this.audioStateReceiver);
			this.audioStateReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// With these views null, updateSeekBar refreshes the title and finds the bar again after
		// the next start.
		this.trackTitleView = null;
		this.seekBar = null;
		// The spinner is removed on stop; the next expansion shows it again.
		this.hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels the track info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Remove reference to pending tasks
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		// The pending item is cleared even when no task ran.
		this.pendingTrackInfoItem = null;
		// Remove reference to services
		this.audioService = null;
	}

	/**
	 * Dispatches by view id. Play and pause go to the service; previous and next go to the service
	 * only when it holds this playlist and otherwise just move the local selection; shuffle
	 * toggles and repeat cycles through its three modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int resId = v.getId();
			if (resId == com.Solbera.PengabdiSetan.R.id.play) {
				if (this.audioService != null) {
					// Set the current playlist
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					// The index sent is the playlist's current index, or 0 without a playlist.
					int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.Solbera.PengabdiSetan.extra.TRACK_INDEX", trackIndex);
					// Pass the player type
					intent.putExtra("com.Solbera.PengabdiSetan.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio210096.analyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (resId == com.Solbera.PengabdiSetan.R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
			} else if (resId == com.Solbera.PengabdiSetan.R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				}
			} else if (resId == com.Solbera.PengabdiSetan.R.id.prev) {
				// When the service plays another playlist, only the local selection steps back and
				// the rows redraw; nothing starts playing.
				if (this.isPlayingCurrentPlaylist() == true) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								com.Solbera.PengabdiSetan.R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (resId == com.Solbera.PengabdiSetan.R.id.next) {
				// Advances the local selection as a manual step when the service is not on this
				// playlist.
				if (this.isPlayingCurrentPlaylist() == true) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this,
							this.audioService.getClass());
					this.startService(intent);
				} else {
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								com.Solbera.PengabdiSetan.R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (resId == com.Solbera.PengabdiSetan.R.id.indicator_shuffle) {
				// Toggles from the stored mode, not the playlist field, and names the new state in
				// a toast.
				ShuffleMode shuffleMode = this.loadShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(ShuffleMode.SHUFFLE,
							this.getString(com.Solbera.PengabdiSetan.R.string.audio_shuffle_is_on));
				} else this.setPlaylistMode(ShuffleMode.SEQUENTIAL,
						this.getString(com.Solbera.PengabdiSetan.R.string.audio_shuffle_is_off));
			} else if (resId == com.Solbera.PengabdiSetan.R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
				RepeatMode repeatMode = this.loadRepeatMode();
				switch (repeatMode) {
				case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK,
							this.getString(com.Solbera.PengabdiSetan.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS,
							this.getString(com.Solbera.PengabdiSetan.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF, this.getString(com.Solbera.PengabdiSetan.R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Sequential mode draws the shuffle icon with the active tint and shuffle mode uses the
	 * default tint, so the two states differ by color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) this.findViewById(com.Solbera.PengabdiSetan.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(
						this.getResources().getDrawable(com.Solbera.PengabdiSetan.R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(
						this.getResources().getDrawable(com.Solbera.PengabdiSetan.R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF draws the plain repeat icon with the active tint, ONE_TRACK the single-track icon with
	 * the default tint, and ALL_TRACKS the plain icon with the default tint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) this.findViewById(com.Solbera.PengabdiSetan.R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(
						this.getResources().getDrawable(com.Solbera.PengabdiSetan.R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(
						this.getResources().getDrawable(com.Solbera.PengabdiSetan.R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(
						this.getResources().getDrawable(com.Solbera.PengabdiSetan.R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, com.Solbera.PengabdiSetan.R.attr.colorPrimary));
				repeatButton.setColorFilter(this.defaultTintColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(
						this.getResources().getDrawable(com.Solbera.PengabdiSetan.R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads the stored name, defaulting to SEQUENTIAL; a stored name that is not a ShuffleMode
	 * constant makes valueOf throw. The playlist and service fallbacks apply only when no
	 * preferences object is returned.
	 */
	private ShuffleMode loadShuffleMode() {
		ShuffleMode shuffleMode = null;
		// Try to load shuffle mode
		SharedPreferences prefs = this.getSharedPreferences(Audio210096.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(
					prefs.getString(Audio210096.PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same as loadShuffleMode for the repeat mode, with OFF as the stored default.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;
		// Try to load repeat mode
		SharedPreferences prefs = this.getSharedPreferences(Audio210096.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(Audio210096.REPEAT_MODE_KEY, RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Marks the row as current, then takes the item from the adapter; with no item or no service
	 * nothing else happens. Otherwise the service gets this playlist and a play intent with the
	 * row index, the title view is dropped so updateSeekBar rewrites it, and the service is bound
	 * if it is not yet connected.
	 */
	private void playTrack(int order) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(order);
		}
		// The item comes from the adapter rather than the playlist, so a call before
		// refreshTrackList created the adapter starts nothing.
		PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(order) : null;
		if (item != null && this.audioService != null) {
			// Update the service's playlist
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			// Do not start playing automatically
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("com.Solbera.PengabdiSetan.extra.TRACK_INDEX", order);
			this.startService(intent);
			// Clear the track title view
			this.trackTitleView = null;
			// Binding with the play intent covers a service that is not yet connected, and
			// onServiceConnected then updates the controls; a connected service gets them updated
			// at once.
			if (this.serviceBound == false) {
				this.serviceBindStarted = true;
				// Bind to the audio service
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and shuffles it, then on the service's playlist, which
	 * is shuffled too only when it does not hold the same tracks as the local one; with no local
	 * playlist it is always shuffled. The indicator, the stored name and an optional toast follow.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getCurrentPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !servicePlaylist.sameTracks(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		// Remember the shuffle mode
		SharedPreferences prefs = this.getSharedPreferences(Audio210096.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio210096.PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/*
	 * Syncs the cache states of the playlist items with the player state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Activity whose playlist, services and list the task reads and updates.
		 */
		Audio210096 activity;

		/**
		 * Walks the playlist off the UI thread and reconciles each item with the cache service.
		 * Returns true when any cache entry changed, so onPostExecute redraws the list.
		 */
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.keepCachedFiles();
				boolean downloadAllowed = CacheSettings.resumeQueuedDownloads();
				if (this.activity.audioService != null) {
					boolean isCurrentPlaylist = this.activity.playlist
							.matches(this.activity.audioService.getCurrentPlaylist());
					// When the service holds another playlist, currentItem is AudioItem.empty().
					AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					// The loop checks isCancelled before each item, so a cancel from onStop ends
					// it between items.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isCurrentItem = audioItem.isSameItem(currentItem);
							if (this.activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								// A cached flag is cleared when keeping cached files is off or the
								// file is no longer on disk.
								if (cacheItem.cached && !(cacheEnabled && this.activity.isCachedFileAvailable(url))) {
									this.activity.audioCacheService.setCached(url, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads resume only when allowed and only for
								// downloadable non-live items; entries marked PLAYING or STREAMING
								// that are no longer the service's current item go to STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
										this.activity.audioCacheService.download(audioItem.url, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing,
							// or PAUSED while paused; the status is set whether or not the cache
							// already held the URL.
							if (isCurrentPlaylist && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the cached flags are checked.
					int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (this.activity.audioCacheService.contains(url)
									&& this.activity.audioCacheService.getItem(url).cached
									&& !(cacheEnabled && this.activity.isCachedFileAvailable(url))) {
								this.activity.audioCacheService.setCached(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Skips the redraw after cancellation, when nothing changed or when the list is gone.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!this.isCancelled() && changed && this.activity.trackList != null) {
				RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
