package cn.fenvaro.soundrecorder.recordermanger;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * State of the current take and of its playback. RecorderService holds the one instance; the
 * recording itself runs in the service, which this class drives through its static senders.
 * States: 0 idle, 1 recording, 4 paused, 1001 playing, 1002 playback paused, 1003 playback ended.
 */
public class RecordFolder {
    // The folder that takes are saved in, as shown in the settings.
    public static String folderPath;
    public static String recordDir;

    public interface RecorderListener {
        void onStatusChanged(int state);

        void showErrorDialog(int errorCode);
    }

    private final Context context;
    private RecorderListener listener;
    private int state = 0;
    // Length of the take's finished parts, and the start of the running part.
    private long recordedMillis;
    private long partStart;
    private File sampleFile;
    private MediaPlayer player;

    public RecordFolder(Context context) {
        this.context = context;
        folderPath = String.valueOf(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC));
        recordDir = folderPath;
    }

    public void setListener(RecorderListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.onStatusChanged(state);
        }
    }

    private long takeMillis() {
        return state == 1 ? recordedMillis + SystemClock.elapsedRealtime() - partStart : recordedMillis;
    }

    /**
     * Length of the take in seconds.
     */
    public int getDuration() {
        return (int) (takeMillis() / 1000);
    }

    /**
     * The playback position while a player is held, else the recorded time, in seconds.
     */
    public long getElapsedSeconds() {
        return player != null ? player.getCurrentPosition() / 1000 : takeMillis() / 1000;
    }

    public float getPlaybackProgress() {
        if (player == null || player.getDuration() <= 0) {
            return 0;
        }
        return (float) player.getCurrentPosition() / player.getDuration();
    }

    public int getMaxAmplitude() {
        return RecorderService.getMaxAmplitude();
    }

    public File getSampleFile() {
        return sampleFile;
    }

    /**
     * Renames the saved take, keeping its extension; a name that another file has is refused.
     */
    public void renameSampleFile(String name) {
        String fileName = sampleFile.getName();
        File renamed = new File(sampleFile.getParentFile(), name + fileName.substring(fileName.indexOf('.')));
        if (!renamed.exists() && sampleFile.renameTo(renamed)) {
            sampleFile = renamed;
        }
    }

    /**
     * Starts a new take, or the next part of a paused one, in the service.
     */
    public void startRecording(int outputFormat, String name, String extension, boolean highQuality) {
        if (state != 4) {
            recordedMillis = 0;
        }
        sampleFile = new File(recordDir, name + extension);
        partStart = SystemClock.elapsedRealtime();
        RecorderService.sendStartRecording(context, outputFormat, sampleFile.getName(), highQuality);
    }

    /**
     * Ends the running part; the service keeps its file until the take is saved.
     */
    public void pauseRecording() {
        recordedMillis = takeMillis();
        RecorderService.sendStop(context);
        setState(4);
    }

    /**
     * Ends the take: the service saves it, or deletes it when it is marked deleted.
     */
    public void reset() {
        recordedMillis = takeMillis();
        RecorderService.sendCancel(context);
        setState(0);
    }

    /**
     * Leaves the saved take: playback stops and the next name change renames nothing.
     */
    public void stop() {
        releasePlayer();
        sampleFile = null;
        setState(0);
    }

    /**
     * Forgets a saved take whose file is gone.
     */
    public void discard() {
        recordedMillis = 0;
        stop();
    }

    public void startPlayback(boolean renamed, float progress) {
        releasePlayer();
        player = new MediaPlayer();
        try {
            player.setDataSource(renamed ? sampleFile.getAbsolutePath() : RecorderService.getFilePath());
            player.prepare();
        } catch (IOException e) {
            releasePlayer();
            handleError(1);
            return;
        }
        player.setOnCompletionListener(mp -> {
            releasePlayer();
            setState(1003);
        });
        player.seekTo((int) (progress * player.getDuration()));
        player.start();
        setState(1001);
    }

    /**
     * notify false pauses quietly, as while the seek bar is dragged.
     */
    public void pausePlayback(boolean notify) {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        if (notify) {
            setState(1002);
        } else {
            state = 1002;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void handleError(int errorCode) {
        if (listener != null) {
            listener.showErrorDialog(errorCode);
        }
    }

    /**
     * The widget shows the delete question while the dialog is open.
     */
    public void onDeleteDialogShown() {
        RecorderService.sendPause(context);
    }

    /**
     * The take stays paused, and the widget shows it so again.
     */
    public void onDeleteDialogCanceled() {
        RecorderService.sendStop(context);
    }
}
