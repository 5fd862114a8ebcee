package cn.fenvaro.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;


import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.app.LaunchActivity;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The host's part for the tests: Robolectric neither runs a started service nor connects a bound
 * one, so this builds the real RecorderService, binds it, and hands it each started intent.
 */
public abstract class RecorderHost {
    protected Application app;
    protected RecorderService service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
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
        idle();
        return activity;
    }

    /** Runs what is due on the main thread and hands every started intent to the service. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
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
}
