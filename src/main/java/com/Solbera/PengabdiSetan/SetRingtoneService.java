package com.Solbera.PengabdiSetan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset, a local
 * file, or a remote file downloaded) into the public Ringtones, Notifications or Alarms folder,
 * adds the copy to the MediaStore and sets it as the default for its type. Broadcasts RINGTONE_SET,
 * or ERROR for a live stream or a copy that fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.Solbera.PengabdiSetan.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // Null when absent, meaning the asset lies in the assets root.
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than notification or alarm goes to the Ringtones folder in copy.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        // A live stream is never copied; it is reported as ERROR.
        if (!item.streamType.isLive()) {
            try {
                File file = copy(item, folder, type);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // Exactly one of these three flags is true for the three known types.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                Uri uri = getContentResolver().insert(table, values);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            } catch (IOException e) {
                // Only IOException becomes ERROR; any other exception ends the intent without a
                // broadcast.
                e.printStackTrace();
            }
        }
        // One broadcast per handled intent: PREFIX + "RINGTONE_SET" or PREFIX + "ERROR".
        sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track into the public folder of its type, under its file name. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        // The result is ignored; a folder that cannot be made shows up as a FileOutputStream
        // failure below, reported as ERROR.
        dir.mkdirs();
        // Named after the URL's last path segment, e.g. "sounds/bell.mp3" gives "bell.mp3"; an
        // existing file of that name is overwritten.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        // Asset urls are relative to assets/ or to folder in it, e.g. folder "tones" and url
        // "bell.mp3" open "tones/bell.mp3".
        InputStream in = item.isAsset() ? getAssets().open(folder == null ? item.url : folder + "/" + item.url)
                : item.isRemote() ? new URL(item.url).openStream()
                : new FileInputStream(item.url);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams close even when the copy throws; a failed copy can leave a partial
                // file behind.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
