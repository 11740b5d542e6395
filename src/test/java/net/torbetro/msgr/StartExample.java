/*
 * Plays one signed-in session from start to end and prints each outcome on its own line. It reuses
 * MsgrTest's helpers for starting the launcher, starting the service and firing the keep-alive
 * alarm. Steps depend on earlier ones: the activity started first loads the native library the
 * keep-alive receiver needs, and the service started before the alarm step is what scheduled that
 * alarm.
 */
package net.torbetro.msgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app from its launch intent, then plays the native side's part of a signed-in session,
 * one line a step. Run by `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        Activity activity = MsgrTest.startApp();
        System.out.println("started: " + activity.getClass().getName());

        // Whatever permissions the helper asked for are granted as a user would, so the printed
        // "allowed" reflects that grant.
        Msgr.requestNotifications(activity);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        System.out.println("asked for " + Arrays.toString(asked) + ", user granted; allowed: "
                + Msgr.notificationsAllowed(activity));

        ServiceController<ConnectionService> service = MsgrTest.startSignedIn("Signed in as ann");
        System.out.println("service in foreground: "
                + MsgrTest.extra(shadowOf(service.get()).getLastForegroundNotification(), Notification.EXTRA_TEXT));

        // Message ids 0 and 1 post as notifications 1000 and 1001.
        Msgr.notifyMessage(app, "bob", "Are you there?", 0);
        Msgr.notifyMessage(app, "carol", "Nudge!", 1);
        StringBuilder posted = new StringBuilder("posted:");
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Only the messages channel is listed, so the service's connection-channel
            // notification is left out.
            if (Msgr.MESSAGES.equals(n.getChannelId())) {
                posted.append(" [").append(MsgrTest.extra(n, Notification.EXTRA_TITLE)).append(": ")
                        .append(MsgrTest.extra(n, Notification.EXTRA_TEXT)).append(']');
            }
        }
        System.out.println(posted);

        System.out.println("keep-alive alarm fired; re-armed: " + MsgrTest.fireKeepAlive());

        System.out.println("keyboard height: " + Msgr.keyboardHeight(activity));

        // The app is not exempt yet, so a settings activity was started; without it
        // getNextStartedActivity would be null and the print would throw.
        boolean battery = Msgr.requestUnrestrictedBattery(activity);
        System.out.println("battery exemption asked: " + battery + ", "
                + shadowOf(activity).getNextStartedActivity().getDataString());

        Msgr.moveToBack(activity);
        System.out.println("moved to back: " + shadowOf(activity).isTaskMovedToBack());

        // maxId 2 cancels both messages posted above. Stopping and destroying the service cancels
        // its keep-alive alarm, so the last line shows what is left after the session.
        Msgr.cancelMessages(app, 2);
        Msgr.stopService(app);
        service.destroy();
        System.out.println("left: " + shadowOf(nm).size() + " notifications, "
                + shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size() + " alarms");
    }
}
