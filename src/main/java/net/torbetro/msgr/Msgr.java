package net.torbetro.msgr;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.WindowInsets;

/**
 * Helpers (notifications, keep-alive alarm, keyboard insets) and native methods.
 */
@SuppressWarnings("unused")
public class Msgr {

    // Notification channel ids.
    static final String CONNECTION = "connection";
    static final String MESSAGES = "messages";
    private static final int NOTIFICATIONS_REQUEST = 1001;

    private static void createChannels(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);

        NotificationChannel connection = new NotificationChannel(CONNECTION, "Signed in",
                NotificationManager.IMPORTANCE_MIN);
        connection.setDescription("Shown while MSGR Reloaded keeps you signed in in the background.");
        nm.createNotificationChannel(connection);

        NotificationChannel messages = new NotificationChannel(MESSAGES, "Messages",
                NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Messages and nudges that arrive while the app isn't open.");
        nm.createNotificationChannel(messages);
    }

    static Notification build(Context context, String channel, String title, String text, boolean ongoing) {
        // Runs on every build. Re-creating an existing channel leaves any importance the user
        // changed as it is.
        createChannels(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // With no launch intent, tapping does nothing. Request code 0 with FLAG_UPDATE_CURRENT
        // means every notification shares one PendingIntent.
        PendingIntent open = launch == null ? null : PendingIntent.getActivity(
                context, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(context, channel);
        // getIdentifier returns 0 when there is no "ic_notify" drawable, so the platform chat icon
        // is used instead.
        int icon = context.getResources().getIdentifier("ic_notify", "drawable", context.getPackageName());
        b.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_action_chat)
                .setContentTitle(title).setContentText(text)
                .setContentIntent(open)
                .setOngoing(ongoing).setAutoCancel(!ongoing).setShowWhen(!ongoing);
        // Expands long message text. The ongoing notification stays single-line.
        if (!ongoing) b.setStyle(new Notification.BigTextStyle().bigText(text));
        return b.build();
    }

    // Spacing between keep-alive wakeups.
    private static final long KEEP_ALIVE_MS = 4 * 60 * 1000L;

    /**
     * Same target, request code and flags every time, so scheduling replaces the pending alarm and
     * cancel finds it.
     */
    private static PendingIntent keepAliveIntent(Context context) {
        Intent intent = new Intent(context, KeepAliveReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** (Re)arm the keep-alive alarm — see KeepAliveReceiver. Re-calling is
        harmless (the PendingIntent is the same, so the alarm is replaced). */
    static void scheduleKeepAlive(Context context) {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        if (am == null) return;
        // Elapsed-realtime wakeup ignores wall-clock changes and may fire in Doze, though the
        // system can delay it. Each call sets now plus 240,000 ms.
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + KEEP_ALIVE_MS, keepAliveIntent(context));
    }

    /** Cancel the keep-alive alarm. */
    static void cancelKeepAlive(Context context) {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        if (am != null) am.cancel(keepAliveIntent(context));
    }

    /** True when we're allowed to post notifications (auto-granted below API 33). */
    public static boolean notificationsAllowed(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                   == PackageManager.PERMISSION_GRANTED;
    }

    /** Start the keep-alive foreground service (signed-in background connection). */
    public static void startService(Context context, String text) {
        try {
            Intent svc = new Intent(context, ConnectionService.class).putExtra("text", text);
            // The service must call startForeground soon after this, which onStartCommand does
            // first thing.
            context.startForegroundService(svc);
        } catch (Exception ignored) { /* e.g. ForegroundServiceStartNotAllowed — non-fatal */ }
    }

    /** Stop the keep-alive service. */
    public static void stopService(Context context) {
        // The service's onDestroy also cancels the keep-alive alarm.
        context.stopService(new Intent(context, ConnectionService.class));
    }

    /** Post a message-style notification for a new message/nudge. */
    public static void notifyMessage(Context context, String title, String text, int id) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Ids are offset by 1000, so id 5 posts as 1005, clear of the service's id 1.
        nm.notify(1000 + id, build(context, MESSAGES, title, text, false));
    }

    /** Cancel posted message notifications with ids below maxId. */
    public static void cancelMessages(Context context, int maxId) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // maxId 3 cancels 1000, 1001 and 1002. Zero or negative cancels nothing.
        for (int i = 0; i < maxId; i++) nm.cancel(1000 + i);
    }

    /** Ask for the runtime notification permission (Android 13+). */
    public static void requestNotifications(Context context) {
        // requestPermissions needs an Activity, so other contexts do nothing. The answer comes
        // back under request code 1001.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context instanceof Activity) {
            Activity a = (Activity) context;
            if (a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                a.requestPermissions(
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                        NOTIFICATIONS_REQUEST);
            }
        }
    }

    /**
     * Height of the keyboard above the navigation bar: the IME's bottom inset
     * minus the navigation bar's bottom inset, never negative.
     * Requires API 30; 0 before that or when no insets are available.
     */
    public static int keyboardHeight(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !(context instanceof Activity)) return 0;
        WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
        if (insets == null) return 0;
        int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
        int navBar = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        // IME inset 900 and nav bar 48 give 852. With the keyboard hidden, 0 − 48 clamps to 0.
        return Math.max(0, keyboard - navBar);
    }

    /**
     * Ask Android to exempt the app from battery optimizations by firing the
     * system's one-tap dialog. Returns whether that dialog was launched, so
     * "already unrestricted" returns false.
     */
    @SuppressWarnings("BatteryLife")
    public static boolean requestUnrestrictedBattery(Context context) {
        if (!(context instanceof Activity)) return false;
        PowerManager pm = context.getSystemService(PowerManager.class);
        if (pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName())) return false;
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Send the task to the background without finishing the Activity, so a
     * launcher tap resumes it.
     */
    public static void moveToBack(Context context) {
        // true moves the task back even when this Activity is not its root.
        if (context instanceof Activity) ((Activity) context).moveTaskToBack(true);
    }

    /** Native keep-alive entry point, called from KeepAliveReceiver. */
    static native void keepAlive();
}
