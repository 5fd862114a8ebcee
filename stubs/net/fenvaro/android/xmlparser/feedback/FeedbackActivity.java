// Stand-in for the maker's net.fenvaro.android.xmlparser library, which no registry serves: a
// plain feedback screen whose text goes out in the user's mail app.
package net.fenvaro.android.xmlparser.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class FeedbackActivity extends Activity {

    public static void start(Context context, int appType) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra("app_type", appType);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Feedback");
        EditText text = new EditText(this);
        text.setHint("Your feedback");
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> {
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            mail.putExtra(Intent.EXTRA_SUBJECT, "Feedback (app type " + getIntent().getIntExtra("app_type", 0) + ")");
            mail.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
            startActivity(Intent.createChooser(mail, "Send feedback"));
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(send);
        setContentView(layout);
    }
}
