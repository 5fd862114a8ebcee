/*
 * Tests the home-screen widget of SoundRecordWidget together with the recorder screen under
 * Robolectric. A custom AppWidgetManager shadow passes updates sent for the provider to the single
 * widget created in launchWithWidget. The helpers read that widget's inflated views: their
 * drawables by resource id, their visibility, text and colour. The tests check that the widget
 * mirrors the idle, recording and paused states and the delete dialog, and that its buttons start,
 * pause, save and delete takes. They also check that its body reopens the recorder tab, and that
 * the service's notification follows the take and is cancelled.
 */
package cn.fenvaro.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.fenvaro.soundrecorder.activity.MainActivity;
import cn.fenvaro.soundrecorder.fragment.SoundRecorderFragment;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;
import cn.fenvaro.soundrecorder.recordermanger.SoundRecordWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest extends RecorderHost {

    /** The home screen's part: each widget shows what the app pushes for its provider. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Updates sent for a whole provider are applied to each widget id created for it, so
         * getViewFor on widgetId shows what the app pushed last.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * The id of the one widget created in launchWithWidget; every widget helper below reads this
     * widget.
     */
    private int widgetId;

    private View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
    }

    private int image(int id) {
        // Gives the drawable resource the image was built from, so a state can be checked as a
        // resource id, for example R.drawable.widget_pause.
        return shadowOf(((ImageView) widget(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean widgetShows(int id) {
        return widget(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The clock moves 600 ms before the click and 200 ms after it, so consecutive presses are
     * spaced apart and work the click posts runs before the test checks state.
     */
    private void press(int id) {
        idleFor(600);
        widget(id).performClick();
        idle();
        idleFor(200);
    }

    /**
     * Writes the static remoteViews of SoundRecordWidget into a Parcel and returns its byte size.
     * The parcel is recycled after measuring.
     */
    private int pushedSize() {
        Parcel parcel = Parcel.obtain();
        ((RemoteViews) ReflectionHelpers.getStaticField(SoundRecordWidget.class, "remoteViews")).writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    /**
     * The widget is created before launch, so the app's first pushes already have a widget to land
     * on.
     */
    private void launchWithWidget() {
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SoundRecordWidget.class, R.layout.sound_record_widget);
        launch();
        grant();
    }

    @Test
    public void theWidgetShowsIdleRecordingPausedAndTheTime() throws Exception {
        launchWithWidget();
        click(R.id.checkButton);
        write("#!AMR-WB\ntake".getBytes());
        idleFor(2000);
        assertEquals(R.drawable.widget_status_recording, image(R.id.widget_status));
        assertEquals(R.drawable.widget_pause, image(R.id.widget_start));
        assertEquals(R.drawable.widget_save, image(R.id.widget_save));
        // Two seconds of idle time while recording show as 00:02.
        assertEquals("00:02", ((TextView) widget(R.id.widget_time)).getText().toString());
        assertEquals(app.getColor(R.color.widget_time_active), ((TextView) widget(R.id.widget_time)).getCurrentTextColor());
        // the time that goes out each second doesn't pile up on the widget's views
        int size = pushedSize();
        idleFor(5000);
        assertEquals(size, pushedSize());

        // Pausing after 2 s plus the 5 s above shows 00:07.
        click(R.id.recorder_record_btn);
        assertEquals("00:07", ((TextView) widget(R.id.widget_time)).getText().toString());
        assertEquals(R.drawable.widget_status_paused, image(R.id.widget_status));
        assertEquals(R.drawable.widget_start, image(R.id.widget_start));
        assertTrue(widgetShows(R.id.widget_paused));

        click(R.id.deleteButton);
        // A delete while paused swaps the widget's control bar for its dialog bar. Cancelling the
        // dialog in the app and then pressing keep on the widget brings back the controls, still
        // paused.
        assertTrue(widgetShows(R.id.widget_dialog_bar) && !widgetShows(R.id.widget_controls));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        press(R.id.widget_keep_take);
        assertTrue(widgetShows(R.id.widget_controls) && widgetShows(R.id.widget_paused));

        click(R.id.recorder_resume_btn);
        write("#!AMR-WB\nmore".getBytes());
        click(R.id.saveButton);
        // Saving returns the widget to idle: delete disabled, time reset to 00:00 and the idle
        // colour.
        assertEquals(R.drawable.widget_status_idle, image(R.id.widget_status));
        assertEquals(R.drawable.widget_delete_disabled, image(R.id.widget_delete));
        assertEquals("00:00", ((TextView) widget(R.id.widget_time)).getText().toString());
        assertEquals(app.getColor(R.color.widget_time_idle), ((TextView) widget(R.id.widget_time)).getCurrentTextColor());
    }

    @Test
    public void theWidgetButtonsDriveTheRecorderScreen() throws Exception {
        launchWithWidget();
        press(R.id.widget_start);
        // The recorder state reads 1 after the first press, 4 after the second together with the
        // resume button, and 1 again after the third.
        assertEquals(1, SoundRecorderFragment.recorder.getState());
        write("#!AMR-WB\nfirst".getBytes());
        idleFor(1000);
        press(R.id.widget_start);
        assertEquals(4, SoundRecorderFragment.recorder.getState());
        assertTrue(shown(R.id.recorder_resume_btn));
        press(R.id.widget_start);
        assertEquals(1, SoundRecorderFragment.recorder.getState());
        write("#!AMR-WB\nsecond".getBytes());
        idleFor(1000);
        press(R.id.widget_save);
        // Saving from the widget stores the first take as Record1.amr and puts the screen back to
        // the record button.
        assertTrue(saved("Record1.amr").exists());
        assertTrue(shown(R.id.checkButton));

        press(R.id.widget_start);
        // The next take is named Record2, one past the saved Record1.
        assertEquals("Record2", ((TextView) activity.findViewById(R.id.nameEditText)).getText().toString());
        write("#!AMR-WB\nthird".getBytes());
        press(R.id.widget_delete);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(R.id.widget_keep_take);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(R.id.widget_delete);
        // Confirming delete from the widget's dialog bar removes the take, shows the deleted
        // toast, and leaves no Record2.amr.
        press(R.id.widget_delete_take);
        assertEquals(app.getString(R.string.recording_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(saved("Record2.amr").exists());
    }

    @Test
    public void theWidgetBodyOpensTheRecorderTab() {
        launchWithWidget();
        activity.getTabLayout().getChildAt(1).performClick();
        idle();
        assertFalse(MainActivity.getFragment(0).isVisible());
        // The body's click starts an activity whose intent carries enterRecorderExtra as true.
        // Passing that intent to the running activity through newIntent brings tab 0 back into
        // view.
        widget(R.id.widget_body).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(SoundRecordWidget.enterRecorderExtra, false));
        controller.newIntent(intent);
        idle();
        assertTrue(MainActivity.getFragment(0).isVisible());
    }

    private String notificationText() {
        // The recorder's notification is read at id 1; the text extra carries the state message.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void notificationsFollowTheTakeAndAreCleared() throws Exception {
        launchWithWidget();
        click(R.id.checkButton);
        assertEquals(app.getString(R.string.notification_recording), notificationText());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While recording, the notification uses the recording icon. After the pause it uses the
        // plain one.
        assertEquals(R.drawable.ic_notification_recording, shadowOf(manager).getNotification(1).getSmallIcon().getResId());
        click(R.id.recorder_record_btn);
        assertEquals(app.getString(R.string.notification_saved), notificationText());
        assertEquals(R.drawable.ic_notification, shadowOf(manager).getNotification(1).getSmallIcon().getResId());
        click(R.id.saveButton);
        assertEquals(app.getString(R.string.notification_idle), notificationText());
        // Cancelling leaves no notification and sets the service state back to 0.
        service.cancelNotification();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertEquals(0, RecorderService.serviceState);
    }
}
