/*
 * Configures a launch screen built on a library base class by answering its hooks: MainActivity is
 * the destination, launch mode is set to 5, custom launch is off and no permission array is
 * supplied.
 */
package cn.fenvaro.soundrecorder.app;

import cn.fenvaro.soundrecorder.activity.MainActivity;

import net.fenvaro.android.xmlparser.activity.AbstractLaunchActivity;

public class LaunchActivity extends AbstractLaunchActivity {


    @Override
    protected Class getTargetActivityClass() {
        return MainActivity.class;
    }

    @Override
    protected void initLaunchMode() {
        launchMode = 5;
    }

    @Override
    protected boolean isCustomLaunch() {
        return false;
    }

    @Override
    protected String[] getRequestPermissions() {
        return null;
    }

}
