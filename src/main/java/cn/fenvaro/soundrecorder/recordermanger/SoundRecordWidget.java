/*
 * Draws the recorder's home-screen widget from the service's state number. RecorderService calls
 * updateState and updateTime on the singleton. updateState rewrites a shared RemoteViews for the
 * given state and wires each button to a PendingIntent that starts RecorderService with an
 * ACTION_TYPE command, then pushes the result through updateTime. The instance the system creates
 * for widget broadcasts redraws from RecorderService.serviceState in onUpdate. Because remoteViews
 * and time are static, both instances share them.
 */
package cn.fenvaro.soundrecorder.recordermanger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import cn.fenvaro.soundrecorder.R;
import cn.fenvaro.soundrecorder.activity.MainActivity;

/**
 * 录音的 AppWidgetProvider
 */
public class SoundRecordWidget extends AppWidgetProvider {
    // 单例
    private static SoundRecordWidget instance;
    /**
     * Returns the instance used by RecorderService. The system creates its own instance for widget
     * broadcasts, so the view state lives in static fields.
     */
    public static SoundRecordWidget getInstance() {
        if (instance == null) {
            synchronized (SoundRecordWidget.class) {
                if (instance == null) {
                    instance = new SoundRecordWidget();
                }
            }
        }
        return instance;
    }

    /**
     * Boolean extra set on the intent that opens MainActivity from the widget body.
     */
    public static String enterRecorderExtra = "enter_sound_recorder";

    /**
     * One RemoteViews is reused and mutated across state updates. Each push sends everything set
     * on it so far, with the latest time set on a copy.
     */
    private static RemoteViews remoteViews;
    /**
     * The last time shown. updateState reapplies it, so a change of state keeps the displayed
     * time.
     */
    private static String time = "00:00";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The "update_soundrecord_widget" action is swallowed here. Every other action goes to the
        // base class, which dispatches to onUpdate and the other callbacks.
        if (action.equals("update_soundrecord_widget")) {
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Redraws from the service's current static state whenever the system asks for an update.
        updateState(context, RecorderService.serviceState);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    // 更新时间
    public void updateTime(Context context, String time) {
        // Created lazily in both updateTime and updateState, since either one may run first.
        if (remoteViews == null) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.sound_record_widget);
        }
        SoundRecordWidget.time = time;
        // a copy, so the reused views don't gain an action with each second
        RemoteViews views = remoteViews.clone();
        views.setTextViewText(R.id.widget_time, time);
        // Only the copy carries the time, but it also carries every layout change made so far on
        // the shared views.
        pushUpdate(context, views);
    }

    // 更新界面
    public void updateState(Context context, int newState) {
        if (remoteViews == null) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.sound_record_widget);
        }

        // State 3 shows the delete dialog bar. Every other value goes to updateLayoutForState.
        if(newState == 3){
            showDeleteQuestion(context);
        }else{
            updateLayoutForState(context, newState);
        }
        // The widget body always opens MainActivity with enterRecorderExtra set, using request
        // code 1.
        Intent enterRecorderIntent = new Intent(context, MainActivity.class);
        enterRecorderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        enterRecorderIntent.putExtra(enterRecorderExtra, true);
        PendingIntent enterRecorderPendingIntent = PendingIntent.getActivity(context, 1, enterRecorderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_body, enterRecorderPendingIntent);
        // Pushing through updateTime with the stored time sends the layout and the time in one
        // update.
        updateTime(context, time);
    }

    /**
     * Layout for state 3, while the delete dialog is open. Its two buttons send SERVICE_STOP_QUIT
     * (keep the take) and SERVICE_CANCEL (delete it).
     */
    private void showDeleteQuestion(final Context context) {
        remoteViews.setViewVisibility(R.id.widget_controls, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_extra_bar, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_dialog_bar, View.VISIBLE);
        //停止并保存
        Intent stopIntent = new Intent(context, RecorderService.class);
        stopIntent.putExtra(RecorderService.ACTION_TYPE, RecorderService.SERVICE_STOP_QUIT);
        // Each button uses its own request code, 1 to 7. PendingIntents that differ only in extras
        // count as the same, so distinct codes keep FLAG_UPDATE_CURRENT from overwriting one
        // button's command with another's.
        PendingIntent stopPendingIntent = PendingIntent.getService(context, 2, stopIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_keep_take, stopPendingIntent);
        //取消录音
        Intent cancelIntent = new Intent(context, RecorderService.class);
        cancelIntent.putExtra(RecorderService.ACTION_TYPE, RecorderService.SERVICE_CANCEL);
        PendingIntent cancelPendingIntent = PendingIntent.getService(context, 3, cancelIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_delete_take, cancelPendingIntent);
    }


    /**
     * State 1 gets the pause, save and delete buttons. States 0 and 2 wire the start button to
     * SERVICE_RESTART. Other values only switch visibility.
     */
    private void updateLayoutForState(Context context, int newState) {
        // Hides the dialog bar left over from state 3 and brings the controls back.
        remoteViews.setViewVisibility(R.id.widget_dialog_bar, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_extra_bar, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_controls, View.VISIBLE);

        //idle和play的功能一样 做如下操作就行了
        if(newState==1){

            showRecordingControls(context);
        }else if(newState==0||newState==2){
            if(newState==0){
                // In the idle state, save and delete show disabled images and their click intents
                // are cleared.
                remoteViews.setTextColor(R.id.widget_time,context.getResources().getColor(R.color.widget_time_idle));
                remoteViews.setViewVisibility(R.id.widget_paused,View.GONE);
                remoteViews.setImageViewResource(R.id.widget_delete, R.drawable.widget_delete_disabled);
                remoteViews.setOnClickPendingIntent(R.id.widget_delete, null);
                remoteViews.setImageViewResource(R.id.widget_save, R.drawable.widget_save_disabled);
                remoteViews.setOnClickPendingIntent(R.id.widget_save, null);
                remoteViews.setImageViewResource(R.id.widget_status, R.drawable.widget_status_idle);
            }else{
                remoteViews.setTextColor(R.id.widget_time,context.getResources().getColor(R.color.widget_time_active));
                // State 2 shows the paused label and the paused status image.
                remoteViews.setViewVisibility(R.id.widget_paused,View.VISIBLE);
                remoteViews.setImageViewResource(R.id.widget_status, R.drawable.widget_status_paused);
            }
            remoteViews.setImageViewResource(R.id.widget_start, R.drawable.widget_start);
            // 从头开始录音
            Intent startIntent = new Intent(context, RecorderService.class);
            startIntent.putExtra(RecorderService.ACTION_TYPE, RecorderService.SERVICE_RESTART);
            PendingIntent startPendingIntent = PendingIntent.getService(context, 4, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // In both states 0 and 2 the start button sends SERVICE_RESTART.
            remoteViews.setOnClickPendingIntent(R.id.widget_start, startPendingIntent);
        }
    }

    /**
     * Used for state 1. It sets the pause button, then showSaveAndDeleteControls wires the other
     * two buttons.
     */
    private void showRecordingControls(Context context) {
        remoteViews.setViewVisibility(R.id.widget_paused,  View.GONE);
        remoteViews.setImageViewResource(R.id.widget_status,R.drawable.widget_status_recording);
        remoteViews.setTextColor(R.id.widget_time,context.getResources().getColor(R.color.widget_time_active));
        // The start view turns into a pause button, and its click intent, set below, replaces the
        // SERVICE_RESTART one.
        remoteViews.setImageViewResource(R.id.widget_start, R.drawable.widget_pause);
        //暂停录音
        Intent pauseIntent = new Intent(context, RecorderService.class);
        pauseIntent.putExtra(RecorderService.ACTION_TYPE, RecorderService.SERVICE_PAUSE_RECORD);
        PendingIntent pausePendingIntent = PendingIntent.getService(context, 5, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_start, pausePendingIntent);

        showSaveAndDeleteControls(context);
    }

    private void showSaveAndDeleteControls(Context context) {
        //保存
        remoteViews.setImageViewResource(R.id.widget_save, R.drawable.widget_save);
        Intent stopIntent = new Intent(context, RecorderService.class);
        stopIntent.putExtra(RecorderService.ACTION_TYPE, RecorderService.SERVICE_STOP_AND_SAVE);
        PendingIntent stopPendingIntent = PendingIntent.getService(context, 6, stopIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_save, stopPendingIntent); //保存
        //删除
        remoteViews.setImageViewResource(R.id.widget_delete, R.drawable.widget_delete);
        Intent deleteIntent = new Intent(context, RecorderService.class);
        deleteIntent.putExtra(RecorderService.ACTION_TYPE, RecorderService.SERVICE_DELETE_RECORD);
        PendingIntent deletePendingIntent = PendingIntent.getService(context, 7, deleteIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_delete, deletePendingIntent); //删除
    }

    // update the widget view
    public void pushUpdate(Context context, RemoteViews remoteViews) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        try {
            // Updates every placed widget of this provider class at once. A failure is only
            // logged.
            manager.updateAppWidget(new ComponentName(context, getClass()), remoteViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
