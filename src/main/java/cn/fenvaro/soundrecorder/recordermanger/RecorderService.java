/*
 * Runs audio recording as an Android service that other components can both bind to and start with
 * commands. Each command arrives as an intent, and its int ACTION_TYPE extra picks a case in
 * onStartCommand. Results go back to the UI as broadcasts on a single action and are mirrored on
 * the home-screen widget and the notification. Each take is written by a MediaRecorder to its own
 * uniquely named cache file, and the file's path is kept in recordedFiles. When
 * stopRecordingOnError ends a take, it posts a runnable that saves those files into filePath and
 * then deletes them: one file is copied, several are joined as MP4 sound tracks or as concatenated
 * AMR frames. The recorder, file path, start time and service state are static, so static helpers
 * such as getMaxAmplitude and getFilePath can read them without a bound instance.
 */
package cn.fenvaro.soundrecorder.recordermanger;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import base.audio.common.utils.RecorderUtils;

import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.app.MyApplication;
import cn.fenvaro.soundrecorder.fragment.SoundRecorderFragment;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RecorderService extends Service implements MediaRecorder.OnErrorListener{
    // 存放暂停录音时已录的临时文件
    private List<String> recordedFiles =new ArrayList<>();
    // recorder对象
    private static MediaRecorder recorder;
    private static NotificationManager mNotificationManager;
    // 状态管理器
    public static RecordFolder stateManager;
    // 录音保存路径
    private static String filePath;
    // 录音开始时间
    private static long startTime;
    // 录音的服务状态
    public static int serviceState;
    /**
     * Shared widget singleton. Each state change below passes the new state number to it so the
     * home-screen widget redraws.
     */
    private SoundRecordWidget widget;
    // phoneStateListener
    private TelephonyManager telephonyManager;
    // 偏好设置
    public SharedPreferences sharePreferences;
    private  boolean isResume =false;
    // Binder
    private LocalBinder mBinder = new LocalBinder();
    // runs the merge of the temporary record files
    private Handler handler = new Handler();
    // 正在暂停
    private boolean mPauseRequested =false;
    /**
     * Set when a save command arrives through onStartCommand. saveRecordings checks it after a
     * successful save, broadcasts state 4 once and clears it.
     */
    private boolean mSaveRequested =false;


    /**
     * Extra key whose int value selects the case in onStartCommand. A missing key or an unknown
     * value does nothing.
     */
    static final String ACTION_TYPE = "action_type";
    /**
     * Codes 100 to 105 are received as commands and are also broadcast back as the "is_change_ui"
     * extra.
     */
    public static final int SERVICE_RESTART = 100; // 开始录音
    public static final int SERVICE_PAUSE_RECORD = 101; // 暂停录音
    public static final int SERVICE_STOP_AND_SAVE = 102; // 停止并保存
    public static final int SERVICE_DELETE_RECORD = 103; // 删除录音
    public static final int SERVICE_STOP_QUIT = 104; //退出录音界面
    public static final int SERVICE_CANCEL = 105;// 清除状态栏
    /**
     * Codes from 200 up are built by the static send helpers and are handled inside the service
     * without a UI broadcast.
     */
    static final int SERVICE_START_RECORD = 200; // 开始录音

    static final int SERVICE_STOP_RECORD = 201; // 停止录音
    static final int SERVICE_CANCEL_RECORD = 202; // 取消录音
    static final int SERVICE_PAUSED_RECORD = 203; // 暂停录音

    /**
     * Any non-idle call state, ringing or off-hook, ends the current take and triggers saving. An
     * open take is also ended on the screen, as a save from the widget ends it.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                if (serviceState != 0) broadcastState(SERVICE_STOP_AND_SAVE);
                stopRecordingOnError();
            }
        }
    };
    /**
     * Posted by stopRecordingOnError after the recorder has been released, so saveRecordings reads
     * finished files. It runs on the handler created with the service.
     */
    private Runnable mergeRunnable = new Runnable() {
        @Override
        public void run() {
            saveRecordings();
            // If nothing was recorded, saveRecordings has already returned and there are no files
            // to remove.
            if(recordedFiles.size() <=0){
                return;
            }else {
                // deleteFiles removes the cache files and empties the list, so the next take
                // starts a fresh list and is not joined to earlier ones.
                deleteFiles(recordedFiles);
                if (recordedFiles != null) {
                    recordedFiles.clear();
                }
            }
        }
    };

    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate() {
        super.onCreate();
        // stateManager is static and may already exist from getStateManager or from an earlier
        // service instance; in that case it is kept.
        if (stateManager == null) {
            stateManager = new RecordFolder(this);
        }
        widget = SoundRecordWidget.getInstance();
        sharePreferences = PreferenceManager.getDefaultSharedPreferences(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The call-state listener stays registered for the whole life of the service, and
        // onDestroy unregisters it.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed first so that a call arriving during teardown cannot start
        // another stop.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // A take still running is stopped and its recorder released.
        stopAndRelease();
        cancelNotification();
        // Pending merge and reset runnables are removed, so a merge still queued at this point
        // does not run. The handler is then set to null, which is why stopRecordingOnError creates
        // a new one when needed.
        if (handler != null) {
            handler.removeCallbacks(mergeRunnable);
            handler.removeCallbacks(resetRunnable);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Sends the same error code that startRecording uses for setup failures, then takes the
        // shared stop path, which also queues the save.
        broadcastError(2);
        if (serviceState != 0) broadcastState(SERVICE_STOP_AND_SAVE);
        stopRecordingOnError();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public RecorderService getService() {
            return RecorderService.this;
        }
    }

    @Override
    public void onLowMemory() {
        if (serviceState != 0) broadcastState(SERVICE_STOP_AND_SAVE);
        stopRecordingOnError();
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A restarted service can receive a null intent; in that case nothing is done.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey(ACTION_TYPE)) {
                switch (bundle.getInt(ACTION_TYPE, 0)) {
                    // 从主界面通知栏调到录音界面
                    case SERVICE_RESTART:
                        // The service is moved to the foreground only when it is idle, before the
                        // UI is told to restart.
                        if (serviceState == 0) {
                            startForegroundNotification();
                        }
                        broadcastState(SERVICE_RESTART);
                        break;
                    // 点击暂停录音按钮
                    case SERVICE_PAUSE_RECORD:
                        // The pause, save, delete and cancel commands only broadcast from here.
                        // Recorder changes come later, through the 200-range cases.
                        broadcastState(SERVICE_PAUSE_RECORD);
                        break;
                    // 点击停止并保存录音按钮
                    case SERVICE_STOP_AND_SAVE:
                        mSaveRequested = true;
                        broadcastState(SERVICE_STOP_AND_SAVE);
                        break;
                    // 点击删除录音按钮
                    case SERVICE_DELETE_RECORD:
                        broadcastState(SERVICE_DELETE_RECORD);
                        // Marks a delete in progress. The next SERVICE_STOP_RECORD then skips the
                        // widget update to state 2, and either that case or SERVICE_PAUSED_RECORD
                        // clears the flag.
                        mPauseRequested = true;
                        break;
                    //点击了退出录音界面的按钮
                    case SERVICE_STOP_QUIT:
                        broadcastState(SERVICE_STOP_QUIT);
                        // Quitting keeps the take. State 2 makes the widget show the paused layout
                        // with its start button wired to SERVICE_RESTART.
                        serviceState = 2;
                        widget.updateState(this, 2);
                        break;

                    case SERVICE_CANCEL:
                        broadcastState(SERVICE_CANCEL);
                        break;

                    case SERVICE_START_RECORD:
                        // Example: format THREE_GPP with path "a.3gpp" makes the destination
                        // RecordFolder.recordDir + "/a.3gpp", while the take itself goes to a
                        // cache file.
                        startRecording(bundle.getInt("format"), bundle.getString("path"), bundle.getBoolean("high_quality"));
                        // a recorder that failed to set up or start was released and dropped
                        if (recorder == null) break;
                        // State 1 is recording, and the widget then shows its pause, save and
                        // delete buttons.
                        serviceState = 1;
                        widget.updateState(this, 1);
                        if (isResume) {
                            isResume =false;
                        }
                        stateManager.setState(1);
                        break;

                    case SERVICE_STOP_RECORD:
                        // Stops and releases the recorder without saving, so the cache paths stay
                        // in recordedFiles. Deleting the current file is then handed to the
                        // fragment's activity, but only when both the fragment and its activity
                        // exist.
                        stopAndRelease();
                        serviceState = 2;
                        if(!mPauseRequested) {
                            widget.updateState(this, 2);
                        }
                        else {
                            mPauseRequested = false;
                        }
                        stateManager.setState(4);
                        if(MainActivity.getFragment(0)!=null&&((SoundRecorderFragment) MainActivity.getFragment(0)).activity!=null) {
                            ((SoundRecorderFragment) MainActivity.getFragment(0)).activity.deleteCurrentFile(true);
                        }
                        break;

                    case SERVICE_CANCEL_RECORD:
                        // Takes the same stop path as an interruption, so the save runs. Whether
                        // the result is kept or deleted depends on the "isDeleteRecord" preference
                        // that saveRecordings reads.
                        stopRecordingOnError();
                        serviceState = 0;
                        widget.updateState(this, 0);
                        stateManager.setState(0);
                        if(MainActivity.getFragment(0)!=null&&((SoundRecorderFragment) MainActivity.getFragment(0)).activity!=null) {
                            ((SoundRecorderFragment) MainActivity.getFragment(0)).activity.deleteCurrentFile(true);
                        }
                        break;

                    case SERVICE_PAUSED_RECORD:
                        if (mPauseRequested)
                            mPauseRequested = false;
                        // State 3 makes the widget show the delete question in place of its
                        // controls.
                        serviceState = 3;
                        widget.updateState(this, 3);
                        break;
                }
            }
        }
        // Returns the base class's default start mode for every command.
        return super.onStartCommand(intent, flags, startId);
    }


    public RecordFolder getStateManager() {
        // Created lazily and shared through the static field with onCreate and with other callers.
        if (stateManager == null) {
            stateManager = new RecordFolder(this);
        }
        return stateManager;
    }

    /**
     * Called when the recorder screen goes away: an open take ends and is saved, as on an
     * interruption, playback stops, and the widget shows idle.
     */
    public void release() {
        stopRecordingOnError();
        getStateManager().stop();
        serviceState = 0;
        widget.updateState(this, 0);
    }


    /**
     * 暂停录音
     */
    public static void sendPause(Context context) {
        // The static send helpers only build intents, so callers need no binding. Each
        // startService call is delivered to onStartCommand.
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra(ACTION_TYPE, SERVICE_PAUSED_RECORD);
        context.startService(intent);
    }

    private void showRecordingNotification() {
        String title = getString(R.string.app_name);
        String text = getString(R.string.notification_recording);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        RecorderUtils.showNotification(true, this,notificationIntent, title, text, R.drawable.ic_notification_recording, 1, mNotificationManager, widget);
    }

    private void showSavedNotification() {
        String title = getString(R.string.app_name);
        String text = getString(R.string.notification_saved);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        RecorderUtils.showNotification(false, this,notificationIntent, title, text, R.drawable.ic_notification, 1, mNotificationManager, widget);
        widget.updateTime(this, RecorderUtils.getRecordTime());
    }

    private void showIdleNotification() {
        String title = getString(R.string.app_name);
        String text = getString(R.string.notification_idle);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        RecorderUtils.showNotification(false, this, notificationIntent, title, text, R.drawable.ic_notification, 1, mNotificationManager, widget);
        widget.updateTime(this, "00:00");
    }

    private void startForegroundNotification() {
        Notification.Builder builder;
        // On Android O and later, a notification needs a channel, which is created here with low
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel_1";
            builder = new Notification.Builder(this, channelId);
            builder.setChannelId(channelId);
            NotificationChannel channel = new NotificationChannel(channelId, "sound meter", NotificationManager.IMPORTANCE_LOW);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(channel);
            }
        } else {
            builder = new Notification.Builder(this);
        }
        // Only on O and later does the service enter the foreground, using id 1, the id that
        // cancelNotification clears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, builder.getNotification());
        }
    }

    public static void sendStop(Context context) {
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra(ACTION_TYPE, SERVICE_STOP_RECORD);
        context.startService(intent);
    }

    public static void sendStartRecording(Context context, int fileFormat, String pathName, boolean isHighQuality) {
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra(ACTION_TYPE, SERVICE_START_RECORD);
        intent.putExtra("format", fileFormat);
        intent.putExtra("path", pathName);
        intent.putExtra("high_quality", isHighQuality);
        context.startService(intent);
    }

    public void cancelNotification() {
        try {
            RecorderUtils.clearNotifications();
            if (mNotificationManager != null) {
                mNotificationManager.cancel(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startRecording(int fileFormat, String pathName, boolean isHighQuality) {
        // filePath is the final destination, while path below is the temporary cache file that
        // this take is written to.
        filePath = RecordFolder.recordDir + "/" + pathName;
        String path;
        String tempFileName = "ExampleRecorderTemporaryFile";
        // Yields "ExampleRecorderTemporaryFile_1", or the first of _2, _3 and so on that has no
        // file in the cache directory with the current extension.
        tempFileName = generateUniqueName(tempFileName);
       if(getFileExtension().equals("amr")){
            path = MyApplication.getAppContext().getExternalCacheDir() + "/" + tempFileName + ".amr";
        }else if(getFileExtension().equals("3gpp")){
            path = MyApplication.getAppContext().getExternalCacheDir() + "/" + tempFileName + ".3gpp";
        }else if(getFileExtension().equals("mp3")){
            path = MyApplication.getAppContext().getExternalCacheDir() + "/" + tempFileName + ".mp3";
        }else {
            path = pathName;
        }
        // The path is added before the recorder is set up, so it is in the list even if setup then
        // fails.
        recordedFiles.add(path);
        // 创建Recorder 对象
        try {
            // The static recorder is reused if one still exists; otherwise a new one is created.
            if(recorder == null) {
                recorder = new MediaRecorder();
            }
            // MediaRecorder requires this order: source, then output format, then encoder, output
            // file, prepare and start. A call out of order throws IllegalStateException. Every
            // failure releases the recorder and sets it to null, which is the condition
            // onStartCommand checks.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        catch(Exception e) {
            e.printStackTrace();
            broadcastError(2);
            recorder.reset();
            recorder.release();
            recorder = null;
            return;
        }

        // Example: 3GPP in high quality records AAC at 44100 Hz, and at 22050 Hz otherwise. Any
        // other format records AMR-WB at 16000 Hz in high quality, or AMR-NB at 8000 Hz otherwise.
        if(fileFormat == MediaRecorder.OutputFormat.THREE_GPP) {
            try {
                recorder.setAudioSamplingRate(isHighQuality?44100:22050);
                recorder.setOutputFormat(fileFormat);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            catch(IllegalStateException e) {
                e.printStackTrace();
                broadcastError(2);
                recorder.reset();
                recorder.release();
                recorder = null;
                return;
            }
        }
        else {
            try {
                recorder.setAudioSamplingRate(isHighQuality?16000:8000);
                recorder.setOutputFormat(fileFormat);
                recorder.setAudioEncoder(isHighQuality?MediaRecorder.AudioEncoder.AMR_WB:MediaRecorder.AudioEncoder.AMR_NB);
            }
            catch(IllegalStateException e) {
                e.printStackTrace();
                broadcastError(2);
                recorder.reset();
                recorder.release();
                recorder = null;
                return;
            }
        }
        try {
            recorder.setOutputFile(path);
            recorder.setOnErrorListener(this);
            recorder.prepare();
        }
        catch(IOException |IllegalStateException exception) {
            broadcastError(2);
            recorder.reset();
            recorder.release();
            recorder = null;
            return;
        }
        try {
            recorder.start();
        }
        catch(RuntimeException e) {
            // If start fails while the audio mode is in-call, error code 3 is sent; any other
            // start failure sends code 2.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);   // 获取相应系统的音频服务
            int mode = audioManager.getMode();  // 获取音频的当前工作模式
            if (mode == AudioManager.MODE_IN_CALL) {
                broadcastError(3);
            }
            else {
                broadcastError(2);
            }
            if(recorder != null) {
                try {
                    // Calling stop after a failed start can throw. That is ignored, because
                    // release follows in either case.
                    recorder.stop();
                }catch(RuntimeException ex) {
                }
                recorder.release();
                recorder = null;
            }
            return;
        }
        // Taken only after start succeeds, so getStartTime measures from the moment recording
        // actually began.
        startTime = System.currentTimeMillis();
        showRecordingNotification();
    }

    /**
     * Counts up from 1 until fileExists finds no match. Example: if _1 and _2 exist and _3 does
     * not, the result is "base_3".
     */
    private String generateUniqueName(String base) {
        int i = 1;
        String fileName = base + "_" + i;
        if (fileExists(fileName)) {
            i = 2;
            while (true) {
                fileName = base + "_" + i;
                if (fileExists(fileName)) {
                    i++;
                } else {
                    break;
                }
            }
        }
        return fileName;
    }

    private boolean fileExists(String name) {
        // Builds the cache path with the extension that getFileExtension derives from filePath.
        // Since getFileExtension only returns amr, 3gpp or mp3, one of the three branches always
        // applies.
        String path = MyApplication.getAppContext().getExternalCacheDir() + "/" + name.trim() + ".3gpp";
        if(getFileExtension().equals("amr")){
            path = MyApplication.getAppContext().getExternalCacheDir() + "/" + name.trim() + ".amr";
        }else if(getFileExtension().equals("3gpp")){
            path = MyApplication.getAppContext().getExternalCacheDir() + "/" + name.trim() + ".3gpp";
        }else if(getFileExtension().equals("mp3")){
            path = MyApplication.getAppContext().getExternalCacheDir() + "/" + name.trim() + ".mp3";
        }
        return new File(path).exists();
    }

    private void stopRecordingOnError() {
        // Calls within one second of a previous call do nothing, so a ringing call followed by low
        // memory, for example, queues only one save.
        if (!stopping) {
            stopping = true;
            if (recorder != null) {
                try {
                    // MediaRecorder.stop throws a RuntimeException when no valid audio was
                    // captured. The exception is logged and the release still happens.
                    recorder.stop();
                }
                catch (RuntimeException e) {
                    e.printStackTrace();
                }
                recorder.release();
                recorder = null;
            }
            cancelNotification();
            showIdleNotification();
            // After onDestroy has set the handler to null, a new one is created so that the merge
            // can still be posted.
            if (handler == null) {
                handler = new Handler();
            }
            handler.post(mergeRunnable);
            // resetRunnable clears stopping one second later, which allows the next stop.
            handler.postDelayed(resetRunnable, 1000);
        }
    }

    /**
     * True from the start of a stopRecordingOnError call until resetRunnable runs.
     */
    private boolean stopping = false;
    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            stopping = false;
        }
    };


    //当前录音的路径
    public static void setFilePath(String filePath) {
        // Changes the destination that both saveRecordings and getFileExtension read.
        RecorderService.filePath = filePath;
    }

    public static String getFilePath() {
        return filePath;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static int getMaxAmplitude() {
        // Returns 0 when no recorder exists. MediaRecorder reports the peak amplitude since its
        // previous call.
        return recorder == null ? 0 : recorder.getMaxAmplitude();
    }

    private void broadcastState(int state) {
        try {
            // State and error messages share this action, and receivers tell them apart by the
            // "is_change_ui" or "error_code" extra.
            Intent intent = new Intent("com.android.soundrecorder.broadcast_one");
            intent.putExtra("is_change_ui", state);
            sendBroadcast(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static void sendCancel(Context context){
        Intent intent = new Intent(context, RecorderService.class);
        intent.putExtra(ACTION_TYPE, SERVICE_CANCEL_RECORD);
        try {
            // startService can throw, for example when the app may not start services from the
            // background; the exception is only logged here.
            context.startService(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void broadcastError(int error) {
        Intent intent = new Intent("com.android.soundrecorder.broadcast_one");
        intent.putExtra("error_code", error);
        sendBroadcast(intent);
        // Every error also replaces the notification with the idle one.
        showIdleNotification();
    }

    private void saveRecordings() {

        if(recordedFiles == null){
            return;
        }
        int size = recordedFiles.size();
        if (size <= 0) {
            return;
        }
        // the recording was deleted: remove the output file instead of saving
        if (sharePreferences.getBoolean("isDeleteRecord", false)) {
            File file = new File(filePath);    //输出路径
            if (file.exists()) {
                file.delete();
            }
            sharePreferences.edit().putBoolean("isDeleteRecord", false).apply();
            return;
        }
        try {
            // createFile deletes any existing destination and creates it empty before anything is
            // copied into it.
            File file = createFile(filePath); // 音频存储的路径  存储文件

            //保存录音文件前校验
            if (size == 1) {
                File outputFile = new File(recordedFiles.get(0));
                if (!outputFile.exists()) { // 文件不存在
                    Toast.makeText(MyApplication.getAppContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (size == 1) {

                FileOutputStream fos = null;
                if (null != file) {
                    try {
                        fos = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                if (null != fos) {
                    File outputFile = new File(recordedFiles.get(0));

                    try {
                        FileInputStream fileInputStream = new FileInputStream(outputFile);
                        // The buffer is sized to the number of bytes available() reports for the
                        // cache file.
                        int available = fileInputStream.available();
                        byte[] buffer = new byte[available];
                        while (fileInputStream.read(buffer) > 0) {
                            fos.write(buffer, 0, available);
                        }
                        fileInputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(MyApplication.getAppContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(MyApplication.getAppContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (null != fos) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            Toast.makeText(MyApplication.getAppContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (size > 1) {

                // The mp3 and 3gpp extensions are joined as MP4 tracks with mp4parser, while amr
                // files are joined by concatenating their bytes.
                if (getFileExtension().equals("mp3") ||getFileExtension().equals("3gpp")) {
                    if (!mergeAudioFiles(file, recordedFiles)) {
                        Toast.makeText(MyApplication.getAppContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if(getFileExtension().equals("amr")) {
                    FileOutputStream fos = null;
                    if (null != file) {
                        try {
                            fos = new FileOutputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != fos) {
                        FileInputStream fileInputStream;
                        for (int i = 0; i < recordedFiles.size(); i++) {
                            File outputFile = new File(recordedFiles.get(i));

                            try {
                                fileInputStream = new FileInputStream(outputFile);

                                int available = fileInputStream.available();
                                byte[] buffer = new byte[available];
                                //开头的就把buffer里面的东西直接复制进去  后面的扔掉文件头：AMR-WB 9个字节，AMR 6个字节
                                if (i == 0) {
                                    while (fileInputStream.read(buffer) > 0) {
                                        fos.write(buffer, 0, available);
                                    }

                                } else {
                                    while (fileInputStream.read(buffer) > 0) {
                                        // Example: the wideband header has '-' at index 5, so 9
                                        // bytes are skipped; otherwise 6 bytes are skipped. A file
                                        // no longer than its header adds nothing.
                                        int header = available > 5 && buffer[5] == '-' ? 9 : 6;
                                        if (available > header) {
                                            fos.write(buffer, header, available - header);
                                        }
                                    }
                                }
                                fileInputStream.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();

                                Toast.makeText(MyApplication.getAppContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(MyApplication.getAppContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        if (null != fos) {
                            try {
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                Toast.makeText(MyApplication.getAppContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
                                return;
                            }

                        }
                    }
                }
            }
            // Reached after any branch that has not returned early, including when nothing matched
            // the extension.
            Toast.makeText(MyApplication.getAppContext(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
            // The completion state 4 is broadcast only for saves that arrived as a
            // SERVICE_STOP_AND_SAVE command.
            if (mSaveRequested) {
                broadcastState(4);
                mSaveRequested = false;
            }
        }
        catch (OutOfMemoryError error) {
            error.printStackTrace();
            Toast.makeText(MyApplication.getAppContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Unlike stopRecordingOnError, this neither saves nor clears recordedFiles, and it changes the
     * notification only when a recorder existed.
     */
    private void stopAndRelease() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            cancelNotification();
            showSavedNotification();
        }
    }

    /**
     * 创建文件
     */
    private File createFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        try {
            // A failure to create the file is only logged, and the File is returned anyway.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 删除文件
     */
    private void deleteFiles(List<String> files) {
        for (String file : files) {
            File f = new File(file);
            if (f.exists()) {
                f.delete();
            }
        }
        // The list passed in is emptied as well, including entries whose files did not exist.
        files.clear();
    }

    /**
     * 合并音频文件
     */
    private static boolean mergeAudioFiles(File file, List<String> files) {
        try {
            List<Movie> movies = new ArrayList<>();
            for (String name : files) {
                // Each cache file is parsed as an MP4 container, and any parse or write failure
                // makes the method return false.
                movies.add(MovieCreator.build(name));
            }
            List<Track> track = new LinkedList<>();
            for (Movie movie : movies) {
                for (Track t : movie.getTracks()) {
                    // Only audio tracks, with handler type "soun", are kept.
                    if (t.getHandler().equals("soun")) {
                        track.add(t);
                    }
                }
            }
            Movie result = new Movie();
            if (track.size() > 0) {
                // AppendTrack joins the tracks in list order. If there are none, an empty movie is
                // still written.
                result.addTrack(new AppendTrack(track.toArray(new Track[track.size()])));
            }

            Container out = new DefaultMp4Builder().build(result);
            FileOutputStream fos = new FileOutputStream(file);
            out.writeContainer(fos.getChannel());
            fos.close();
            movies.clear();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取录音文件扩展名
     */
    private String getFileExtension() {
        if(filePath==null){
            return "3gpp";
        }else {
            // Uses the last three characters of the path. Example: "a.amr" gives "amr", while
            // "a.3gpp" gives "gpp", which falls to the default "3gpp", as does any other ending.
            String format = filePath.substring(filePath.length() - 3, filePath.length());
            switch (format) {
                case "amr":
                    return "amr";
                case "mp3":
                    return "mp3";
                default:
                    return "3gpp";
            }
        }
    }

}
