/*
 * Launches the app and checks the first screen. The recorder fragment is at tab 0 and visible, the
 * record button and level meter are shown, the playback area is hidden, and delete is disabled.
 */
package cn.fenvaro.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.fragment.SoundRecorderFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends RecorderHost {

    @Test
    public void launcherOpensTheRecorderScreen() {
        launch();
        // Tab 0 is the tab that SettingsTest returns to with showTab(0) before recording.
        assertTrue(MainActivity.getFragment(0) instanceof SoundRecorderFragment);
        assertTrue(MainActivity.getFragment(0).isVisible());
        assertTrue(shown(R.id.checkButton));
        assertTrue(shown(R.id.levelContainer));
        assertFalse(shown(R.id.playbackContainer));
        // No take exists right after launch, so there is nothing for delete to remove.
        assertFalse(activity.findViewById(R.id.deleteButton).isEnabled());
        // the service is bound: eleven dark level bars and the time 00:00 as five digit images
        assertEquals(11, ((android.view.ViewGroup) activity.findViewById(R.id.levelContainer)).getChildCount());
        assertEquals(5, ((android.view.ViewGroup) activity.findViewById(R.id.timeContainer)).getChildCount());
    }
}
