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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends RecorderHost {

    private static final byte[] TAKE = "#!AMR-WB\nfirst".getBytes();

    private int digit(int index) {
        return shadowOf(((ImageView) group(R.id.timeContainer).getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordsATakeAndSavesIt() throws Exception {
        launch();
        grant();
        click(R.id.checkButton);
        assertEquals("Record1", ((EditText) activity.findViewById(R.id.nameEditText)).getText().toString());
        MediaRecorder microphone = microphone();
        assertEquals(4, shadowOf(microphone).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_WB, shadowOf(microphone).getAudioEncoder());
        assertEquals(new File(app.getExternalCacheDir(), "ExampleRecorderTemporaryFile_1.amr").getPath(), shadowOf(microphone).getOutputPath());
        assertTrue(shown(R.id.saveButton) && shown(R.id.recorder_record_btn) && !shown(R.id.checkButton));
        assertFalse(activity.getTabBar().isShown());
        File part = write(TAKE);
        idleFor(2000);
        assertEquals(R.drawable.digit_2, digit(4));
        assertEquals(11, group(R.id.levelContainer).getChildCount());

        click(R.id.saveButton);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(TAKE, Files.readAllBytes(saved("Record1.amr").toPath()));
        assertFalse(part.exists());
        idleFor(300);
        assertTrue(shown(R.id.playButton) && shown(R.id.playbackContainer) && !shown(R.id.saveButton));
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.durationTextView)).getText().toString());
        assertTrue(activity.getTabBar().isShown());
    }

    @Test
    public void aTakenNameFromTheButtonGetsANewOneAndADialog() throws Exception {
        launch();
        grant();
        Files.write(saved("memo.amr").toPath(), TAKE);
        ((EditText) activity.findViewById(R.id.nameEditText)).setText("memo");
        click(R.id.checkButton);
        assertEquals(app.getString(R.string.name_exists), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("Record1", ((EditText) activity.findViewById(R.id.nameEditText)).getText().toString());
        assertEquals(0, RecorderService.serviceState);
    }

    @Test
    public void pausedAndResumedAmrPartsAreJoinedByBytes() throws Exception {
        launch();
        grant();
        click(R.id.checkButton);
        File first = write(TAKE);
        idleFor(1000);
        click(R.id.recorder_record_btn);
        assertEquals(4, SoundRecorderFragment.recorder.getState());
        assertNull(microphone());
        assertTrue(shown(R.id.recorder_resume_btn) && !shown(R.id.recorder_record_btn));
        click(R.id.recorder_resume_btn);
        File second = write("#!AMR-WB\nsecond".getBytes());
        assertFalse(first.equals(second));
        idleFor(1000);
        click(R.id.saveButton);
        assertArrayEquals("#!AMR-WB\nfirstsecond".getBytes(), Files.readAllBytes(saved("Record1.amr").toPath()));
        assertFalse(first.exists() || second.exists());
    }

    private static byte[] mp4(byte[]... frames) throws Exception {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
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
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_record_type", "audio/3gpp").apply();
        launch();
        grant();
        click(R.id.checkButton);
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
        List<Sample> samples = MovieCreator.build(saved("Record1.3gpp").getPath()).getTracks().get(0).getSamples();
        assertEquals(3, samples.size());
        ByteBuffer last = samples.get(2).asByteBuffer();
        byte[] bytes = new byte[last.remaining()];
        last.get(bytes);
        assertEquals("three", new String(bytes));
    }
}
