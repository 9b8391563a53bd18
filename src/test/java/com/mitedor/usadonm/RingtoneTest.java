/*
 * Drives the screen's context menu entries that make a track the default ringtone, notification or
 * alarm sound, then checks the result in the system settings and MediaStore. Before each test the
 * screen is started, with write-settings access and the storage permission both granted. A local
 * receiver records each RINGTONE_SET or ERROR broadcast, minus the action prefix. Tests revoke
 * access to walk through the settings screen, the permission prompt and its rationale. Helpers
 * build the row's menu with the framework's own builder, pick an item, press dialog buttons,
 * answer the permission request and read the screen's pending-request fields by reflection.
 */
package com.mitedor.usadonm;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Action prefix of the service's broadcasts; the receiver strips it so answers hold only the
     * last part.
     */
    private static final String SERVICE = "com.mitedor.usadonm.SetRingtoneService.";
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3; // the menu group ids
    /**
     * Indexed by menu group id, so index 0 is only a placeholder and RINGTONE maps to
     * TYPE_RINGTONE.
     */
    private static final int[] TYPES = { 0, RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
    /**
     * Folder each group's copy must sit in, indexed the same way as TYPES.
     */
    private static final String[] FOLDERS = { null, "Ringtones", "Notifications", "Alarms" };

    /**
     * The receiver fills this in arrival order. assertDefaultIs takes off the last entry, and
     * assertNothingStarted expects it empty.
     */
    private final List<String> answers = new ArrayList<>();
    private Host host;
    private Audio453610 activity;

    /** A started screen; the user holds write-settings access and the storage permission. */
    @Before
    public void start() {
        host = new Host();
        activity = Robolectric.buildActivity(Audio453610.class).setup().get();
        host.settle();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // A broadcast that carries the default category only matches a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
        // Both grants are the starting state; tests that need a refusal revoke one after this.
        writeSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void eachSoundTypeBecomesTheChosenTracksCopy() throws Exception {
        for (int group = RINGTONE; group <= ALARM; group++) { // rows 1, 0 and 1
            // Each pass builds a fresh menu for its row, so the three types are set one after
            // another on the same screen.
            choose(group, group % 2);
            assertDefaultIs(group, group % 2);
        }
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedFirst() throws Exception {
        writeSettings(false);
        choose(NOTIFICATION, 1);
        // With access missing, the screen only explains and waits; nothing is set until the user
        // goes on.
        assertEquals(activity.getString(R.string.write_settings_permission_request), message());
        click(AlertDialog.BUTTON_POSITIVE);
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:com.mitedor.usadonm", screen.intent.getDataString());
        writeSettings(true); // the user grants access there and comes back
        // The settings screen answers RESULT_CANCELED, yet the sound is still set: on return the
        // screen checks access again rather than reading the result code.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        host.settle();
        assertDefaultIs(NOTIFICATION, 1);

        // Coming back without access, Cancel and a dismissal each drop the request.
        writeSettings(false);
        choose(ALARM, 0);
        // Coming back with access still missing drops the request instead of asking again.
        click(AlertDialog.BUTTON_POSITIVE);
        screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertDropped();
        choose(ALARM, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertDropped();
        choose(ALARM, 0);
        // Cancelling the dialog stands for a back press or a tap outside it.
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        assertDropped();
        // None of the three left a settings screen pending.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNothingStarted();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutStorageThePermissionIsAskedWithItsRationale() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With the permission denied and a rationale due, the screen shows its own explanation
        // dialog before the system prompt.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(ALARM, 2);
        assertEquals(activity.getString(R.string.file_save_permission_request), message());
        click(AlertDialog.BUTTON_POSITIVE);
        // Granted before the answer arrives, so the screen's check on the result sees the
        // permission.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertDefaultIs(ALARM, 2);

        // A denial, an empty result (prompt dismissed) or Cancel on the rationale start nothing.
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        choose(NOTIFICATION, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertDropped();
        // Without a rationale due, the screen goes straight to the system prompt, so the latest
        // dialog stays the earlier rationale.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        Dialog rationale = ShadowDialog.getLatestDialog();
        choose(NOTIFICATION, 0);
        assertEquals(rationale, ShadowDialog.getLatestDialog()); // asked without a rationale
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertDropped();
        assertNothingStarted();
        choose(NOTIFICATION, 0);
        // A dismissed prompt returns an empty result, which is dropped just like a denial.
        answerStorageRequest();
        assertDropped();
        assertNothingStarted();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsShowAToastAndStartNothing() throws Exception {
        // Taken while the device can still place calls, so it stands for a menu opened before the
        // change.
        MenuItem ringtone = item(menu(0), RINGTONE);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio, the ringtone entry is left out of newly built menus.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(menu(0), RINGTONE)); // no longer offered
        activity.onContextItemSelected(ringtone); // from the menu opened before
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Without mounted external storage, the screen refuses and names the sound type in the
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(ALARM, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // Restored so the live-stream case below is refused for its own reason.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The shipped playlist holds no live stream: the player holds one under the screen's id,
        // and a screen opened now adopts that playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        // The same id the screen uses for its playlist.
        builder.id = "Audio453610/playlist_880058_367906_453610";
        builder.setTracks(new String[] { "http://127.0.0.1:1/live" }, new String[] { "Live" },
                new String[] { "" }, new String[] { "stream" });
        host.service(AudioService.class).setPlaylist(builder.build());
        activity = Robolectric.buildActivity(Audio453610.class).setup().get();
        host.settle();
        choose(NOTIFICATION, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // One toast each: no phone, no storage and live stream.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNothingStarted();
    }

    /**
     * MODE_ERRORED stands for denied access and MODE_ALLOWED for granted, both under this app's
     * uid and package.
     */
    private void writeSettings(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The row's context menu as the framework builds it, filled by the screen. */
    private ContextMenu menu(int row) throws Exception {
        // The framework's internal builder is reached by reflection and built from the Context.
        // The screen then fills it as it would after a long press on the row.
        ContextMenu menu = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .asSubclass(ContextMenu.class), ClassParameter.from(Context.class, activity));
        activity.populateContextMenu(menu, row);
        return menu;
    }

    /**
     * Returns the first item in the given group, or null when the menu leaves that group out.
     */
    private static MenuItem item(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int group, int row) throws Exception {
        // Passes the chosen item straight to the screen's handler, then settles the host before
        // the caller's checks.
        activity.onContextItemSelected(item(menu(row), group));
        host.settle();
    }

    private static String message() {
        // Reads the message view of the latest dialog; String.valueOf gives "null" for a missing
        // text.
        return String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    /**
     * Assumes the latest dialog is a support AlertDialog; a button it lacks gives a
     * NullPointerException.
     */
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /** Answers the screen's open storage request as the system does; no results: the prompt was dismissed. */
    private void answerStorageRequest(int... results) {
        // Consumes the request the screen started for result, which must be the system prompt for
        // write storage alone.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, names);
        // A dismissal sends empty names and no results with RESULT_CANCELED; an answer echoes the
        // requested names with RESULT_OK.
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                results.length == 0 ? new String[0] : names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, results.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        host.settle();
    }

    /** The screen holds no pending request (a later result could not resume it). */
    private void assertDropped() {
        // Reads private fields by reflection; a pending request code or item index other than -1
        // fails here.
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingRequestCode"));
        assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingItemIndex"));
    }

    private void assertNothingStarted() {
        // Checks both that no service was started and that no broadcast came back.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
        assertTrue(answers.isEmpty());
    }

    /** The default sound of the group's type is a MediaStore row for a copy of the row's track. */
    private void assertDefaultIs(int group, int row) throws Exception {
        // The group picks from TYPES which default to read; a null URI means that type was never
        // set.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[group]);
        assertNotNull(uri);
        String name = activity.getResources().getStringArray(R.array.Audio453610_track_files)[row];
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE }, null, null, null);
             InputStream asset = activity.getAssets().open("audio/" + name)) {
            assertTrue(cursor.moveToFirst());
            // The DATA column holds the copy's file path.
            File copy = new File(cursor.getString(0));
            // Group 1 copies land in Ringtones, group 2 in Notifications and group 3 in Alarms.
            assertEquals(FOLDERS[group], copy.getParentFile().getName());
            // The display name is the asset's file name, and the title comes from the track titles
            // array at the same row.
            assertEquals(name, cursor.getString(1));
            assertEquals(activity.getResources().getStringArray(R.array.Audio453610_track_titles)[row], cursor.getString(2));
            // The copy must match the bundled asset byte for byte.
            assertArrayEquals(ByteStreams.toByteArray(asset), Files.readAllBytes(copy.toPath()));
        }
        // Taking the answer off the list keeps a later check from seeing it; the last broadcast
        // must be a success.
        assertEquals("RINGTONE_SET", answers.remove(answers.size() - 1));
    }
}
