package net.torbetro.msgr;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps Msgr alive in the background while signed in,
 * showing an ongoing "connection" notification and arming the keep-alive alarm.
 */
public class ConnectionService extends Service {

    private static final int ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or "text" extra falls back to "Signed in".
        String text = (intent != null) ? intent.getStringExtra("text") : null;
        Notification n = Msgr.build(this, Msgr.CONNECTION, "MSGR Reloaded",
                text != null ? text : "Signed in", true);
        // API 34 and later take a foreground service type with the notification; older versions
        // only accept the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else {
            startForeground(ID, n);
        }
        // Arm the alarm that wakes the device to call Msgr.keepAlive()
        // (see KeepAliveReceiver).
        Msgr.scheduleKeepAlive(this);
        // If the process is killed, the system does not recreate the service; it runs again only
        // after another start request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Msgr.cancelKeepAlive(this);
        super.onDestroy();
    }
}
