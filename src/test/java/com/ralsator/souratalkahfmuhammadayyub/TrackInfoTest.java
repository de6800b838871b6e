/*
 * Robolectric tests for the audio screen's per-row context-menu actions and its share option.
 * Before each test, openScreen builds and starts Audio222390 and waits for at least three list
 * rows through AppHost. The select helper fills a row's context menu the way a long press does and
 * fires one of its entries. The other helpers read the visible text of dialogs, wait for the
 * track-info dialog to replace its progress dialog, check the MediaStore entries behind default
 * sounds, and read share intents. The ManagedDialogs shadow passes showDialog and removeDialog on
 * to Activity's own code, so a managed dialog is shown again after controller.recreate().
 */
package com.ralsator.souratalkahfmuhammadayyub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The audio screen's context-menu jobs: track info, ringtone / notification / alarm sound, share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Android's own managed dialogs (showDialog prepares a dialog at each showing, removeDialog dismisses it, a rotation
     * saves and re-shows it). Robolectric's ShadowActivity keeps a table of its own that does none of these.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        public interface Real {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
        }

        /**
         * The one-argument overload passes null args, so both overloads end up in the real
         * showDialog(int, Bundle).
         */
        @Implementation
        protected void showDialog(int id) {
            showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // realActivity is the activity instance this shadow is attached to.
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Every field is reset in openScreen before each test.
     */
    private AppHost host;
    private ActivityController<Audio222390> controller;
    /**
     * The test must reassign this after controller.recreate(), because the controller then holds a
     * new activity instance.
     */
    private Audio222390 activity;

    @Before
    public void openScreen() throws Exception {
        host = new AppHost();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the rows are awaited.
        controller = Robolectric.buildActivity(Audio222390.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        // The tests use rows 0 to 2, so three rows must be present before any test runs.
        host.waitForRows(activity, 3);
    }

    /** Builds a row's context menu as a long press does and selects its entry named by titleRes. */
    private void select(int row, int titleRes) {
        // The menu is filled by the row view's createContextMenu, as on a long press, so it gets
        // the same entries the user would see.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        AppHost.row(activity, row).createContextMenu(menu);
        // Entries are matched by their localized title, and the first match wins. If no entry
        // matches, the loop ends and the AssertionError below is thrown.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                // A true result means the activity handled the entry itself.
                assertTrue(activity.onContextItemSelected(menu.getItem(i)));
                return;
            }
        throw new AssertionError("no menu entry " + activity.getString(titleRes));
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as null, so a test can check that a section is absent with
        // assertEquals(null, ...).
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private AlertDialog awaitTrackInfo() throws Exception {
        // The cast only succeeds if the progress dialog is still the latest dialog when this is
        // called, right after the entry is selected.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
        // Waits until an AlertDialog has replaced the progress dialog and is showing; the progress
        // dialog must then be closed.
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(progress.isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTwoTracksAndSurvivesRotation() throws Exception {
        select(0, R.string.audio_context_menu_track_info);
        AlertDialog info = awaitTrackInfo();
        assertEquals("Sourat Al-Kahf, part 1", text(info, R.id.title_text));
        assertEquals("Recitation by Muhammad Ayyub, part 1 (a short placeholder tone).", text(info, R.id.description_text));
        // A file has no artist, album, year or stream statistics: those sections stay hidden.
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text})
            assertEquals(null, text(info, id));

        // The dialog comes back after recreation only through the ManagedDialogs shadow, and it is
        // a new instance, which the identity check below confirms.
        controller.recreate();
        activity = controller.get();
        AlertDialog restored = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals("Sourat Al-Kahf, part 1", text(restored, R.id.title_text));
        restored.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before the dismissal is checked.
        host.pump();
        assertFalse(restored.isShowing());

        select(1, R.string.audio_context_menu_track_info);
        info = awaitTrackInfo();
        assertEquals("Sourat Al-Kahf, part 2", text(info, R.id.title_text));
        assertEquals("Recitation by Muhammad Ayyub, part 2 (a short placeholder tone).", text(info, R.id.description_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundAreSetFromTracks() throws Exception {
        // With storage mounted, only the write-settings app-op and the storage permission can
        // block setting a sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies write-settings access, so the first request has to go through the
        // system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);

        List<Intent> done = new ArrayList<>();
        // Each successful set sends one ACTION_RINGTONE_SET broadcast, and three are expected in
        // total.
        host.listen(SetRingtoneService.ACTION_RINGTONE_SET, done::add);

        // The ringtone goes through the write-settings screen, then the storage permission request.
        select(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Access is allowed before the result is delivered, so the activity's recheck in
        // onActivityResult finds it granted.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The permission is granted in the shadow first, so a later check agrees with the result
        // passed in on the next line.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // With both granted, the other two are set at once.
        select(1, R.string.audio_context_menu_notification_sound);
        select(2, R.string.audio_context_menu_alarm_sound);
        // The services work in the background, so the test waits for all three broadcasts before
        // reading the defaults.
        host.waitFor(() -> done.size() == 3);
        assertSound(RingtoneManager.TYPE_RINGTONE, "track1.mp3", MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "track2.mp3", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertSound(RingtoneManager.TYPE_ALARM, "track3.mp3", MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    /** The default sound of a type is the track's copy, registered in MediaStore with the type's flag. */
    private void assertSound(int type, String fileName, String flag) throws Exception {
        // This is the default URI the system stores for the given sound type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        try (Cursor entry = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME, flag}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(fileName, entry.getString(0));
            // The type's flag column must be 1 on the copy's MediaStore entry.
            assertEquals(1, entry.getInt(1));
        }
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The copy's content is read in full, and its length must equal 10240 bytes.
            assertEquals(10240, ByteStreams.toByteArray(in).length);
        }
    }

    @Test
    public void soundIsRefusedWithoutExternalStorage() {
        // With the permission granted, the refusal can come only from the storage check.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("The alarm sound cannot be set: the external storage is not available.", ShadowToast.getTextOfLatestToast());
        // A refused request must not start any service.
        assertEquals(null, shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheAppName() throws Exception {
        // With nothing playing, sharing uses the app name alone.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Sourat Al-Kahf", sentText());

        select(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Sourat Al-Kahf, part 2", sentText());

        // Every data source reports a 3000 ms duration, so the shadowed player can prepare and
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AppHost.row(activity, 2).performClick();
        // Sharing from the options menu names the track only once AudioService reports that it is
        // playing.
        host.waitFor(() -> host.service(AudioService.class).isPlaying());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Sourat Al-Kahf, part 3", sentText());
    }

    private String sentText() {
        // getNextStartedActivity takes the intent off the queue, so each call reads the next
        // share.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
