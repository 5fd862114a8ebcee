/*
 * Drives playback of a saved take through the real screen and service. Each test records and saves
 * a take with the host's recordAndSave, clicks the play, pause, stop, cancel or name controls, and
 * then checks the recorder's state, the visible buttons and what happened to the file. The state
 * comes from the recorder that the fragment holds statically: 1001 playing, 1002 playback paused,
 * 1003 ended, 0 idle. Every player reports the 3000 ms length that the host gives it, so the
 * positions and seeks below are worked out against that length.
 */
package cn.fenvaro.soundrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.fragment.SoundRecorderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends RecorderHost {

    /**
     * Stands for the microphone's output; saved or renamed files are compared with these bytes.
     */
    private static final byte[] TAKE = "#!AMR-WB\ntake".getBytes();

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int state() {
        return SoundRecorderFragment.recorder.getState();
    }

    @Test
    public void playsPausesSeeksAndStops() throws Exception {
        launch();
        File take = recordAndSave(TAKE, 3000);
        click(R.id.playButton);
        assertEquals(1001, state());
        // The first play after a save opens the saved file in the record folder, not the service's
        // temporary part.
        assertEquals(DataSource.toDataSource(take.getPath()), shadowOf(lastPlayer).getDataSource());
        assertTrue(shown(R.id.resetButton) && !shown(R.id.playButton));
        idleFor(1000);
        // One second of main-thread time moves both the player and the position label to 00:01.
        assertEquals("00:01", text(R.id.positionTextView));

        // While playing, the play button is hidden and the reset button takes its place, so this
        // click pauses playback.
        click(R.id.resetButton);
        assertEquals(1002, state());
        assertFalse(lastPlayer.isPlaying());
        assertTrue(shown(R.id.playButton) && !shown(R.id.resetButton));

        SeekBar seek = activity.findViewById(R.id.seek);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        // 5000 is half of the bar's range. The label keeps the paused 00:01 while the finger is
        // down, and letting go resumes at half of 3000 ms, about 1500 ms.
        seek.setProgress(5000);
        drag.onProgressChanged(seek, 5000, true);
        assertEquals("00:01", text(R.id.positionTextView));
        drag.onStopTrackingTouch(seek);
        idle();
        assertEquals(1001, state());
        assertEquals(1500, lastPlayer.getCurrentPosition(), 20);

        // From about 1500 ms, two more seconds pass the 3000 ms end. The completion listener
        // releases the player and sets 1003, and the bar goes back to 0.
        idleFor(2000);
        assertEquals(1003, state());
        assertEquals(0, seek.getProgress());
        // Every player made during the test must have been released, including the one from the
        // first play.
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
        // Stop leaves the take, shows the record button again and hides the playback controls.
        click(R.id.recorder_stop_btn);
        assertEquals(0, state());
        assertTrue(shown(R.id.checkButton) && !shown(R.id.playbackContainer));
    }

    @Test
    public void soundEffectsPlayOnlyWhileTheyAreOn() throws Exception {
        launch();
        recordAndSave(TAKE, 3000);
        // The fragment's SoundPool is read by reflection to see which clips it played.
        SoundPool sounds = ReflectionHelpers.getField(MainActivity.getFragment(0), "soundPool");
        click(R.id.playButton);
        click(R.id.resetButton);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.start) && shadowOf(sounds).wasResourcePlayed(R.raw.stop));

        shadowOf(sounds).clearPlayed();
        // With the sound-effect preference off, the same play and pause play neither clip.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_enable_sound_effect", false).apply();
        click(R.id.playButton);
        click(R.id.resetButton);
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.start) || shadowOf(sounds).wasResourcePlayed(R.raw.stop));
    }

    @Test
    public void cancelAfterSavingDeletesTheFile() throws Exception {
        launch();
        File take = recordAndSave(TAKE, 3000);
        click(R.id.cancelButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the delete. idle lets the service handle it before the file
        // is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(take.exists());
        assertEquals(app.getString(R.string.recording_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.checkButton) && !shown(R.id.cancelButton));
    }

    /**
     * Focus is taken first, so the field records the name as it was before the edit. The done key
     * then clears focus, and that hands a changed name to the listener.
     */
    private void type(String text) {
        EditText name = activity.findViewById(R.id.nameEditText);
        assertTrue(name.requestFocus());
        name.setText(text);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void aTypedNameRenamesTheSavedFileButNotOverAnother() throws Exception {
        launch();
        File take = recordAndSave(TAKE, 3000);
        Files.write(saved("other.amr").toPath(), "other".getBytes());
        // other.amr already exists, so the rename is refused and both files keep their bytes.
        type("other");
        assertTrue(take.exists());
        assertArrayEquals("other".getBytes(), Files.readAllBytes(saved("other.amr").toPath()));
        // The space is dropped, so the file becomes mymemo.amr, and playback then opens the
        // renamed file.
        type("my memo");
        File renamed = saved("mymemo.amr");
        assertFalse(take.exists());
        assertArrayEquals(TAKE, Files.readAllBytes(renamed.toPath()));
        click(R.id.playButton);
        assertEquals(DataSource.toDataSource(renamed.getPath()), shadowOf(lastPlayer).getDataSource());
    }

    @Test
    public void backOnTheRecorderPausesPlaybackAndKeepsTheAppBehind() throws Exception {
        launch();
        recordAndSave(TAKE, 3000);
        click(R.id.playButton);
        // On the recorder tab, back pauses playback and moves the task behind the home screen
        // without finishing the activity.
        activity.onBackPressed();
        assertEquals(1002, state());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        // The settings tab's fragment does not handle back, so the activity's own back finishes
        // it.
        activity.getTabLayout().getChildAt(1).performClick();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileThePlayerCannotOpenShowsTheStorageError() throws Exception {
        launch();
        File take = recordAndSave(TAKE, 3000);
        // setDataSource throws for this path, so startPlayback releases the player and reports
        // error code 1. That code is shown as the storage-access message, and the play button
        // stays visible.
        ShadowMediaPlayer.addException(DataSource.toDataSource(take.getPath()), new IOException());
        click(R.id.playButton);
        assertEquals(app.getString(R.string.error_storage_access), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(shown(R.id.playButton));
    }
}
