// Stand-in for the maker's base.app.common.utils library, which no registry serves: a small
// working replacement with the members that this app calls.
package base.app.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class PermissionPageUtils {

    /**
     * The system's own page for this app's permissions where the device has one, else null.
     */
    public static Intent getPermissionIntent(Activity activity) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", activity.getPackageName());
        return intent.resolveActivity(activity.getPackageManager()) != null ? intent : null;
    }

    public static Intent getAppDetailIntent(Activity activity) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
    }
}
