// Stand-in for the maker's net.fenvaro.android.xmlparser library, which no registry serves: the
// application base class with the members that this app overrides.
package net.fenvaro.android.xmlparser.application;

import android.app.Application;
import android.util.Log;

public abstract class AbstractApplication extends Application {

    public abstract String getAppName();

    public abstract boolean isDebugMode();

    public abstract int getAppType();

    @Override
    public void onCreate() {
        super.onCreate();
        if (isDebugMode()) {
            Log.d(getAppName(), "started, app type " + getAppType());
        }
    }
}
