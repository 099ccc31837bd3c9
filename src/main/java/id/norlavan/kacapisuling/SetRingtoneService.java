/*
 * Runs each request on the IntentService's single worker thread, one at a time. onHandleIntent
 * reads the track, its assets folder and the sound type from the intent; setSound picks the public
 * folder and the MediaStore flag column, copyTrack writes the bytes, and the outcome goes out as a
 * local broadcast that only receivers in this app's process get.
 */
package id.norlavan.kacapisuling;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the shared
 * folder for that kind of sound, registers the copy with MediaStore as that kind and sets it as
 * the default, then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "id.norlavan.kacapisuling.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "id.norlavan.kacapisuling.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "id.norlavan.kacapisuling.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "id.norlavan.kacapisuling.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "id.norlavan.kacapisuling.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override protected void onHandleIntent(Intent intent) {
        // A missing item leads to a NullPointerException in setSound, caught below and reported as
        // ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set;
        try {
            set = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            set = false;
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Receivers' filters must list CATEGORY_DEFAULT too, since every category on a broadcast
        // must appear in the filter for it to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * False when MediaStore does not take the copy.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String kindColumn;
        // Any value other than notification or alarm is treated as a ringtone.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }
        // The copy is named after the uri's last path segment, e.g. "sounds/bell.mp3" gives
        // "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not checked; a folder that cannot be made shows up as an IOException when
        // the copy is opened.
        dir.mkdirs();
        // An existing file of the same name in that folder is overwritten.
        File file = new File(dir, name);
        copyTrack(item, folder, file);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the file ending alone, not from the content.
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        values.put(kindColumn, true);
        // A row left by an earlier copy of the same file is replaced.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A refused insert reports ERROR without setting a default; the copied file stays.
        if (uri == null) {
            return false;
        }
        // Writing the default can throw SecurityException without permission to change system
        // settings, which onHandleIntent turns into ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * An asset is read from the playlist folder, any other track over HTTP by its uri.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        // Assets are opened at folder + "/" + uri, e.g. "audio/bell.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
        }
        // The nested finally blocks close the output first, then the input, and disconnect last,
        // even when the copy fails.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KB chunks, so large tracks are never held in memory at once.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String getMimeType(String name) {
        String ending = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (ending) {
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "m4a":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "wav":
                return "audio/x-wav";
            case "flac":
                return "audio/flac";
            default:
                return "audio/*";
        }
    }
}
