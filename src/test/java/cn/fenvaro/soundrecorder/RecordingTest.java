/*
 * Checks recording end to end: a take starts from the record button and runs in the service, and
 * its parts are joined into the file that is saved in the record folder. The tests cover the
 * default name and a name that is already taken, pausing into several parts for the AMR and 3GPP
 * formats, empty and zero-second takes, deleting, interruption by a call, an error or low memory,
 * error broadcasts, a denied permission and closing the screen. The microphone produces no sound
 * here: each test writes the part's bytes itself through the host's write, then checks the saved
 * bytes, the toasts, the visible buttons and RecorderService.serviceState.
 */
package cn.fenvaro.soundrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.fragment.SoundRecorderFragment;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends RecorderHost {

    /**
     * Stands for one part from the microphone; saved files are compared with these bytes.
     */
    private static final byte[] TAKE = "#!AMR-WB\nfirst".getBytes();

    /**
     * Reads which drawable an image of the clock shows. After two seconds of recording, index 4
     * shows digit_2, so the tests read elapsed time there.
     */
    private int digit(int index) {
        return shadowOf(((ImageView) group(R.id.timeContainer).getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordsATakeAndSavesIt() throws Exception {
        launchAndRecord();
        // With no Record files in the folder, the first free name is Record1.
        assertEquals("Record1", ((EditText) activity.findViewById(R.id.nameEditText)).getText().toString());
        MediaRecorder microphone = microphone();
        assertEquals(4, shadowOf(microphone).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_WB, shadowOf(microphone).getAudioEncoder());
        // The part is written into the external cache directory, not the record folder; saving
        // moves its bytes to the record folder.
        assertEquals(new File(app.getExternalCacheDir(), "ExampleRecorderTemporaryFile_1.amr").getPath(), shadowOf(microphone).getOutputPath());
        assertTrue(shown(R.id.saveButton) && shown(R.id.recorder_record_btn) && !shown(R.id.checkButton));
        // The tab bar is hidden for as long as a take runs.
        assertFalse(activity.getTabBar().isShown());
        File part = write(TAKE);
        idleFor(2000);
        assertEquals(R.drawable.digit_2, digit(4));
        assertEquals(11, group(R.id.levelContainer).getChildCount());

        // Saving copies the part into Record1.amr and removes the temporary part.
        click(R.id.saveButton);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(TAKE, Files.readAllBytes(saved("Record1.amr").toPath()));
        assertFalse(part.exists());
        // The playback controls appear only after a short delay, so the clock is advanced before
        // they are checked.
        idleFor(300);
        assertTrue(shown(R.id.playButton) && shown(R.id.playbackContainer) && !shown(R.id.saveButton));
        // The length comes from a player that reads the file. The host's 3000 ms gives 00:03, not
        // the recorded time.
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.durationTextView)).getText().toString());
        assertTrue(activity.getTabBar().isShown());
        // the players that read the length are let go
        assertFalse(players.isEmpty());
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void aTakenNameFromTheButtonGetsANewOneAndADialog() throws Exception {
        launch();
        grant();
        // memo.amr already exists, so the typed name cannot be used. The service is never started,
        // the name_exists dialog shows, and the field falls back to the first free default name.
        Files.write(saved("memo.amr").toPath(), TAKE);
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("memo");
        click(R.id.checkButton);
        assertEquals(app.getString(R.string.name_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("Record1", ((EditText) activity.findViewById(R.id.nameEditText)).getText().toString());
        assertEquals(0, RecorderService.serviceState);
    }

    @Test
    public void pausedAndResumedAmrPartsAreJoinedByBytes() throws Exception {
        launchAndRecord();
        File first = write(TAKE);
        idleFor(1000);
        click(R.id.recorder_record_btn);
        assertEquals(4, SoundRecorderFragment.recorder.getState());
        // Pausing releases the microphone; the next part is recorded by a new one into a file of
        // its own.
        assertNull(microphone());
        assertTrue(shown(R.id.recorder_resume_btn) && !shown(R.id.recorder_record_btn));
        click(R.id.recorder_resume_btn);
        File second = write("#!AMR-WB\nsecond".getBytes());
        assertFalse(first.equals(second));
        idleFor(1000);
        click(R.id.saveButton);
        assertArrayEquals("#!AMR-WB\nfirstsecond".getBytes(), Files.readAllBytes(saved("Record1.amr").toPath()));
        // After the join, neither temporary part is left behind.
        assertFalse(first.exists() || second.exists());

        // normal quality records narrow-band parts, whose header is "#!AMR\n"
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_enable_high_quality", false).apply();
        // Stop ends the saved take. Record1.amr now exists, so the next take is named Record2.
        click(R.id.recorder_stop_btn);
        click(R.id.checkButton);
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadowOf(microphone()).getAudioEncoder());
        write("#!AMR\nfirst".getBytes());
        idleFor(1000);
        click(R.id.recorder_record_btn);
        click(R.id.recorder_resume_btn);
        write("#!AMR\nsecond".getBytes());
        idleFor(1000);
        click(R.id.saveButton);
        assertArrayEquals("#!AMR\nfirstsecond".getBytes(), Files.readAllBytes(saved("Record2.amr").toPath()));
    }

    /**
     * Builds a real MP4 container around AAC frames. The frames are first laid out as an ADTS
     * stream, which isoparser reads as a track and writes out through DefaultMp4Builder.
     */
    private static byte[] mp4(byte[]... frames) throws Exception {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            // The length field of each frame's seven-byte header counts the header as well as the
            // frame.
            int length = frame.length + 7;
            adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (length >> 11)), (byte) (length >> 3), (byte) ((length << 5) | 0x1F), (byte) 0xFC});
            adts.write(frame);
        }
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        Container container = new DefaultMp4Builder().build(movie);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        container.writeContainer(java.nio.channels.Channels.newChannel(out));
        return out.toByteArray();
    }

    @Test
    public void threeGppPartsAreJoinedThroughIsoparser() throws Exception {
        // The 3gpp record type makes the service record AAC into a THREE_GPP container at 44100
        // Hz.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_record_type", "audio/3gpp").apply();
        launchAndRecord();
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(microphone()).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadowOf(microphone()).getAudioEncoder());
        assertEquals(44100, shadowOf(microphone()).getAudioSamplingRate());
        write(mp4("one".getBytes(), "two".getBytes()));
        idleFor(1000);
        click(R.id.recorder_record_btn);
        click(R.id.recorder_resume_btn);
        write(mp4("three".getBytes()));
        idleFor(1000);
        click(R.id.saveButton);
        // 3GPP parts are joined as tracks, not bytes. Two frames plus one frame give three
        // samples, and the last sample is the second part's only frame.
        List<Sample> samples = MovieCreator.build(saved("Record1.3gpp").getPath()).getTracks().get(0).getSamples();
        assertEquals(3, samples.size());
        ByteBuffer last = samples.get(2).asByteBuffer();
        byte[] bytes = new byte[last.remaining()];
        last.get(bytes);
        assertEquals("three", new String(bytes));

        // a part that the microphone left empty can't be joined: the save says so
        click(R.id.recorder_stop_btn);
        click(R.id.checkButton);
        write(mp4("one".getBytes()));
        idleFor(1000);
        click(R.id.recorder_record_btn);
        click(R.id.recorder_resume_btn);
        // An empty 3GPP part cannot be parsed, so the join fails and the save_failed toast is
        // shown.
        write(new byte[0]);
        idleFor(1000);
        click(R.id.saveButton);
        assertEquals(app.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTakeOfZeroSecondsIsDeletedInsteadOfSaved() throws Exception {
        launchAndRecord();
        File part = write(TAKE);
        // click runs only 600 ms before the save, and 600 / 1000 is 0 whole seconds, so the take
        // is deleted instead of saved, and its part file too.
        click(R.id.saveButton);
        assertFalse(saved("Record1.amr").exists() || part.exists());
        assertTrue(shown(R.id.checkButton) && !shown(R.id.playButton));
    }

    @Test
    public void aTakeWithAnEmptyPartIsSavedAndTheSaveReturns() throws Exception {
        // the microphone failed to start: prepare() made the part's file, and nothing was written
        launchAndRecord();
        // A single empty part is saved as it is, giving a zero-length file.
        write(new byte[0]);
        idleFor(2000);
        click(R.id.saveButton);
        assertEquals(0, saved("Record1.amr").length());
        click(R.id.recorder_stop_btn);
        click(R.id.checkButton);
        write(TAKE);
        idleFor(1000);
        click(R.id.recorder_record_btn);
        click(R.id.recorder_resume_btn);
        // An empty later part is skipped, and Record2.amr holds only the first part's bytes.
        write(new byte[0]);
        click(R.id.saveButton);
        assertArrayEquals(TAKE, Files.readAllBytes(saved("Record2.amr").toPath()));
    }

    @Test
    public void deleteWhileRecordingAsksFirstAndCancelKeepsThePausedTake() throws Exception {
        launchAndRecord();
        File part = write(TAKE);
        idleFor(2000);
        // Opening the delete dialog sends a pause to the service (serviceState 3). Cancelling
        // sends a stop (serviceState 2), and the take stays paused with its part file kept.
        click(R.id.deleteButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.delete_dialog_title), shadowOf(dialog).getTitle());
        assertEquals(3, RecorderService.serviceState);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(4, SoundRecorderFragment.recorder.getState());
        assertEquals(2, RecorderService.serviceState);
        assertTrue(shown(R.id.recorder_resume_btn) && part.exists());

        click(R.id.deleteButton);
        // Confirming deletes the part and saves nothing, and the screen returns to the record
        // button with the tab bar shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.recording_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(saved("Record1.amr").exists() || part.exists());
        assertTrue(shown(R.id.checkButton) && activity.getTabBar().isShown());
    }

    @Test
    public void aCallAnErrorOrLowMemoryEndsTheTakeAndSavesIt() throws Exception {
        launch();
        grant();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Four ways a take can end from outside: a ringing call, a recorder error, low memory, and
        // a call taken while the take is paused. Each must save the take under its own name.
        Runnable[] interruptions = {
                () -> shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING),
                () -> shadowOf(microphone()).getErrorListener().onError(microphone(), MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0),
                () -> service.onLowMemory(),
                () -> {
                    click(R.id.recorder_record_btn);
                    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
                }};
        for (int i = 0; i < interruptions.length; i++) {
            String name = "take" + i;
            ((EditText) activity.findViewById(R.id.nameEditText)).setText(name);
            // The call state is set back to idle before each take, so that the next change of call
            // state is seen.
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
            click(R.id.checkButton);
            write(TAKE);
            idleFor(2000);
            interruptions[i].run();
            idleFor(1000);
            assertNull(microphone());
            // the screen leaves the take: the clock stops and the widget shows idle
            assertTrue(shown(R.id.checkButton) && !shown(R.id.saveButton));
            // The clock's digit must not move in the next three seconds, which shows that the
            // screen has left the take.
            int seconds = digit(4);
            idleFor(3000);
            assertEquals(seconds, digit(4));
            assertEquals(0, RecorderService.serviceState);
        }
        for (int i = 0; i < interruptions.length; i++) {
            // The saved files are checked last, after all four takes, and each must hold the bytes
            // written for it.
            assertArrayEquals(TAKE, Files.readAllBytes(saved("take" + i + ".amr").toPath()));
        }
    }

    @Test
    public void errorCodesOneToThreeShowTheirMessage() {
        launch();
        // Index 0 is unused. Codes 1 to 3 each show a message, and code 4 shows no dialog, which
        // is seen as the latest dialog staying the same.
        String[] messages = {null, app.getString(R.string.error_storage_access), app.getString(R.string.error_recorder), app.getString(R.string.error_recorder), null};
        for (int code = 1; code < messages.length; code++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            app.sendBroadcast(new Intent("com.android.soundrecorder.broadcast_one").putExtra("error_code", code));
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(messages[code], dialog == before ? null : shadowOf(dialog).getMessage());
        }
    }

    @Test
    public void aDeniedPermissionLeadsToThePermissionPage() {
        launch();
        // Without granted permissions the record button asks for them instead of starting the
        // service.
        click(R.id.checkButton);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(0, RecorderService.serviceState);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        // A denied answer shows a dialog, and its positive button opens the app's details page in
        // the system settings.
        activity.onRequestPermissionsResult(1, MainActivity.PERMISSIONS, denied);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        Intent page = new Intent("miui.intent.action.APP_PERM_EDITOR");
        android.content.pm.ResolveInfo settingsApp = new android.content.pm.ResolveInfo();
        settingsApp.activityInfo = new android.content.pm.ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "PermissionEditor";
        settingsApp.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        // Once the package manager resolves this permission-editor intent, the same dialog opens
        // that page instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, settingsApp);
        activity.onRequestPermissionsResult(1, MainActivity.PERMISSIONS, denied);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(page.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void closingTheScreenDuringATakeSavesIt() throws Exception {
        launchAndRecord();
        write(TAKE);
        idleFor(2000);
        // Destroying the activity during a take makes the service end it: the microphone is
        // released, the take is saved and the service returns to 0.
        controller.pause().stop().destroy();
        idle();
        assertNull(microphone());
        assertArrayEquals(TAKE, Files.readAllBytes(saved("Record1.amr").toPath()));
        assertEquals(0, RecorderService.serviceState);
    }
}
