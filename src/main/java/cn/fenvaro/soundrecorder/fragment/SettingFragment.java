/*
 * Settings screen that inflates its layout, binds views, loads the stored preferences into two
 * checkboxes and a radio group, and writes each change back to the default SharedPreferences. The
 * static readers let other code query record type, high quality and sound effect, with defaults
 * "audio/amr", true and true. A record type change is also pushed into the mimeType field of the
 * fragment MainActivity holds in slot 0, cast to SoundRecorderFragment. findViews must run before
 * setupViews, because setupViews uses every field findViews fills.
 */
package cn.fenvaro.soundrecorder.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.recordermanger.RecordFolder;

import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.android.xmlparser.RatingHelper;
import net.fenvaro.android.xmlparser.feedback.FeedbackActivity;

public class SettingFragment extends Fragment implements MainActivity.ActivityCallback,View.OnClickListener {

    /**
     * Kept so findViews and setupViews can look up children after inflation.
     */
    private View rootView;
    private RadioGroup radioGroup;
    private CheckBox highQualityCheck, soundEffectCheck;
    private TextView pathText;
    private TextView privacyText, ratingText, feedbackText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment machinery,
        // not by this call.
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        findViews();
        setupViews();
        return rootView;
    }

    private void saveHighQuality(boolean isHighQuality) {
        // Without an attached activity there is no Context to open preferences, so the write is
        // skipped; the other two savers have no such check.
        if (getActivity() == null)
            return;
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_key_enable_high_quality", isHighQuality).apply();
    }

    private void saveRecordType(String type) {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("pref_key_record_type", type).apply();
    }

    private void saveSoundEffect(boolean isSoundEffect) {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_key_enable_sound_effect", isSoundEffect).apply();
    }


    public static String getRecordType(Context context) {
        // Falls back to "audio/amr" when nothing is stored; setupViews uses the same value to pick
        // the initial radio button.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_record_type", "audio/amr");
    }

    private void setupViews() {
        pathText.setText(RecordFolder.folderPath + "/");
        // Tapping the whole row toggles the setting just like tapping the checkbox; both paths
        // read the stored value and write its negation, so the UI follows storage rather than the
        // box's own state.
        rootView.findViewById(R.id.llHigh).setOnClickListener(v -> onHighQualityClicked(v));
        rootView.findViewById(R.id.llEffect).setOnClickListener(v -> onSoundEffectClicked(v));
        highQualityCheck.setOnClickListener(this);
        soundEffectCheck.setOnClickListener(this);
        // Registered before the radioGroup.check calls below, so the initial check fires
        // onRecordTypeChanged once and re-saves the stored type.
        radioGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> onRecordTypeChanged(radioGroup, checkedId));

        highQualityCheck.setChecked(SettingFragment.isHighQualityEnabled(getActivity()));
        soundEffectCheck.setChecked(SettingFragment.isSoundEffectEnabled(getActivity()));
        // Any stored value other than "audio/amr" or "audio/3gpp", including "audio/mp3", selects
        // the mp3 button.
        if (getRecordType(getActivity()).equals("audio/amr"))
            radioGroup.check(R.id.amr);
        else if (getRecordType(getActivity()).equals("audio/3gpp"))
            radioGroup.check(R.id.threeGpp);
        else {
            radioGroup.check(R.id.mp3);
        }

        privacyText.setOnClickListener(this);
        ratingText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
    }

    private void findViews() {
        radioGroup = rootView.findViewById(R.id.radioGroup);
        highQualityCheck = rootView.findViewById(R.id.cbHigh);
        soundEffectCheck = rootView.findViewById(R.id.cbEffect);
        pathText = rootView.findViewById(R.id.tvPath);
        privacyText = rootView.findViewById(R.id.tvPrivacy);
        ratingText = rootView.findViewById(R.id.tvRating);
        feedbackText = rootView.findViewById(R.id.tvFeedback);
    }

    public static boolean isSoundEffectEnabled(Context context) {
        // A null context yields false, whereas a missing key yields true.
        if (context == null) {
            return false;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp == null) {
            return false;
        }
        return sp.getBoolean("pref_key_enable_sound_effect", true);
    }

    public static boolean isHighQualityEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_enable_high_quality", true);
    }

    private void onHighQualityClicked(View view) {
        // Example: nothing stored reads as true, so the first tap saves false and unchecks the
        // box.
        boolean isHighQuality = SettingFragment.isHighQualityEnabled(getActivity());
        saveHighQuality(!isHighQuality);
        highQualityCheck.setChecked(!isHighQuality);
    }

    private void onSoundEffectClicked(View view) {
        boolean isSoundEffect = SettingFragment.isSoundEffectEnabled(getActivity());
        saveSoundEffect(!isSoundEffect);
        soundEffectCheck.setChecked(!isSoundEffect);
    }

    private void onRecordTypeChanged(RadioGroup radioGroup, int checkedId) {
        // The preference and the live fragment field are written only when slot 0 holds a
        // fragment; otherwise the radio selection changes on screen but is not saved.
        if (MainActivity.getFragment(0) != null) {
            switch (checkedId) {
                case R.id.amr:
                    saveRecordType("audio/amr");
                    ((SoundRecorderFragment) MainActivity.getFragment(0)).mimeType = "audio/amr";
                    break;
                case R.id.threeGpp:
                    saveRecordType("audio/3gpp");
                    ((SoundRecorderFragment) MainActivity.getFragment(0)).mimeType = "audio/3gpp";
                    break;
                case R.id.mp3:
                    saveRecordType("audio/mp3");
                    ((SoundRecorderFragment) MainActivity.getFragment(0)).mimeType = "audio/mp3";
                    break;
            }
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Back finishes the host activity, and true is returned in every case.
        getActivity().finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        // A CheckBox flips its own checked state before onClick runs; the handler then sets it
        // from the negated stored value, so both agree. Example: stored true, the click shows
        // false, false is saved and setChecked(false) confirms it.
        switch (v.getId()) {
            case R.id.cbHigh:
                boolean isHighQuality = SettingFragment.isHighQualityEnabled(getActivity());
                saveHighQuality(!isHighQuality);
                highQualityCheck.setChecked(!isHighQuality);
                break;
            case R.id.cbEffect:
                boolean isSoundEffect = SettingFragment.isSoundEffectEnabled(getActivity());
                saveSoundEffect(!isSoundEffect);
                soundEffectCheck.setChecked(!isSoundEffect);
                break;
            case R.id.tvPrivacy:
                // Privacy and feedback screens open with getContext(), while rating uses
                // getActivity().
                PrivacyActivity.start(getContext(), null, false);
                break;
            case R.id.tvRating:
                RatingHelper.showRating(getActivity());
                break;
            case R.id.tvFeedback:
                FeedbackActivity.start(getContext(), 2);
                break;
        }
    }

}
