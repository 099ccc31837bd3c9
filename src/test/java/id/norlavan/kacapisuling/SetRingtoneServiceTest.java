package id.norlavan.kacapisuling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone from Audio241887's context menu: the permission flow and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Playlist positions passed as the menu item id: 0 is the bundled tone_a.ogg asset and 2 is a
     * live stream entry.
     */
    private static final int TONE_A = 0, STREAM = 2;
    private static final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Extra key under which the permission request intent lists the asked names; the reply in
     * deniedStoragePermissionSetsNothing echoes it back.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    private Application app;
    private Device device;
    private Audio241887 screen;
    /**
     * Last dot-separated segment of each broadcast action received, in arrival order, such as
     * RINGTONE_SET.
     */
    private final List<String> results = new ArrayList<>();

    /** Stands in for MediaStore, which the host lacks. */
    public static class MediaStandIn extends ContentProvider {
        static ContentValues inserted;
        @Override public boolean onCreate() { return true; }
        /**
         * Keeps the values for later checks and answers with id 7 appended, which is why the
         * expected ringtone uri ends in /7.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return ContentUris.withAppendedId(uri, 7); }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The captured row is static, so it is cleared before each test and a row left by an
        // earlier test cannot pass the checks.
        MediaStandIn.inserted = null;
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent matches a filter only if each of its categories is listed there, so the
        // default category is added alongside the two actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so results read as [RINGTONE_SET] rather
                // than full action names.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The screen plays its first track on a fresh start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        device = new Device(app);
        screen = device.launch(Audio241887.class).get();
    }

    @Test
    public void ringtoneBecomesTheCopiedTrack() throws Exception {
        allowAll();
        pick(TONE_A);
        assertEquals("[RINGTONE_SET]", results.toString());
        assertEquals(Uri.parse("content://media/external/audio/media/7"), ringtone());
        // The copy is expected in the public Ringtones directory under the asset's file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory("Ringtones"), "tone_a.ogg");
        ContentValues row = MediaStandIn.inserted;
        assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Equal byte counts show the whole asset was copied, not a partial file.
        assertEquals(app.getAssets().openFd("audio/tone_a.ogg").getLength(), copy.length());
    }

    @Test
    public void refusedWriteSettingsDropTheRequest() {
        // Storage is granted and write settings refused, so only the write-settings explanation
        // dialog should appear.
        allowWriteSettings(false);
        shadowOf(app).grantPermissions(WRITE_STORAGE);
        pick(TONE_A);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.write_settings_permission_request), message.getText().toString());
        // Declining ends the request without opening the settings screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // Back without access drops the request; back with access goes on.
        for (boolean given : new boolean[]{false, true}) {
            pick(TONE_A);
            click(DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            allowWriteSettings(given);
            // The first result carries the access state under test; the second arrives with access
            // granted and shows that a request dropped by the first result is not revived by a
            // later one.
            screen.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
            allowWriteSettings(true);
            screen.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
            device.settle();
            assertEquals(given, ringtone() != null);
            // Refused again so the next round's pick asks once more.
            allowWriteSettings(false);
        }
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        // Write settings allowed and storage not granted, so pick leads to a storage permission
        // request.
        allowWriteSettings(true);
        // Denied runs before granted for the same reason as in the write-settings test: a set
        // ringtone would stay set.
        for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            pick(TONE_A);
            // The runtime permission request is recorded as an activity started for result, whose
            // extras hold the asked names.
            Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
            // The reply mirrors the system's: the asked names echoed back and one result code per
            // name, here the single grant or denial.
            shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent()
                    .putExtra(NAMES, asked.getStringArrayExtra(NAMES))
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant}));
            device.settle();
            assertEquals(WRITE_STORAGE, asked.getStringArrayExtra(NAMES)[0]);
            assertEquals(grant == PackageManager.PERMISSION_GRANTED, ringtone() != null);
        }
    }

    @Test
    public void liveStreamIsRefused() {
        allowAll();
        pick(STREAM);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(ringtone());
    }

    /** Context menu: Set as ringtone. */
    private void pick(int position) {
        // The item id carries the playlist position and group 1 selects this action, so
        // pick(STREAM) sends id 2 in group 1.
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(1);
        screen.onContextItemSelected(menuItem);
        device.settle();
    }

    /**
     * Presses a button of the latest dialog, which must be an AlertDialog, then settles the
     * device.
     */
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        device.settle();
    }

    private void allowAll() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(WRITE_STORAGE);
    }

    /**
     * Write-settings access is an app op rather than a runtime permission, so it is set on the
     * AppOpsManager shadow for this app's uid and package, with MODE_ERRORED as the refusal.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The current default phone ringtone setting, null while no step has set one.
     */
    private Uri ringtone() {
        return RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    }
}
