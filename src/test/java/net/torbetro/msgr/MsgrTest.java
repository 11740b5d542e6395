/*
 * Tests the jobs that Msgr runs with the application context: message notifications and their
 * channels, cancelling by id, the foreground ConnectionService of a signed-in session with its
 * keep-alive alarm, and the alarm's receiver. Its static helpers startApp, startSignedIn,
 * fireKeepAlive and extra are shared with the other tests and with StartExample. Robolectric only
 * records service starts, so startSignedIn takes the intent that Msgr queued and drives
 * ConnectionService through create and startCommand itself. fireKeepAlive moves the clock to the
 * alarm's due time, fires the alarm, then idles the main looper so the receiver runs before the
 * result is read.
 */
package net.torbetro.msgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The app's start and the jobs that the native side runs through Msgr with the application context. */
@RunWith(RobolectricTestRunner.class)
public class MsgrTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the app's own system services; the notifications and alarms these tests inspect
     * are the ones Msgr posts through the same application.
     */
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** Starts the app as Android does: the launcher activity named by the app's launch intent. */
    static Activity startApp() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher comes from the manifest's launch intent rather than a fixed class, so the
        // test follows whatever activity the app declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the launcher's onCreate, which loads the app's native library.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Asks for the signed-in service as the native side does, then runs the service Android was asked for. */
    static ServiceController<ConnectionService> startSignedIn(String text) {
        Application app = RuntimeEnvironment.getApplication();
        // Msgr.startService only asks Android for the service; the intent it queued is read back
        // and handed to buildService, so the service gets exactly the extras Msgr put on it.
        Msgr.startService(app, text);
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1, like a first start.
        return Robolectric.buildService(ConnectionService.class, started).create().startCommand(0, 1);
    }

    /** Fires the pending keep-alive alarm when it is due; true when the receiver re-armed it. */
    static boolean fireKeepAlive() {
        ShadowAlarmManager alarms =
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // An alarm must already be scheduled; with none, the next line throws
        // NullPointerException.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Advances by trigger time minus now. For example, an alarm due 240_000 ms from now moves
        // the clock 240_000 ms, so the receiver sees the time it would really fire at.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // A pending alarm after the fired one is read as the receiver having re-armed it.
        return alarms.peekNextScheduledAlarm() != null;
    }

    static String extra(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of null, so assertions
        // compare strings either way.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void launchIntentStartsQtLauncherWhichLoadsNativeLibrary() throws Exception {
        Activity launcher = startApp();
        // The launcher must be Qt's activity class. Msgr.keepAlive is called only after its
        // onCreate has loaded the native library, and the test passes if that call returns.
        assertEquals("org.qtproject.qt.android.bindings.QtActivity", launcher.getClass().getName());
        Msgr.keepAlive();
    }

    @Test
    public void notifyMessagePostsOnMessagesChannelAndOpensTheApp() {
        Msgr.notifyMessage(app, "Ann", "Hello there", 5);
        Msgr.notifyMessage(app, "Bob", "Hi", 6);

        // Notification ids are 1000 plus the message id, so message 5 posts as 1005 and message 6
        // as 1006.
        Notification n = notifications.getNotification(1005);
        assertEquals(Msgr.MESSAGES, n.getChannelId());
        assertEquals("Ann", extra(n, Notification.EXTRA_TITLE));
        assertEquals("Hello there", extra(n, Notification.EXTRA_BIG_TEXT));
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("org.qtproject.qt.android.bindings.QtActivity",
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Bob", extra(notifications.getNotification(1006), Notification.EXTRA_TITLE));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Both channels exist after posting messages alone. The connection channel is minimal
        // importance and the messages channel is high.
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel(Msgr.CONNECTION).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(Msgr.MESSAGES).getImportance());
    }

    @Test
    public void cancelMessagesRemovesIdsBelowMaxIdOnly() {
        for (int id = 0; id < 3; id++) Msgr.notifyMessage(app, "Ann", "m" + id, id);

        // Only ids strictly below maxId are cancelled, so maxId 0 cancels nothing and all three
        // remain.
        Msgr.cancelMessages(app, 0);
        assertEquals(3, notifications.size());

        // maxId 2 cancels 1000 and 1001 (messages 0 and 1) and keeps 1002.
        Msgr.cancelMessages(app, 2);
        assertNull(notifications.getNotification(1000));
        assertNull(notifications.getNotification(1001));
        assertNotNull(notifications.getNotification(1002));
    }

    @Test
    public void signedInServiceRunsInForegroundWithKeepAliveAlarmUntilStopped() {
        ServiceController<ConnectionService> service = startSignedIn("Online as Ann");

        // The foreground notification uses id 1, apart from the 1000-and-up message ids.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Msgr.CONNECTION, n.getChannelId());
        assertEquals("Online as Ann", extra(n, Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING, service.get().getForegroundServiceType());

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        // The alarm is due 240_000 ms (four minutes) after now. It is elapsed-realtime with wakeup
        // and allowed while idle.
        assertEquals(SystemClock.elapsedRealtime() + 240_000L, alarm.triggerAtTime);

        // stopService only records the stop request; destroy() runs the service's onDestroy, after
        // which no alarm remains scheduled.
        Msgr.stopService(app);
        assertEquals(ConnectionService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void serviceWithoutTextShowsSignedIn() {
        // With null text, the notification shows "Signed in".
        Notification n = shadowOf(startSignedIn(null).get()).getLastForegroundNotification();
        assertEquals("Signed in", extra(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void keepAliveAlarmWakesReceiverWhichCallsNativeAndReArms() throws Exception {
        // startApp loads the native library first; KeepAliveWithoutNativeTest runs the same steps
        // without it, and there the alarm is not re-armed.
        startApp();
        startSignedIn("Online as Ann");

        assertTrue(fireKeepAlive());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("msgr:keepalive", shadowOf(lock).getTag());
        // The receiver takes a wake lock tagged msgr:keepalive and still holds it after its
        // broadcast has been handled.
        assertTrue(lock.isHeld());
        // The new alarm is due 240_000 ms after the fired one's time, which is now the current
        // time.
        assertEquals(SystemClock.elapsedRealtime() + 240_000L, alarms.peekNextScheduledAlarm().triggerAtTime);

        ShadowSystemClock.advanceBy(Duration.ofMillis(20_001));
        // The lock is gone 20_001 ms later without any release call here, so it is held for no
        // more than about 20 s.
        assertFalse(lock.isHeld());
    }
}
