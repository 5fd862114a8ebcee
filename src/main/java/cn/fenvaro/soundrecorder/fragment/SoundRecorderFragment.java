/*
 * Drives the recording screen: it binds to RecorderService, takes the shared RecordFolder from it
 * and registers as that recorder's listener, so state changes reported through onStatusChanged are
 * turned by refreshUiState into button visibility, wheel animation and sound effects. User clicks
 * and command broadcasts from the service both lead into the same start, pause, resume, stop, save
 * and delete paths. Three Runnables on one Handler redraw the elapsed time as digit images, the
 * playback position and an 11-bar level meter, each reposting itself only while the recorder is in
 * the state it needs, and all of them go quiet while updatesPaused is set. The file name comes
 * from RecordNameEditText and the chosen MIME type, and fileRenamed decides whether playback uses
 * the service path or the recorder's own sample file.
 */
package cn.fenvaro.soundrecorder.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import base.app.common.utils.ClickUtils;
import base.app.common.utils.FileUtils;
import base.app.common.utils.PermissionHelper;
import base.app.common.utils.PermissionPageUtils;
import base.app.common.utils.TabViewUtils;

import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;
import cn.fenvaro.soundrecorder.recordermanger.RecordFolder;
import cn.fenvaro.soundrecorder.view.RecordNameEditText;
import cn.fenvaro.soundrecorder.view.WheelImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SoundRecorderFragment extends Fragment implements View.OnClickListener, RecordFolder.RecorderListener, MainActivity.ActivityCallback {
    public String mimeType = "audio/*";
    /**
     * Set in initialize from getActivity(); onClick returns early while it is still null.
     */
    public MainActivity activity;
    /**
     * Static, so it is shared by every instance of this fragment and keeps its value after one is
     * destroyed; it is filled in onServiceConnected and stays null until the service binding
     * completes, which is why most callbacks check it first.
     */
    public static RecordFolder recorder;
    private View rootView; // 根布局
    private ImageView recordButton; // 录音暂停按钮
    private ImageView resumeButton; // 录音继续按钮
    private ImageView stopButton; // 结束录音按钮
    private ImageView deleteButton; // 删除音频按钮
    private ImageView cancelButton; // 取消录音并删除音频按钮
    private WheelImageView wheelImage1; // 录音的转轮 1
    private WheelImageView wheelImage2; // 录音的转轮 2
    private WheelImageView wheelImage3; // 录音的转轮 3
    private WheelImageView wheelImage4; // 录音的转轮 4
    private RecordNameEditText nameEditText;
    private TextView positionText; // 音频当前播放进度时间
    private SeekBar seekBar; // 音频播放进度条
    private TextView durationText; // 音频总时长
    private String timeFormat; // 时间视图格式
    private LinearLayout timeContainer;
    private LinearLayout levelContainer; // 音频分贝视图
    private LinearLayout playbackContainer; // 音频播放器
    private LinearLayout checkButton; // 开始录音按钮
    private LinearLayout saveButton; // 音频保存按钮
    private LinearLayout playButton; // 音频播放按钮
    private LinearLayout resetButton; // 音频播放暂停按钮
    /**
     * Peak-hold bar index for the level meter, 0..10; it jumps up to a louder level at once and
     * falls back by one bar per levelTicker run.
     */
    private int waveLevel = 0;
    /**
     * Kept so a second delete request is ignored while it is showing, and so broadcasts and
     * onDestroy can dismiss it.
     */
    private AlertDialog dialog; // 删除音频确认弹窗

    private SharedPreferences preferences;
    /**
     * Receives the service's command broadcasts; registered in initialize and unregistered in
     * onDestroy.
     */
    private RecordingReceiver recordingReceiver;

    /**
     * Runs all three tickers and the delayed playback layout on the main thread; onDestroy sets it
     * to null, so most later posts check it first.
     */
    private Handler handler = new Handler();
    /**
     * Set by pauseRecording, onDestroy and by refreshUiState in states 1002 and 1003, cleared by
     * startRecording and in state 1001; a ticker that fires while it is set neither redraws nor
     * reposts itself.
     */
    private boolean updatesPaused; // 是否暂停更新

    /**
     * Extension last chosen by checkNameAndStart and passed to FileUtils.onStartRecord and
     * recorder.startRecording; a MIME type outside the three known ones leaves the previous value.
     */
    private String fileExtension = ".amr";
    /**
     * True after pauseRecording and cleared by resume, save, cancel and delete; applyPlaybackState
     * uses it to choose the stored isDeleteRecord value when the recorder reports no duration.
     */
    private boolean recordingPending;
    /**
     * True once onNameChanged has renamed the sample file; playback and duration lookups then use
     * recorder.getSampleFile() instead of the path kept in RecorderService. Cleared on stop, save,
     * cancel and delete.
     */
    private boolean fileRenamed;
    /**
     * Set together with storageErrorMessage when external storage is not mounted at start, and
     * cleared by onStatusChanged for states 1 and 1001; the toasts show the specific message when
     * there is one, otherwise a generic storage error.
     */
    private boolean hasStorageError = false;
    private String storageErrorMessage = null;
    /**
     * One-stream pool for the start and stop sound effects, loaded in initialize and released in
     * onDestroy; it plays only when SettingFragment reports sound effects enabled.
     */
    private SoundPool soundPool;
    private int startSoundId;
    private int stopSoundId;

    // 更新录音时间
    private Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            // The check sits here rather than in updateTimeWhileRecording, so a queued tick after
            // a pause or onDestroy ends the 10 ms loop without posting again.
            if (!updatesPaused)
                updateTimeWhileRecording();
        }
    };

    // 更新播放进度
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Same gate as timeTicker: a skipped run does not post progressTicker again, so only a
            // direct updateProgress call restarts the loop.
            if (!updatesPaused)
                updateProgress();
        }
    };

    // 更新声音分贝视图
    private Runnable levelTicker = new Runnable() {
        @Override
        public void run() {
            // A skipped run also ends the 100 ms level loop until updateLevelBars is called
            // directly again.
            if (!updatesPaused)
                updateLevelBars();
        }
    };
    // 播放进度条拖动监听
    private SeekBar.OnSeekBarChangeListener seekBarListener = new
            SeekBar.OnSeekBarChangeListener() {

                // Progress value at which the wheel direction was last decided during the current
                // drag.
                private int lastProgress = 0;
                // False at the start of each drag and set on the first user change, so the wheels
                // are started only once per drag.
                private boolean tracking = false;
                // Direction chosen for the drag; true runs startWheelsSlow, false runs
                // stopWheelsSlow.
                private boolean forward = true;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // 更新滑块位置
                    if (recorder == null) return;
                    // The bar runs 0..10000, so progress is a share of the duration in
                    // ten-thousandths; for a 200 s recording, progress 2500 gives 200*2500/10000 =
                    // 50 s, shown as "00:50". This also runs for programmatic updates from
                    // updateProgress, not only for drags.
                    int duration = recorder.getDuration() * progress / 10000;
                    positionText.setText(String.format(timeFormat, duration / 60, duration % 60));
                    if (fromUser) {
                        if (!tracking) {
                            forward = true;
                            startWheelsSlow();
                            tracking = true;
                            lastProgress = progress;
                        }
                        // Direction only changes after the thumb moves at least 500 units (5% of
                        // the bar) away from lastProgress, so small jitter does not restart the
                        // wheels; with lastProgress 3000, progress 3600 counts as forward and 2400
                        // as backward.
                        if (progress >= lastProgress + 500) {
                            if (!forward) {
                                forward = true;
                                stopWheels();
                                startWheelsSlow();
                            }
                            lastProgress = progress;
                        } else if (progress < lastProgress - 500) {
                            if (forward) {
                                forward = false;
                                stopWheels();
                                stopWheelsSlow();
                            }
                            lastProgress = progress;
                        }
                        // The large digit clock follows the thumb during a drag, using the same
                        // fraction, progress/10000, that onStopTrackingTouch later passes to
                        // startPlayback.
                        updateTimeDisplay((float) progress / 10000);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (recorder == null) return;
                    // Playback pauses for the whole drag, and tracking is reset so the first user
                    // change of this drag starts the wheels again.
                    recorder.pausePlayback(false);
                    tracking = false;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (recorder == null)
                        return;

                    // A gone check button means the idle start layout is not showing, so playback
                    // restarts from the released position, for example progress 7500 gives 0.75,
                    // with the current fileRenamed flag passed along.
                    if (checkButton.getVisibility() == View.GONE) {
                        stopWheels();
                        recorder.startPlayback(fileRenamed, (float) seekBar.getProgress() / 10000);
                    }
                }
            };

    // 绑定RecorderService
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comName, IBinder binder) {
            // The cast expects the service to hand back its LocalBinder, which works only for a
            // service bound within the same process.
            service = ((RecorderService.LocalBinder) binder).getService();
            // Overwrites whatever an earlier fragment left in the static field, and makes this
            // fragment the listener so state changes reach onStatusChanged.
            recorder = service.getStateManager();
            recorder.setListener(SoundRecorderFragment.this);
            updateLevelBars();
            // timeFormat is assigned only here, so time texts requested before the service
            // connects are skipped by the null checks in the update methods; both fields are
            // zero-padded, so 125 s becomes "02:05".
            timeFormat = "%02d:%02d";
            updateTimeDisplay(0.0f);
        }

        @Override
        public void onServiceDisconnected(ComponentName comName) {

        }
    };
    private RecorderService service;

    private BroadcastReceiver changeReceiver;

    /**
     * Returns false and starts a system request whenever any listed permission is missing; the
     * answer comes back to onRequestPermissionsResult with the same requestCode, which every
     * caller in this class sets to 1. When nothing is missing the result is
     * PermissionHelper.hasPermission(), so a pass of the platform checks alone is not enough for
     * true.
     */
    private boolean checkPermissions(Activity activity, String[] permissionList, int requestCode) {
        String[] newPermissionList = null;
        List<String> permissions = new ArrayList<>();
        for (String per : permissionList) {
            if (ContextCompat.checkSelfPermission(activity, per) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(per);
            }
        }
        // Only the permissions still missing are copied into the request; with two granted and one
        // denied, just that one reaches requestPermissions.
        if (!permissions.isEmpty()) {
            newPermissionList = new String[permissions.size()];
            for (int i = 0; i < permissions.size(); i++) {
                newPermissionList[i] = permissions.get(i);
            }
        }
        if (null != newPermissionList) {
            ActivityCompat.requestPermissions(activity, newPermissionList, requestCode);
            return false;
        } else {
            return PermissionHelper.hasPermission();
        }
    }

    /**
     * True when s holds at least one whitespace character of any kind (space, tab, newline); the
     * pattern is compiled again on every call.
     */
    public static boolean containsWhitespace(CharSequence s) {
        return Pattern.compile("\\s+").matcher(s).find();
    }

    /**
     * Formats d with "%d" and keeps the first character, so 0..9 give single digit characters.
     * Because the time strings also go through String.format with the default locale, the
     * characters compared in createDigitView are produced the same way.
     */
    private char digitChar(int d) {
        return String.format("%d", d).charAt(0);
    }

    /**
     * Each character of a time string becomes one ImageView with a digit or colon drawable; a
     * character other than those gets a view with no image that still takes a slot in the row.
     */
    private ImageView createDigitView(char c) {
        ImageView imageView = new ImageView(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Comparing against digitChar, not character literals, makes the match use the same digit
        // characters that String.format produced for the time string.
        if (c == digitChar(0)) {
            imageView.setImageResource(R.drawable.digit_0);
        } else if (c == digitChar(1)) {
            imageView.setImageResource(R.drawable.digit_1);
        } else if (c == digitChar(2)) {
            imageView.setImageResource(R.drawable.digit_2);
        } else if (c == digitChar(3)) {
            imageView.setImageResource(R.drawable.digit_3);
        } else if (c == digitChar(4)) {
            imageView.setImageResource(R.drawable.digit_4);
        } else if (c == digitChar(5)) {
            imageView.setImageResource(R.drawable.digit_5);
        } else if (c == digitChar(6)) {
            imageView.setImageResource(R.drawable.digit_6);
        } else if (c == digitChar(7)) {
            imageView.setImageResource(R.drawable.digit_7);
        } else if (c == digitChar(8)) {
            imageView.setImageResource(R.drawable.digit_8);
        } else if (c == digitChar(9)) {
            imageView.setImageResource(R.drawable.digit_9);
        } else if (c == ':') {
            imageView.setImageResource(R.drawable.digit_colon);
        }
        imageView.setLayoutParams(params);
        return imageView;
    }

    // 绑定数据
    private void initialize() {
        // Runs from onActivityCreated after findViews, so the view fields are already looked up
        // when listeners and states are set here; the cast requires the host to be MainActivity.
        activity = (MainActivity) getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        // 注册广播
        recordingReceiver = new RecordingReceiver();
        // Only broadcasts with this exact action reach RecordingReceiver, and
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        IntentFilter filter = new IntentFilter("com.android.soundrecorder.broadcast_one");
        ContextCompat.registerReceiver(activity, recordingReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent intent = new Intent(activity, RecorderService.class);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later on the
        // main thread, so recorder is still unset when this method returns.
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Stop and delete start disabled; the layout methods enable them once there is something
        // to stop or delete.
        stopButton.setEnabled(false);
        deleteButton.setEnabled(false);

        recordButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        resumeButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        try {
            // Sets the extension shown by the name field; an IllegalStateException is caught and
            // logged so the rest of setup still runs.
            updateExtensionHint();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Every name edit goes through onNameChanged, which may rename the existing sample file on
        // disk.
        nameEditText.setNameChangeListener(name -> onNameChanged(name));

        nameEditText.clearFocus();
        try {
            // 10000 steps give the seek bar a resolution of one ten-thousandth; every conversion
            // in this class multiplies or divides by the same 10000.
            seekBar.setMax(10000);
            seekBar.setOnSeekBarChangeListener(seekBarListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // 创建音频播放流
        soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        // At most one effect plays at a time; the ids returned by load are the ones later play
        // calls use.
        startSoundId = soundPool.load(activity, R.raw.start, 1);
        stopSoundId = soundPool.load(activity, R.raw.stop, 1);
    }

    //绑定布局View
    private void findViews() {
        // Must run before initialize, which uses several of these fields without null checks.
        stopButton = rootView.findViewById(R.id.recorder_stop_btn); // stop
        resumeButton = rootView.findViewById(R.id.recorder_resume_btn); //resume
        recordButton = rootView.findViewById(R.id.recorder_record_btn); // pause
        checkButton = rootView.findViewById(R.id.checkButton); // check
        saveButton = rootView.findViewById(R.id.saveButton); // save
        playButton = rootView.findViewById(R.id.playButton); // play
        resetButton = rootView.findViewById(R.id.resetButton); // reset
        deleteButton = rootView.findViewById(R.id.deleteButton); //delete
        cancelButton = rootView.findViewById(R.id.cancelButton); //cancel

        wheelImage1 = rootView.findViewById(R.id.wheelImage1);
        wheelImage2 = rootView.findViewById(R.id.wheelImage2);
        wheelImage3 = rootView.findViewById(R.id.wheelImage3);
        wheelImage4 = rootView.findViewById(R.id.wheelImage4);

        nameEditText = rootView.findViewById(R.id.nameEditText);

        timeContainer = rootView.findViewById(R.id.timeContainer);
        levelContainer = rootView.findViewById(R.id.levelContainer);
        playbackContainer = rootView.findViewById(R.id.playbackContainer);
        positionText = rootView.findViewById(R.id.positionTextView);
        durationText = rootView.findViewById(R.id.durationTextView);
        seekBar = rootView.findViewById(R.id.seek);
    }

    /**
     * Empty names are ignored and spaces are removed; the file is renamed only when the part
     * before the first dot of its current name differs. With a current file "Memo.amr", typing
     * "Memo 2" gives "Memo2", which differs from "Memo", so the file is renamed and fileRenamed is
     * set.
     */
    private void onNameChanged(String name) {
        String newName = name;
        if (!TextUtils.isEmpty(newName)) {
            if (containsWhitespace(newName)) {
                newName = newName.replaceAll(" ", "");
            }

            if (recorder != null && recorder.getSampleFile() != null && recorder.getSampleFile().getName() != null) {
                String[] nameParts = recorder.getSampleFile().getName().split("\\.");
                // A file name with no dot splits into one part and is never renamed, and typing
                // the current stem again does nothing.
                if (nameParts != null && nameParts.length > 1 && !nameParts[0].equals(newName)) {
                    // Marks the activity's files as changed and pushes the new absolute path to
                    // RecorderService, so code that reads the service path also sees the renamed
                    // file.
                    activity.setFileChanged(true);
                    recorder.renameSampleFile(newName);
                    RecorderService.setFilePath(recorder.getSampleFile().getAbsolutePath());
                    fileRenamed = true;
                }
            }
        }
    }

    /**
     * Called from the OK button of the permission dialog for the first denied permission at index.
     * When the system would not show a rationale for it, the user is sent to a permission or
     * app-details settings page; otherwise the missing permissions are requested again.
     */
    private void handlePermissionDenied(String[] permissions, int index,
                                        DialogInterface dialogInterface, int which) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[index])) {
            dialogInterface.dismiss();
            // Falls back to the generic app-details intent when no permission-page intent is
            // available; a failing startActivity is caught and logged.
            Intent appDetailIntent = PermissionPageUtils.getPermissionIntent(getActivity());
            if (null == appDetailIntent) {
                appDetailIntent = PermissionPageUtils.getAppDetailIntent(getActivity());
            }

            try {
                startActivity(appDetailIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            dialogInterface.dismiss();
            checkPermissions(getActivity(), MainActivity.PERMISSIONS, 1);
        }
    }

    /**
     * Switches to the post-recording playback layout and fills in the total length by opening the
     * file with a short-lived MediaPlayer. It returns before the length lookup when
     * RecorderService has no path, or when the file was renamed and the recorder has no sample
     * file.
     */
    private void showPlaybackUi() {
        if (resumeButton != null) {
            this.resumeButton.setVisibility(View.GONE);

        }

        if (recordButton != null) {
            this.recordButton.setVisibility(View.GONE);
        }

        if (stopButton != null) {
            stopButton.setEnabled(true);
            stopButton.setVisibility(View.VISIBLE);
        }
        if (checkButton != null) {
            checkButton.setVisibility(View.GONE);
        }

        if (saveButton != null) {
            saveButton.setVisibility(View.GONE);
        }

        if (resetButton != null) {
            resetButton.setVisibility(View.GONE);

        }

        if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);

        }

        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
            deleteButton.setEnabled(false);
        }

        if (cancelButton != null) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setEnabled(true);
        }

        // The saved take can be renamed from here.
        if (nameEditText != null) {
            nameEditText.setEnabled(true);
        }

        if (levelContainer != null) {
            levelContainer.setVisibility(View.GONE);
        }

        if (playbackContainer != null) {
            playbackContainer.setVisibility(View.VISIBLE);
        }

        if (positionText != null) {
            // The position text starts at "00:00" for the new playback layout.
            positionText.setText(String.format(timeFormat, 0, 0));
        }

        String path;
        if (RecorderService.getFilePath() == null) {
            return;
        } else {
            // Without a rename the service path is current; after onNameChanged renamed the file,
            // recorder.getSampleFile() is used instead.
            if (!fileRenamed) {
                path = RecorderService.getFilePath();
            } else {
                if (recorder == null || recorder.getSampleFile() == null)
                    return;
                path = recorder.getSampleFile().getAbsolutePath();
            }
        }

        // prepare() runs synchronously, so the duration can be read right after it; an IOException
        // is logged and the method carries on.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Milliseconds are truncated to whole seconds: 125400 ms gives 125 s, shown as "02:05";
        // the player is released at once because only the length was needed.
        int duration = mediaPlayer.getDuration() / 1000;
        mediaPlayer.release();
        String timeStr = String.format(timeFormat, duration / 60, duration % 60);
        if (durationText != null) {
            durationText.setText(timeStr);
        }
    }

    /**
     * Deletes the recorder's current sample file when it exists; with no recorder or no file it
     * does nothing, and the result of delete() is not checked.
     */
    public void deleteCurrentFile() {
        if (recorder != null && recorder.getSampleFile() != null && recorder.getSampleFile().exists()) {
            recorder.getSampleFile().delete();
        }
    }

    /**
     * Chooses the extension from mimeType (".amr" unless the type is 3gpp or mp3) and replaces the
     * typed name with a generated default when it is empty or when a file of that name already
     * exists in RecordFolder.recordDir. For "Memo" with "audio/mp3" it checks recordDir/Memo.mp3
     * and, if present, puts a fresh generated name in the field.
     */
    public void updateDefaultName() {
        String extension = ".amr";
        if (!"audio/amr".equals(this.mimeType)) {
            if ("audio/3gpp".equals(this.mimeType)) {
                extension = ".3gpp";
            } else if ("audio/mp3".equals(this.mimeType)) {
                extension = ".mp3";
            }
        }

        String currentName = nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(currentName)) {
            nameEditText.setText(nameEditText.generateName(getString(R.string.default_name), extension));
        } else {
            String saveFolder = new File(RecordFolder.recordDir).getAbsolutePath();
            String path = saveFolder + "/" + currentName + extension;
            if (new File(path).exists()) {
                if (nameEditText != null) {
                    nameEditText.setText(nameEditText.generateName(getString(R.string.default_name), extension));
                }
            }
        }
    }

    /**
     * True for recorder states 1 and 4; recorder is read without a null check, so the service must
     * already be connected.
     */
    public boolean isRecordingOrPaused() {
        return recorder.getState() == 1 || recorder.getState() == 4;
    }

    /**
     * Clears fileRenamed, drops focus from the name field and prepares the next default name
     * before stopping the recorder, then returns the controls to the idle layout; the stop button
     * and the stop-and-save broadcast both come here.
     */
    public void stopRecording() {
        fileRenamed = false;
        nameEditText.clearFocus();
        updateDefaultName();
        recorder.stop();
        resetUi();
    }

    /**
     * Recorder listener callback; states 1 and 1001 clear any earlier storage error so it is not
     * shown again, and every call redraws through refreshUiState(false).
     */
    @Override
    public void onStatusChanged(int state) {
        if (state == 1001 || state == 1) {
            hasStorageError = false;
            storageErrorMessage = null;
        }
        refreshUiState(false);
    }

    /**
     * Pauses the recorder and sets updatesPaused, so the time and level tickers stop
     * rescheduling. recordingPending marks that a take is still open.
     */
    public void pauseRecording() {
        updatesPaused = true;
        recorder.pauseRecording();
        recordingPending = true;
        showPausedUi();
    }

    /**
     * Clears recordingPending and restarts through startRecording(false), which skips
     * FileUtils.onStartRecord; startRecording already applies the recording layout once, and it is
     * applied again here.
     */
    public void resumeRecording() {
        recordingPending = false;
        startRecording(false);
        showRecordingUi();
    }

    /**
     * Used after save. With zero duration it stores isDeleteRecord (true unless a paused take is
     * pending) and shows the idle start layout; otherwise it schedules showPlaybackUi and plays
     * the stop sound or moves the wheels by recorder state, following the same steps as
     * refreshUiState for states 1002 and 1003.
     */
    public void applyPlaybackState(boolean autoStarted) {
        if (recorder.getDuration() == 0) {
            if (preferences == null && getActivity() != null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            }
            if (!recordingPending) {
                if (preferences != null)
                    preferences.edit().putBoolean("isDeleteRecord", true).apply();
            } else {
                if (preferences != null)
                    preferences.edit().putBoolean("isDeleteRecord", false).apply();
            }

            if (stopButton != null) {
                stopButton.setEnabled(false);
                stopButton.setVisibility(View.VISIBLE);
            }

            if (recordButton != null) {
                this.recordButton.setVisibility(View.GONE);
            }

            if (resumeButton != null) {
                this.resumeButton.setVisibility(View.GONE);
            }

            if (checkButton != null) {
                checkButton.setVisibility(View.VISIBLE);
            }

            if (saveButton != null) {
                saveButton.setVisibility(View.GONE);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (resetButton != null) {
                resetButton.setVisibility(View.GONE);
            }

            if (deleteButton != null) {
                deleteButton.setEnabled(false);
            }

            if (levelContainer != null) {
                levelContainer.setVisibility(View.VISIBLE);
            }

            if (playbackContainer != null) {
                playbackContainer.setVisibility(View.GONE);
            }

        } else {
            // The playback layout is applied 300 ms later, while the sound and wheel changes below
            // happen at once.
            handler.postDelayed(() -> {
                showPlaybackUi();
            }, 300);
            if (recorder.getDuration() > 0) {

                // State 1002 stops the wheels with a stop sound; other states rewind the seek bar,
                // and only a change that was not auto-started plays the sound and runs the stepped
                // wheel sequence.
                if (recorder.getState() == 1002) {
                    stopWheels();
                    if (activity != null && SettingFragment.isSoundEffectEnabled(activity)) {
                        if (soundPool != null) {
                            soundPool.play(stopSoundId, 1, 1,
                                    0, 0, 1);
                        }
                    }
                } else {
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    if (!autoStarted) {
                        if (activity != null && SettingFragment.isSoundEffectEnabled(activity)) {
                            if (soundPool != null) {
                                soundPool.play(stopSoundId, 1, 1,
                                        0, 0, 1);
                            }
                        }
                        resetWheels();
                    } else {
                        stopWheels();
                    }
                }
            } else {
                stopWheels();
            }
            // A storage error without a specific message shows the generic text; a specific
            // message is shown on its own.
            if (hasStorageError && this.storageErrorMessage == null) {
                Toast.makeText(activity, R.string.storage_error, Toast.LENGTH_SHORT).show();
            }
            if (this.storageErrorMessage != null) {
                Toast.makeText(activity, this.storageErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Swaps the pause control for the resume control and halts the wheels; the tickers are already
     * quiet because pauseRecording sets updatesPaused first.
     */
    public void showPausedUi() {
        if (recordButton != null && recordButton.getVisibility() == View.VISIBLE) {
            recordButton.setVisibility(View.GONE);
        }

        if (resumeButton != null && resumeButton.getVisibility() == View.GONE) {
            resumeButton.setVisibility(View.VISIBLE);
        }
        stopWheels();
    }

    /**
     * Idle layout: start button, disabled stop and delete controls, level meter shown, playback
     * area hidden and name editable; the clock is then redrawn, and the meter shows all bars off
     * unless the recorder is in state 1.
     */
    public void resetUi() {
        if ((recordButton != null) && (recordButton.getVisibility() == View.VISIBLE)) {
            recordButton.setVisibility(View.GONE);
        }

        if ((resumeButton != null) && (resumeButton.getVisibility() == View.VISIBLE)) {
            resumeButton.setVisibility(View.GONE);
        }

        if (stopButton != null) {
            if (stopButton.getVisibility() == View.GONE) {
                stopButton.setVisibility(View.VISIBLE);
            }
            stopButton.setEnabled(false);
        }

        if (saveButton != null && saveButton.getVisibility() == View.VISIBLE) {
            saveButton.setVisibility(View.GONE);
        }

        if (playButton != null && playButton.getVisibility() == View.VISIBLE) {
            playButton.setVisibility(View.GONE);
        }

        if (resetButton != null && resetButton.getVisibility() == View.VISIBLE) {
            resetButton.setVisibility(View.GONE);
        }

        if (checkButton != null && checkButton.getVisibility() == View.GONE) {
            checkButton.setVisibility(View.VISIBLE);
        }

        if (cancelButton != null && cancelButton.getVisibility() == View.VISIBLE) {
            cancelButton.setVisibility(View.GONE);
        }

        if (deleteButton != null) {
            if (deleteButton.getVisibility() == View.GONE) {
                deleteButton.setVisibility(View.VISIBLE);
            }
            deleteButton.setEnabled(false);
        }

        if (levelContainer != null) {
            levelContainer.setVisibility(View.VISIBLE);
        }

        if (playbackContainer != null && playbackContainer.getVisibility() == View.VISIBLE) {
            playbackContainer.setVisibility(View.GONE);
        }

        if (levelContainer != null && levelContainer.getVisibility() == View.GONE) {
            levelContainer.setVisibility(View.VISIBLE);
        }

        if (nameEditText != null) {
            nameEditText.setEnabled(true);
        }

        // A zero fraction times any duration is zero, so this draws "00:00" once timeFormat is
        // set.
        updateTimeDisplay(0.0f);
        updateLevelBars();
        stopWheels();
    }

    /**
     * Recording layout: the pause button appears, start, stop and play controls hide, save and
     * delete become available, and the name field is disabled so no rename reaches onNameChanged
     * while recording.
     */
    public void showRecordingUi() {

        if (stopButton != null && stopButton.getVisibility() == View.VISIBLE) {
            stopButton.setVisibility(View.GONE);
        }

        if (resumeButton != null && resumeButton.getVisibility() == View.VISIBLE) {
            resumeButton.setVisibility(View.GONE);
        }

        if (recordButton != null && recordButton.getVisibility() == View.GONE) {
            recordButton.setVisibility(View.VISIBLE);
        }

        if (checkButton != null && checkButton.getVisibility() == View.VISIBLE) {
            checkButton.setVisibility(View.GONE);
        }

        if (resetButton != null && resetButton.getVisibility() == View.VISIBLE) {
            resetButton.setVisibility(View.GONE);
        }

        if (playButton != null && playButton.getVisibility() == View.VISIBLE) {
            playButton.setVisibility(View.GONE);
        }

        if (saveButton != null && saveButton.getVisibility() == View.GONE) {
            saveButton.setVisibility(View.VISIBLE);
        }

        if (cancelButton != null) {
            if (cancelButton.getVisibility() == View.VISIBLE) {
                cancelButton.setVisibility(View.GONE);
            }
            cancelButton.setEnabled(true);
        }

        if (deleteButton != null) {
            if (deleteButton.getVisibility() == View.GONE) {
                deleteButton.setVisibility(View.VISIBLE);
            }
            deleteButton.setEnabled(true);
        }

        if (playbackContainer != null) {
            playbackContainer.setVisibility(View.GONE);
        }

        if (levelContainer != null) {
            levelContainer.setVisibility(View.VISIBLE);
        }

        if (nameEditText != null) {
            nameEditText.setEnabled(false);
        }
        //初始化动画图标
        startWheelsIdle();
        // The peak marker restarts at zero so it does not carry over from an earlier take.
        waveLevel = 0;
    }

    /**
     * An "error_code" extra goes to recorder.handleError; otherwise "is_change_ui" selects a
     * command. Most branches use recorder without a null check, so the service must be bound when
     * these broadcasts arrive.
     */
    private class RecordingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("error_code")) {
                recorder.handleError(intent.getIntExtra("error_code", 0));
            } else if (intent.hasExtra("is_change_ui")) {
                int command = intent.getIntExtra("is_change_ui", 0);
                switch (command) {
                    case RecorderService.SERVICE_RESTART:
                        // A restart only goes ahead when checkPermissions returns true. With
                        // serviceState 0, a recorder in state 1001 is stopped first and a new take
                        // starts 100 ms later through checkNameAndStart(true), which handles a
                        // name clash without a dialog; any other serviceState resumes the paused
                        // take.
                        if (checkPermissions(getActivity(), MainActivity.PERMISSIONS, 1)) {
                            if (RecorderService.serviceState == 0) {
                                if (recorder.getState() == 1001) {
                                    fileRenamed = false;
                                    recorder.stop();
                                }
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        checkNameAndStart(true);
                                    }
                                }, 100);

                            } else {
                                resumeRecording();
                            }
                        }

                        break;
                    case RecorderService.SERVICE_PAUSE_RECORD:
                        // ClickUtils.isFastClick(500L) filters repeated requests here, the same
                        // call the on-screen buttons use.
                        if (!ClickUtils.isFastClick(500L)) {
                            pauseRecording();
                        }
                        break;
                    case RecorderService.SERVICE_STOP_QUIT:
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        break;
                    // Stops and saves as the stop button does, then resets the recorder and the
                    // idle layout again and shows the tab bar that startRecording hid.
                    case RecorderService.SERVICE_STOP_AND_SAVE:
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        stopRecording();
                        recorder.reset();
                        resetUi();
                        if (activity.getTabBar() != null)
                            activity.getTabBar().setVisibility(View.VISIBLE);
                        break;
                    // Command 4 refreshes the default name and zeroes the clock without touching
                    // the recorder.
                    case 4:
                        updateDefaultName();
                        updateTimeDisplay(0.0f);
                        break;
                    case RecorderService.SERVICE_DELETE_RECORD:
                        if (!ClickUtils.isFastClick(500L)) {
                            showDeleteDialog(true);
                        }
                        break;
                    // Discard from the service: marks isDeleteRecord, resets the recorder and
                    // local flags, re-enables the second tab and confirms with a toast, the same
                    // steps as confirmDelete(true).
                    case RecorderService.SERVICE_CANCEL:
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (preferences == null && getActivity() != null) {
                            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        }
                        if (preferences != null)
                            preferences.edit().putBoolean("isDeleteRecord", true).apply();
                        recorder.reset();
                        fileRenamed = false;
                        recordingPending = false;
                        activity.setFileChanged(true);
                        resetUi();
                        if (activity.getTabBar() != null)
                            activity.getTabBar().setVisibility(View.VISIBLE);
                        if (activity.getTabLayout() != null && TabViewUtils.getTabView(activity.getTabLayout(), 1) != null) {
                            TabViewUtils.getTabView(activity.getTabLayout(), 1).setEnabled(true);
                        }
                        Toast.makeText(activity, getString(R.string.recording_deleted), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * delete carries the dialog's deleteClick. True (delete button or broadcast) only marks
     * isDeleteRecord and calls recorder.reset(); false (cancel button) deletes the file at the
     * service path itself and calls recorder.discard(). Both then clear fileRenamed and
     * recordingPending, mark the activity's files changed, restore the idle layout and tab bar,
     * re-enable tab 1 and show the same toast.
     */
    private void confirmDelete(boolean delete, DialogInterface dialogInterface, int which) {
        if (delete) {
            if (preferences == null && getActivity() != null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            }
            if (preferences != null)
                preferences.edit().putBoolean("isDeleteRecord", true).apply();
            recorder.reset();
        } else {
            if (RecorderService.getFilePath() != null) {
                new File(RecorderService.getFilePath()).delete();
            }
            recorder.discard();
        }
        fileRenamed = false;
        recordingPending = false;
        activity.setFileChanged(true);
        resetUi();
        if (activity.getTabBar() != null)
            activity.getTabBar().setVisibility(View.VISIBLE);
        if (activity.getTabLayout() != null && TabViewUtils.getTabView(activity.getTabLayout(), 1) != null) {
            TabViewUtils.getTabView(activity.getTabLayout(), 1).setEnabled(true);
        }
        Toast.makeText(activity, getString(R.string.recording_deleted), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same MIME-to-extension mapping as updateDefaultName and checkNameAndStart: ".3gpp" and
     * ".mp3" for their types, ".amr" for "audio/amr" and for any other type. The local variable
     * shadows the fileExtension field, so the field is left unchanged.
     */
    private void updateExtensionHint() {
        String fileExtension;
        if ("audio/amr".equals(this.mimeType)) {
            fileExtension = ".amr";
        } else if ("audio/3gpp".equals(this.mimeType)) {
            fileExtension = ".3gpp";
        } else {
            fileExtension = ".amr";
            if ("audio/mp3".equals(this.mimeType)) {
                fileExtension = ".mp3";
            }
        }

        if (nameEditText != null) {
            nameEditText.setExtension(fileExtension);
        }
    }

    /**
     * fraction is a share of the recorder duration in seconds; for example, 0.5 of 125 s gives
     * 62 s, shown as "01:02". The digit images are rebuilt from scratch on every call.
     */
    private void updateTimeDisplay(float fraction) {
        if (recorder != null && timeFormat != null) {
            long time = (long) (fraction * recorder.getDuration());
            String timeStr = String.format(this.timeFormat, time / 60, time % 60);
            timeContainer.removeAllViews();
            for (int i = 0; i < timeStr.length(); i++) {
                timeContainer.addView(createDigitView(timeStr.charAt(i)));
            }
        }
    }

    /**
     * A second request while the dialog is showing is dropped. On the delete path (deleteClick
     * true) the take is paused first when RecorderService.serviceState is 1 and the recorder is
     * told the dialog is up; OK runs confirmDelete, and Cancel reports onDeleteDialogCanceled only
     * on the delete path.
     */
    private void showDeleteDialog(boolean deleteClick) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (deleteClick) {
            if (RecorderService.serviceState == 1) {
                pauseRecording();
            }
            recorder.onDeleteDialogShown();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.delete_dialog_title);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            confirmDelete(deleteClick, dialog, which);
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            if (deleteClick) {
                recorder.onDeleteDialogCanceled();
            }
        });

        // show() returns the dialog, which is stored so later requests, broadcasts and onDestroy
        // can find and dismiss it.
        dialog = builder.show();
    }

    /**
     * Same periods as startWheelsSlow with the flag false; the seek listener uses it when the
     * thumb moves backward. Only wheelImage1 is checked because findViews sets all four together.
     */
    private void stopWheelsSlow() {
        if (wheelImage1 != null) {
            wheelImage1.rotate(300L, false);
            wheelImage2.rotate(300L, false);
            wheelImage3.rotate(200L, false);
            wheelImage4.rotate(200L, false);
        }
    }

    /**
     * Used for forward drags on the seek bar: wheels 1 and 2 rotate with 300, wheels 3 and 4 with
     * 200.
     */
    private void startWheelsSlow() {
        if (wheelImage1 != null) {
            wheelImage1.rotate(300L, true);
            wheelImage2.rotate(300L, true);
            wheelImage3.rotate(200L, true);
            wheelImage4.rotate(200L, true);
        }
    }

    /**
     * Long periods, 11000 for wheels 1 and 2 and 900 for wheels 3 and 4; used by the recording
     * layout, by state 1001 and by onResume when the service or recorder is busy.
     */
    private void startWheelsIdle() {
        if (wheelImage1 != null) {
            wheelImage1.rotate(11000L, true);
            wheelImage2.rotate(11000L, true);
            wheelImage3.rotate(900L, true);
            wheelImage4.rotate(900L, true);
        }
    }

    /**
     * Stepped rotation, 4 steps on wheels 1 and 2 and 2 steps on wheels 3 and 4; only resetWheels
     * calls it.
     */
    private void startWheelsFast() {
        if (wheelImage1 != null) {
            wheelImage1.rotateSteps(100L, false, 4);
            wheelImage2.rotateSteps(100L, false, 4);
            wheelImage3.rotateSteps(200L, false, 2);
            wheelImage4.rotateSteps(200L, false, 2);
        }
    }

    /**
     * newTake is true only for a new take. The UI switches to the recording layout before the
     * storage check, so a missing external storage shows the error through refreshUiState()
     * instead of starting the recorder.
     */
    private void startRecording(boolean newTake) {
        if (newTake) {
            // FileUtils.onStartRecord runs only for a new take, so resuming a paused take does not
            // repeat it.
            FileUtils.onStartRecord(fileExtension);
        }
        updatesPaused = false;
        if (activity.getTabBar() != null)
            activity.getTabBar().setVisibility(View.GONE);

        activity.onRecordStart();
        if (preferences == null && getActivity() != null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        // preferences is used without a null check after the attempt to create it, so an attached
        // activity is required here.
        preferences.edit().putBoolean("isDeleteRecord", false).apply();
        showRecordingUi();

        // Only MEDIA_MOUNTED counts as usable storage; any other state sets the error and lets
        // refreshUiState report it.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            this.hasStorageError = true;
            this.storageErrorMessage = getResources().getString(R.string.no_storage);
            refreshUiState(false);
        } else {
            // Asks a music player to pause before the recorder starts.
            pauseMusicPlayer();
            boolean highQuality = SettingFragment.isHighQualityEnabled(activity);
            // The first argument differs by format: 4 or 3 for AMR depending on the high-quality
            // setting, 1 for 3GPP and 2 for MP3; the trimmed name and fileExtension go with it.
            if ("audio/amr".equals(this.mimeType)) {
                recorder.startRecording(highQuality ? 4 : 3, nameEditText.getText().toString().trim(), fileExtension, highQuality);
            } else if ("audio/3gpp".equals(this.mimeType)) {
                // High quality is turned off for 3GPP when Build.MODEL matches one specific model
                // string.
                if (Build.MODEL.equals("HTC HD2")) {
                    highQuality = false;
                }
                recorder.startRecording(1, nameEditText.getText().toString().trim(), fileExtension, highQuality);
            } else if ("audio/mp3".equals(this.mimeType)) {
                recorder.startRecording(2,
                        nameEditText.getText().toString().trim(),
                        fileExtension, highQuality);
            }
        }
    }

    private void stopWheels() {
        if (wheelImage1 != null) {
            wheelImage1.stopAnimation();
            wheelImage2.stopAnimation();
            wheelImage3.stopAnimation();
            wheelImage4.stopAnimation();
        }
    }

    /**
     * Sends a broadcast carrying "command" = "pause" to a music service action; the effect depends
     * on whatever app receives it.
     */
    private void pauseMusicPlayer() {
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        activity.sendBroadcast(intent);
    }

    /**
     * Stops any running rotation, then runs the stepped one.
     */
    private void resetWheels() {
        stopWheels();
        startWheelsFast();
    }

    /**
     * Active only in state 1001: pushes the playback fraction to the seek bar (0.25 becomes 2500
     * of 10000), shows the elapsed seconds and reposts itself after 10 ms. Setting the seek bar
     * also fires onProgressChanged, which writes positionText from the duration first, so the
     * elapsed-seconds text set here is the one left showing.
     */
    private void updateProgress() {
        if (recorder != null && this.timeFormat != null && recorder.getState() == 1001) {
            if (this.seekBar != null) {
                this.seekBar.setProgress((int) (recorder.getPlaybackProgress() * 10000.0f));
            }

            long time = recorder.getElapsedSeconds();
            String timeStr = String.format(this.timeFormat, time / 60, time % 60);
            if (timeStr != null && this.positionText != null) {
                this.positionText.setText(timeStr);
            }
            if (handler != null)
                this.handler.postDelayed(this.progressTicker, 10);
        }
    }

    /**
     * Draws elapsed seconds as digit images and hands the same string to FileUtils.setRecordTime;
     * 754 s is written "12:34". The 10 ms loop continues in states 1 and 1001 and stops after one
     * draw in any other state.
     */
    private void updateTimeWhileRecording() {
        if (recorder == null) return;
        int state = recorder.getState();
        boolean allLoop = state == 1 || state == 1001;
        long time = recorder.getElapsedSeconds();
        if (this.timeFormat == null) return;
        String timeStr = String.format(this.timeFormat, time / 60, time % 60);
        FileUtils.setRecordTime(timeStr);
        if (this.timeContainer != null) {
            this.timeContainer.removeAllViews();
            if (timeStr.length() != 0) {
                for (int i = 0; i < timeStr.length(); i++) {
                    timeContainer.addView(createDigitView(timeStr.charAt(i)));
                }
            }
        }
        if (allLoop) {
            if (handler != null)
                handler.postDelayed(timeTicker, 10);
        }
    }

    /**
     * Rebuilds all 11 bar images on each run; lit bars are 0..level plus the single peak bar at
     * waveLevel.
     */
    private void updateLevelBars() {
        boolean[] res = new boolean[11];
        if (this.levelContainer != null && recorder != null) {
            // Live levels are computed only while the meter is visible and the recorder is in
            // state 1; an amplitude of 16384 gives 16384*11/32768 = 5, lighting bars 0..5, and
            // Math.min caps 32768 and above at bar 10.
            if (levelContainer.getVisibility() == View.VISIBLE && recorder.getState() == 1) {
                // 把振幅映射到 0..10 共 11 格
                int level = Math.min(recorder.getMaxAmplitude() * 11 / 32768, 10);
                // Peak hold: a louder level lifts waveLevel at once, a quieter one lowers it by
                // one before drawing; if the peak was 8 and the level drops to 3, this run lights
                // bars 0..3 and 7, the next one 0..3 and 6.
                if (level >= waveLevel) {
                    waveLevel = level;
                } else if (waveLevel > 0) {
                    waveLevel--;
                }

                for (int i = 0; i < 11; i++) {
                    if (i <= level) {
                        res[i] = true;
                    } else if (i == waveLevel) {
                        res[i] = true;
                    } else {
                        res[i] = false;
                    }
                }

                // Reposts only in this branch, so the meter loop ends as soon as the state leaves
                // 1 or the container is hidden.
                handler.postDelayed(levelTicker, 100);
            } else if (levelContainer.getVisibility() == View.VISIBLE) {
                waveLevel = 0;
                for (int i = 0; i < 11; i++) {
                    res[i] = false;
                }
            }
            // With the container hidden nothing is drawn.
            if (levelContainer.getVisibility() == View.VISIBLE) {
                levelContainer.removeAllViews();
                for (int i = 0; i < res.length; i++) {
                    boolean status = res[i];
                    ImageView imageView = new ImageView(activity);
                    imageView.setBackgroundResource(R.drawable.level_bar);
                    if (status) {
                        imageView.setImageResource(R.drawable.level_bar_lit);
                    }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    imageView.setLayoutParams(params);
                    levelContainer.addView(imageView);
                }
            }
        }

    }

    /**
     * fromBroadcast is true for starts coming from the broadcast, where a name clash is resolved
     * silently. From the start button, a clash only renames the field and shows a dialog; the
     * user has to press start again.
     */
    public void checkNameAndStart(boolean fromBroadcast) {
        // An unknown MIME type keeps the previous fileExtension.
        if ("audio/amr".equals(this.mimeType)) {
            fileExtension = ".amr";
        } else if ("audio/3gpp".equals(this.mimeType)) {
            fileExtension = ".3gpp";
        } else if ("audio/mp3".equals(this.mimeType)) {
            fileExtension = ".mp3";
        }

        String editText = nameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(editText))
            nameEditText.setText(nameEditText.generateName(getString(R.string.default_name), fileExtension));
        boolean fileExist = FileUtils.isFileExists(editText, this.fileExtension);
        if (fileExist) {
            if (fromBroadcast) {
                if (nameEditText != null) {
                    nameEditText.setText(nameEditText.generateName(getString(R.string.default_name), this.fileExtension));
                }
            } else {
                if (nameEditText != null) {
                    nameEditText.setText(nameEditText.generateName(getString(R.string.default_name), this.fileExtension));
                    // The dialog only informs, and its OK button has no action, so starting takes
                    // another press with the generated name now in the field.
                    AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setMessage(getString(R.string.name_exists))
                            .setPositiveButton(R.string.ok, null).create();
                    dialog.show();
                    return;
                }
            }
        }
        if (nameEditText != null) {
            nameEditText.clearFocus();
        }
        // true marks a new take, so FileUtils.onStartRecord runs.
        startRecording(true);
    }

    /**
     * Views, receiver and service binding are set up here, once the host activity exists, rather
     * than in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        initialize();
    }

    @Override
    public void onClick(View view) {
        // Clicks before initialize has set activity are ignored; every action except reset and
        // play goes through ClickUtils.isFastClick(500L).
        if (activity == null) return;
        switch (view.getId()) {
            case R.id.recorder_resume_btn:
                if (!ClickUtils.isFastClick(500L)) {
                    resumeRecording();
                }
                break;
            case R.id.recorder_record_btn:
                if (!ClickUtils.isFastClick(500L)) {
                    pauseRecording();
                }
                break;
            case R.id.recorder_stop_btn:
                if (!ClickUtils.isFastClick(500L)) {
                    stopRecording();
                }
                break;
            case R.id.deleteButton:
                if (!ClickUtils.isFastClick(500L)) {
                    showDeleteDialog(true);
                }
                break;
            case R.id.checkButton:
                // The start button needs checkPermissions to pass; when a request is shown
                // instead, onRequestPermissionsResult starts the take if everything is granted.
                if (!ClickUtils.isFastClick(500L) && checkPermissions(getActivity(), MainActivity.PERMISSIONS, 1)) {
                    checkNameAndStart(false);
                }
                break;
            case R.id.cancelButton:
                if (!ClickUtils.isFastClick(500L)) {
                    showDeleteDialog(false);
                }
                break;
            // Save resets the recorder, then applyPlaybackState chooses between the idle layout
            // when there is no duration and the playback layout for the finished file.
            case R.id.saveButton:
                if (!ClickUtils.isFastClick(500L)) {
                    recorder.reset();
                    recordingPending = false;
                    applyPlaybackState(false);
                    fileRenamed = false;
                    if (activity.getTabBar() != null)
                        activity.getTabBar().setVisibility(View.VISIBLE);
                }
                break;
            // Pauses playback and shows the elapsed position; this button has no repeat filter.
            case R.id.resetButton:
                recorder.pausePlayback(true);
                long duration = recorder.getElapsedSeconds();
                positionText.setText(String.format(this.timeFormat, duration / 60, duration % 60));
                break;
            case R.id.playButton:
                // Playback continues from the recorder's current playback fraction.
                recorder.startPlayback(fileRenamed, recorder.getPlaybackProgress());
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; view lookup waits for onActivityCreated.
        rootView = inflater.inflate(R.layout.fragment_sound_recorder, container, false);
        return rootView;
    }

    /**
     * Teardown order: call service.release(), stop and unbind the service, restore the tab bar and
     * second tab, detach as listener, dismiss the dialog, unregister receivers, release sounds,
     * then silence and clear the handler.
     */
    @Override
    public void onDestroy() {
        if (service != null) {
            service.release();
        }

        activity.stopService(new Intent(getActivity(), RecorderService.class));

        // serviceConnection is set to null after unbinding, so this block runs only once.
        if (serviceConnection != null) {
            activity.unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (activity.getTabBar() != null) {
            activity.getTabBar().setVisibility(View.VISIBLE);
        }
        if (activity.getTabLayout() != null) {
            View tabSndRec = TabViewUtils.getTabView(activity.getTabLayout(), 1);
            if (tabSndRec != null) {
                tabSndRec.setEnabled(true);
            }
        }
        if (recorder != null)
            recorder.setListener(null);
        if (dialog != null) {
            dialog.dismiss();
        }
        if (recordingReceiver != null) {
            activity.unregisterReceiver(recordingReceiver);
        }

        if (changeReceiver != null) {
            activity.unregisterReceiver(changeReceiver);
            changeReceiver = null;
        }

        if (soundPool != null) {
            soundPool.release();
        }
        updatesPaused = true;

        if (handler != null) {
            handler.removeCallbacks(timeTicker);
            handler.removeCallbacks(progressTicker);
            handler.removeCallbacks(levelTicker);
            // Also drops the delayed showPlaybackUi post; the 100 ms restart in RecordingReceiver
            // uses its own Handler and is not affected.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    /**
     * Wheels stop while the fragment is paused; onResume restarts the idle rotation only if the
     * service or recorder is busy.
     */
    @Override
    public void onPause() {
        stopWheels();
        super.onPause();
    }

    /**
     * For request code 1 the first denied permission ends the scan and shows a non-cancelable
     * dialog whose OK goes to handlePermissionDenied with that index; when all are granted, or the
     * result array is empty, the take starts through checkNameAndStart(false).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                boolean allGranted = true;
                int i = 0;
                while (true) {
                    if (i >= grantResults.length)
                        break;
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        String message = String.format(getString(R.string.permission_message), getString(R.string.app_name));
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                        builder.setTitle(getString(R.string.permission_title));
                        builder.setIcon(R.drawable.ic_permission);
                        builder.setMessage(message);
                        // index copies i into an effectively final variable so the lambda can
                        // capture it.
                        int index = i;
                        builder.setPositiveButton(getString(R.string.ok),
                                (dialogInterface, which) -> {
                                    handlePermissionDenied(permissions, index, dialogInterface, which);
                                });
                        builder.setNegativeButton(getString(R.string.cancel),
                                (dialogInterface, which) -> {
                                    dialogInterface.dismiss();
                                });
                        builder.setCancelable(false);
                        builder.create().show();
                        allGranted = false;
                        break;
                    } else {
                        i++;
                    }
                }
                if (allGranted) {
                    checkNameAndStart(false);
                }
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mimeType is read again on every resume, so a format change in settings applies to the
        // next take.
        mimeType = SettingFragment.getRecordType(activity);
        boolean isBusy = RecorderService.serviceState == 1 || (recorder != null && recorder.getState() == 1001);

        if (isBusy) {
            startWheelsIdle();
        }
    }

    /**
     * Maps the recorder state to the layout. State 1001 shows the reset button and playback area,
     * allows the tickers, plays the start sound and runs the idle wheels; states 1002 and 1003
     * pause the tickers and show either the start button when there is no duration or the playback
     * layout with the file's total length; other states change no views. Unless it returns early
     * for a missing file path, it ends with the three update calls, which restart whichever loops
     * the new state allows.
     */
    public void refreshUiState(boolean autoStarted) {
        if (recorder == null) {
            return;
        }
        switch (recorder.getState()) {
            case 1001:
                // Allows the tickers again so the progress loop started at the end of this method
                // keeps running.
                updatesPaused = false;
                if (stopButton != null) {
                    stopButton.setEnabled(false);
                    stopButton.setVisibility(View.VISIBLE);
                }

                if (checkButton != null) {
                    checkButton.setVisibility(View.GONE);
                }

                if (saveButton != null) {
                    saveButton.setVisibility(View.GONE);
                }

                if (playButton != null) {
                    playButton.setVisibility(View.GONE);
                }

                if (resetButton != null) {
                    resetButton.setVisibility(View.VISIBLE);
                    resetButton.requestFocus();
                }

                if (cancelButton != null) {
                    cancelButton.setEnabled(false);
                }

                if (levelContainer != null) {
                    levelContainer.setVisibility(View.GONE);
                }

                if (playbackContainer != null) {
                    playbackContainer.setVisibility(View.VISIBLE);
                }

                if (nameEditText != null) {
                    nameEditText.clearFocus();
                    nameEditText.setEnabled(false);
                }

                if (SettingFragment.isSoundEffectEnabled(activity)) {
                    if (soundPool != null) {
                        soundPool.play(startSoundId, 1, 1,
                                0, 0, 1);
                    }
                }

                startWheelsIdle();
                break;
            case 1002:
            case 1003:
                // Pausing here ends the 10 ms and 100 ms loops; the update calls at the end of the
                // method still draw one frame.
                updatesPaused = true;
                // With zero duration the start button comes back instead of the playback controls.
                if (recorder.getDuration() == 0) {
                    if (stopButton != null) {
                        stopButton.setEnabled(true);
                        stopButton.setVisibility(View.VISIBLE);
                    }

                    if (saveButton != null) {
                        saveButton.setVisibility(View.GONE);
                    }

                    if (playButton != null) {
                        playButton.setVisibility(View.GONE);
                    }

                    if (resetButton != null) {
                        resetButton.setVisibility(View.GONE);
                    }

                    if (checkButton != null) {
                        checkButton.setVisibility(View.VISIBLE);
                        checkButton.requestFocus();
                    }

                    if (deleteButton != null) {
                        deleteButton.setVisibility(View.GONE);
                        deleteButton.setEnabled(false);
                    }

                    if (cancelButton != null) {
                        cancelButton.setVisibility(View.VISIBLE);
                        cancelButton.setEnabled(true);
                    }

                    if (levelContainer != null) {
                        levelContainer.setVisibility(View.VISIBLE);
                    }

                    if (playbackContainer != null) {
                        playbackContainer.setVisibility(View.GONE);
                    }
                } else {
                    if (resumeButton != null) {
                        this.resumeButton.setVisibility(View.GONE);
                    }

                    if (recordButton != null) {
                        this.recordButton.setVisibility(View.GONE);
                    }

                    if (stopButton != null) {
                        stopButton.setEnabled(true);
                        stopButton.setVisibility(View.VISIBLE);
                    }
                    if (checkButton != null) {
                        checkButton.setVisibility(View.GONE);
                    }

                    if (saveButton != null) {
                        saveButton.setVisibility(View.GONE);
                    }

                    if (resetButton != null) {
                        resetButton.setVisibility(View.GONE);
                        resetButton.requestFocus();
                    }

                    if (playButton != null) {
                        playButton.setVisibility(View.VISIBLE);
                    }

                    if (deleteButton != null) {
                        deleteButton.setVisibility(View.GONE);
                        deleteButton.setEnabled(false);
                    }

                    if (cancelButton != null) {
                        cancelButton.setVisibility(View.VISIBLE);
                        cancelButton.setEnabled(true);
                    }

                    if (levelContainer != null) {
                        levelContainer.setVisibility(View.GONE);
                    }

                    if (playbackContainer != null) {
                        playbackContainer.setVisibility(View.VISIBLE);
                    }

                    if (positionText != null) {
                        positionText.setText(String.format(timeFormat, 0, 0));
                    }

                    // Same path choice and MediaPlayer length lookup as showPlaybackUi; returning
                    // here also skips the update calls at the end of this method.
                    String path;
                    if (RecorderService.getFilePath() == null) {
                        return;
                    } else {
                        if (!fileRenamed) {
                            path = RecorderService.getFilePath();
                        } else {
                            if (recorder == null || recorder.getSampleFile() == null)
                                return;
                            path = recorder.getSampleFile().getAbsolutePath();
                        }
                    }

                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int duration = mediaPlayer.getDuration() / 1000;
                    mediaPlayer.release();
                    String timeStr = String.format(timeFormat, duration / 60, duration % 60);
                    if (durationText != null) {
                        durationText.setText(timeStr);
                    }
                }

                // State 1002 stops the wheels with a stop sound; other states rewind the seek bar,
                // and only a change that was not auto-started plays the sound and runs the stepped
                // wheel sequence.
                if (recorder.getDuration() > 0) {
                    if (recorder.getState() == 1002) {
                        stopWheels();
                        if (activity != null && SettingFragment.isSoundEffectEnabled(activity)) {
                            if (soundPool != null) {
                                soundPool.play(stopSoundId, 1, 1,
                                        0, 0, 1);
                            }
                        }
                    } else {
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        if (!autoStarted) {
                            if (activity != null && SettingFragment.isSoundEffectEnabled(activity)) {
                                if (soundPool != null) {
                                    soundPool.play(stopSoundId, 1, 1,
                                            0, 0, 1);
                                }
                            }
                            resetWheels();
                        } else {
                            stopWheels();
                        }
                    }
                } else {
                    stopWheels();
                }
                if (hasStorageError && this.storageErrorMessage == null) {
                    Toast.makeText(activity, R.string.storage_error, Toast.LENGTH_SHORT).show();
                }
                if (this.storageErrorMessage != null) {
                    Toast.makeText(activity, this.storageErrorMessage, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        // Each update method redraws once and reposts itself only if the current state allows it.
        updateTimeWhileRecording();
        updateProgress();
        updateLevelBars();
    }

    /**
     * With no recorder the back press is not consumed. In state 1001 playback is paused before
     * activity.handleBack; the other listed states go straight to handleBack; unlisted states
     * consume the press without further action, and a NullPointerException along the way returns
     * false.
     */
    @Override
    public boolean onBackPressed() {
        if (recorder == null) {
            return false;
        }
        try {
            switch (recorder.getState()) {
                case 1001:
                    recorder.pausePlayback(true);
                    activity.handleBack();
                    return true;
                case 0:
                case 1:
                case 4:
                case 1002:
                case 1003:
                    activity.handleBack();
                    return true;
                default:
                    return true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shown only while the fragment is attached; code 1 gives the storage-access message, 2 and 3
     * the recorder error, and any other code shows nothing.
     */
    @Override
    public void showErrorDialog(int errorCode) {
        if (isAdded()) {
            String message = null;
            Resources res = getResources();
            if (errorCode != 1) {
                if (errorCode == 2 || errorCode == 3) {
                    message = res.getString(R.string.error_recorder);
                }
            } else {
                message = res.getString(R.string.error_storage_access);
            }
            if (message != null) {
                new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.app_name)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .setCancelable(false)
                        .show();
            }
        }
    }
}
