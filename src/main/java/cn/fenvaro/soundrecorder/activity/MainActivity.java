package cn.fenvaro.soundrecorder.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.fragment.SettingFragment;
import cn.fenvaro.soundrecorder.fragment.SoundRecorderFragment;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordWidget;

/**
 * Hosts the recorder (tab 0) and the settings (tab 1) above a tab bar. Back goes to the shown
 * fragment's ActivityCallback first.
 */
public class MainActivity extends AppCompatActivity {

    public static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};

    private static final String[] TAGS = {"recorder", "setting"};
    // Static, so the service and the settings can reach the recorder screen.
    private static final Fragment[] fragments = new Fragment[2];

    private ViewGroup tabBar;
    private int currentTab;
    private boolean fileChanged;

    /**
     * Back handling of a hosted fragment; it returns true when it has handled the press.
     */
    public interface ActivityCallback {
        default boolean handleBackPressed() {
            return onBackPressed();
        }

        default boolean onBackPressed() {
            return false;
        }
    }

    public static Fragment getFragment(int index) {
        return fragments[index];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabBar = findViewById(R.id.tabBar);
        FragmentManager manager = getSupportFragmentManager();
        fragments[0] = manager.findFragmentByTag(TAGS[0]);
        if (fragments[0] == null) {
            fragments[0] = new SoundRecorderFragment();
            manager.beginTransaction().add(R.id.container, fragments[0], TAGS[0]).commitNow();
        }
        // The settings are made when their tab is first shown.
        fragments[1] = manager.findFragmentByTag(TAGS[1]);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            final int index = i;
            tabBar.getChildAt(i).setOnClickListener(v -> showTab(index));
        }
        showTab(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(SoundRecordWidget.enterRecorderExtra, false)) {
            showTab(0);
        }
    }

    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (fragments[index] == null) {
            fragments[index] = new SettingFragment();
            transaction.add(R.id.container, fragments[index], TAGS[index]);
        }
        for (int i = 0; i < fragments.length; i++) {
            tabBar.getChildAt(i).setSelected(i == index);
            if (i == index) {
                transaction.show(fragments[i]);
            } else if (fragments[i] != null) {
                transaction.hide(fragments[i]);
            }
        }
        transaction.commitNow();
        currentTab = index;
    }

    @Override
    public void onBackPressed() {
        if (!((ActivityCallback) fragments[currentTab]).handleBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Back on the recorder screen keeps the app, and a take, running behind the home screen.
     */
    public void handleBack() {
        moveTaskToBack(true);
    }

    /**
     * A take that starts from the widget or a notification is shown on the recorder tab.
     */
    public void onRecordStart() {
        showTab(0);
    }

    public View getTabBar() {
        return tabBar;
    }

    public ViewGroup getTabLayout() {
        return tabBar;
    }

    public void setFileChanged(boolean fileChanged) {
        this.fileChanged = fileChanged;
    }

    /**
     * Removes the recorder screen's current file before the service writes a take there.
     */
    public void deleteCurrentFile(boolean fileChanged) {
        ((SoundRecorderFragment) fragments[0]).deleteCurrentFile();
        setFileChanged(fileChanged);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The recorder screen asks through this activity, so the answer is handed on to it.
        fragments[0].onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
