// Stand-in for the maker's net.fenvaro.android.xmlparser library, which no registry serves: a
// plain privacy screen in place of the library's.
package net.fenvaro.android.xmlparser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class PrivacyActivity extends Activity {

    /**
     * Shows the policy at url, or this app's own words when url is null.
     */
    public static void start(Context context, String url, boolean agreement) {
        Intent intent = new Intent(context, PrivacyActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("agreement", agreement);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getBooleanExtra("agreement", false) ? "User agreement" : "Privacy policy");
        String url = getIntent().getStringExtra("url");
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(url != null ? url : "Recordings stay on this device. The app sends nothing anywhere.");
        setContentView(text);
    }
}
