// Stand-in for the maker's net.fenvaro.android.xmlparser library, which no registry serves: a
// small working replacement with the members that this app calls and overrides.
package net.fenvaro.android.xmlparser.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * A launcher screen that asks for the subclass's permissions, then opens its target activity
 * and closes, unless the subclass launches by itself.
 */
public abstract class AbstractLaunchActivity extends Activity {

    // The launch style that the subclass picks; this stand-in opens every style the same way.
    protected int launchMode;

    protected abstract Class getTargetActivityClass();

    protected abstract void initLaunchMode();

    protected abstract boolean isCustomLaunch();

    protected abstract String[] getRequestPermissions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLaunchMode();
        String[] permissions = getRequestPermissions();
        if (permissions != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, 1);
        } else {
            openTarget();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        openTarget();
    }

    private void openTarget() {
        if (!isCustomLaunch()) {
            startActivity(new Intent(this, getTargetActivityClass()));
            finish();
        }
    }
}
