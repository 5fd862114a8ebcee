/*
 * Checks the settings tab of the recorder app under Robolectric, using the launch, click, idle and
 * grant helpers and the activity, app and controller fields that it inherits from RecorderHost.
 * The tests toggle the high-quality and sound-effect switches and relaunch to confirm the choices
 * are kept. They pick each record type and read back what the shadow MediaRecorder received for
 * the next take. They also compare the shown folder with where a saved take lands, and follow the
 * privacy, rating and feedback links to the activities they start.
 */
package cn.fenvaro.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.fragment.SettingFragment;
import cn.fenvaro.soundrecorder.recordermanger.RecordFolder;

import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.android.xmlparser.feedback.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends RecorderHost {

    /**
     * Index 0 is the recorder tab and index 1 the settings tab, as the tests below use them. The
     * idle call lets the tab switch finish before any view on the new tab is looked up.
     */
    private void showTab(int index) {
        activity.getTabLayout().getChildAt(index).performClick();
        idle();
    }

    private boolean checked(int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    @Test
    public void switchesToggleByRowAndByBoxAndAreKept() {
        launch();
        showTab(1);
        click(R.id.llHigh);
        // The assertion needs both the stored setting and the box to be off, so one click on the
        // row changes the setting and the box together.
        assertFalse(SettingFragment.isHighQualityEnabled(app) || checked(R.id.cbHigh));
        click(R.id.cbEffect);
        assertFalse(SettingFragment.isSoundEffectEnabled(app) || checked(R.id.cbEffect));
        click(R.id.cbHigh);
        assertTrue(SettingFragment.isHighQualityEnabled(app) && checked(R.id.cbHigh));

        // Destroying and relaunching the activity shows that the boxes are rebuilt from the kept
        // settings and not from the old views.
        controller.pause().stop().destroy();
        launch();
        showTab(1);
        assertTrue(checked(R.id.cbHigh));
        assertFalse(checked(R.id.cbEffect));
        click(R.id.llEffect);
        assertTrue(SettingFragment.isSoundEffectEnabled(app) && checked(R.id.cbEffect));
    }

    @Test
    public void theRecordTypeAndQualityReachTheNextTake() {
        launch();
        grant();
        // radio button, high quality, then what the take must use
        Object[][] cases = {
                {R.id.mp3, true, 2, MediaRecorder.AudioEncoder.AMR_WB, 16000, ".mp3", "audio/mp3"},
                {R.id.amr, false, 3, MediaRecorder.AudioEncoder.AMR_NB, 8000, ".amr", "audio/amr"},
                {R.id.threeGpp, false, 1, MediaRecorder.AudioEncoder.AAC, 22050, ".3gpp", "audio/3gpp"}};
        // The high-quality box is clicked only when the setting differs from the case's value,
        // because each click flips it. For example, the mp3 case with high quality must give
        // output format 2, the AMR_WB encoder, 16000 Hz and a path ending in ".mp3".
        for (Object[] c : cases) {
            showTab(1);
            click((int) c[0]);
            if (SettingFragment.isHighQualityEnabled(app) != (boolean) c[1]) {
                click(R.id.cbHigh);
            }
            assertEquals(c[6], SettingFragment.getRecordType(app));
            showTab(0);
            click(R.id.checkButton);
            ShadowMediaRecorder microphone = shadowOf(microphone());
            assertEquals(c[2], microphone.getOutputFormat());
            assertEquals(c[3], microphone.getAudioEncoder());
            assertEquals(c[4], microphone.getAudioSamplingRate());
            assertTrue(microphone.getOutputPath().endsWith((String) c[5]));
            // Deleting the take and confirming the dialog returns the recorder screen to idle, so
            // the next case starts a fresh take.
            click(R.id.deleteButton);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    @Test
    public void theFolderShownIsWhereTakesAreSaved() throws Exception {
        launch();
        File take = recordAndSave("#!AMR-WB\ntake".getBytes(), 2000);
        assertTrue(take.exists());
        showTab(1);
        // The label ends the folder with a slash, which File.getParent leaves off.
        assertEquals(take.getParent() + "/", ((TextView) activity.findViewById(R.id.tvPath)).getText().toString());
        assertEquals(RecordFolder.folderPath, take.getParent());
    }

    @Test
    public void theLinksOpenPrivacyRatingAndFeedback() {
        launch();
        showTab(1);
        click(R.id.tvPrivacy);
        // getNextStartedActivity takes the started intent off the queue, so each later check reads
        // only the activity started by its own click.
        assertEquals(PrivacyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        click(R.id.tvRating);
        Intent rating = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), rating.getDataString());
        click(R.id.tvFeedback);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
