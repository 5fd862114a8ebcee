/*
 * Application subclass that gives the library base class a fixed app name, debug flag and type,
 * and keeps the application context in a static field for code that has no Context of its own.
 */
package cn.fenvaro.soundrecorder.app;

import android.content.Context;

import net.fenvaro.android.xmlparser.application.AbstractApplication;

public class MyApplication extends AbstractApplication {

    /**
     * Stays null until onCreate runs, so getAppContext returns null before that point.
     */
    private static Context appContext = null;

    @Override
    public String getAppName() {
        return "SoundRecorder1";
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    public int getAppType() {
        return 0;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

    }

    public static Context getAppContext() {
        return appContext;
    }

}
