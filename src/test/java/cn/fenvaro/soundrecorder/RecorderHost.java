package cn.fenvaro.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import base.app.common.utils.ClickUtils;

import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.app.LaunchActivity;
import cn.fenvaro.soundrecorder.recordermanger.RecordFolder;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the tests: Robolectric neither runs a started service nor connects a bound
 * one, so this builds the real RecorderService, binds it, and hands it each started intent. The
 * microphone and the media player are devices: the test writes the bytes that the microphone
 * would, and gives the player a length for every file.
 */
public abstract class RecorderHost {
    protected Application app;
    protected RecorderService service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected MediaPlayer lastPlayer;
    protected final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // frames come as the clock moves, so the endless wheel animations don't run it on
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(lastPlayer = player));
        // the clock starts again for each test, the app's statics don't
        ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", Long.MIN_VALUE / 2);
        ReflectionHelpers.setStaticField(RecorderService.class, "recorder", null);
        RecorderService.stateManager = null;
        RecorderService.serviceState = 0;
        service = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class), service.onBind(null));
    }

    /** Starts the app from its launcher activity, as the home screen does. */
    protected MainActivity launch() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        idleFor(100);
        return activity;
    }

    /** Opens the app with its permissions granted and starts a take from the record button. */
    protected void launchAndRecord() {
        launch();
        grant();
        click(R.id.checkButton);
    }

    protected void grant() {
        shadowOf(app).grantPermissions(MainActivity.PERMISSIONS);
    }

    /**
     * Runs the main thread up to the next frame, which lets the screen's pending layout through,
     * and hands every started intent to the service.
     */
    protected void idle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                service.onStartCommand(intent, 0, 1);
            }
        } while (intent != null);
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** A click as a user makes it, after the fast-click guard's half second. */
    protected void click(int id) {
        idleFor(600);
        activity.findViewById(id).performClick();
        idle();
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected MediaRecorder microphone() {
        return ReflectionHelpers.getStaticField(RecorderService.class, "recorder");
    }

    /** What the microphone writes into the file that the service gave it. */
    protected File write(byte[] bytes) throws IOException {
        File file = new File(shadowOf(microphone()).getOutputPath());
        Files.write(file.toPath(), bytes);
        return file;
    }

    protected File saved(String name) {
        return new File(RecordFolder.recordDir, name);
    }

    /** Records a take of the given length under the default name and saves it. */
    protected File recordAndSave(byte[] bytes, long millis) throws IOException {
        grant();
        click(R.id.checkButton);
        write(bytes);
        idleFor(millis);
        click(R.id.saveButton);
        idleFor(400);
        return saved(((android.widget.EditText) activity.findViewById(R.id.nameEditText)).getText() + ".amr");
    }

    protected ViewGroup group(int id) {
        return activity.findViewById(id);
    }
}
