// Stand-in for the maker's net.fenvaro.android.xmlparser library, which no registry serves. Rating
// goes through an app store, a service that is not rebuilt here: this plain stand-in opens the
// store's page for the app where a store is installed, else says that none is.
package net.fenvaro.android.xmlparser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class RatingHelper {

    public static void showRating(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app store is installed", Toast.LENGTH_SHORT).show();
        }
    }
}
