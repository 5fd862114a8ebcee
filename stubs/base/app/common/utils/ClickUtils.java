// Stand-in for the maker's base.app.common.utils library, which no registry serves: a small
// working replacement with the one member that this app calls.
package base.app.common.utils;

import android.os.SystemClock;

public class ClickUtils {

    private static long lastClickTime = Long.MIN_VALUE / 2;

    /**
     * True for a click that comes within interval ms of the last one that was let through.
     */
    public static boolean isFastClick(long interval) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < interval) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
