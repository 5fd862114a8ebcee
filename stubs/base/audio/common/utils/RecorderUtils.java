// Stand-in for the maker's base.audio.common.utils library, which no registry serves: a small
// working replacement with the members that this app calls.
package base.audio.common.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import base.app.common.utils.FileUtils;

import cn.fenvaro.soundrecorder.recordermanger.SoundRecordWidget;

public class RecorderUtils {

    private static final String CHANNEL_ID = "channel_1";
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static NotificationManager shownManager;
    private static int shownId;
    private static Runnable widgetTicker;

    /**
     * Posts the notification; it opens intent when touched. While an ongoing one is shown, the
     * widget's time follows the take each second.
     */
    public static void showNotification(boolean ongoing, Context context, Intent intent, String title, String text,
                                        int icon, int id, NotificationManager manager, SoundRecordWidget widget) {
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(text)
                .setContentIntent(contentIntent).setOngoing(ongoing);
        manager.notify(id, builder.build());
        shownManager = manager;
        shownId = id;
        handler.removeCallbacks(widgetTicker);
        widgetTicker = null;
        if (ongoing && widget != null) {
            widgetTicker = new Runnable() {
                @Override
                public void run() {
                    widget.updateTime(context, getRecordTime());
                    handler.postDelayed(this, 1000);
                }
            };
            handler.post(widgetTicker);
        }
    }

    public static String getRecordTime() {
        return FileUtils.recordTime;
    }

    public static void clearNotifications() {
        handler.removeCallbacks(widgetTicker);
        widgetTicker = null;
        if (shownManager != null) {
            shownManager.cancel(shownId);
            shownManager = null;
        }
    }
}
