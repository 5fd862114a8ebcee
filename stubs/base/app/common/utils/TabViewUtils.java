// Stand-in for the maker's base.app.common.utils library, which no registry serves: a small
// working replacement with the one member that this app calls.
package base.app.common.utils;

import android.view.View;
import android.view.ViewGroup;

public class TabViewUtils {

    /**
     * The view of the tab at index, or null when there is none.
     */
    public static View getTabView(ViewGroup tabLayout, int index) {
        return tabLayout.getChildAt(index);
    }
}
