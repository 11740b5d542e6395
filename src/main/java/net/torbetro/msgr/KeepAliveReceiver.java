package net.torbetro.msgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Woken by the keep-alive alarm scheduled in Msgr.scheduleKeepAlive: calls
 * into native code, then re-arms the alarm. The timed wake lock keeps the
 * device awake while that work runs.
 */
public class KeepAliveReceiver extends BroadcastReceiver {
    private static final long AWAKE_MS = 20_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = context.getSystemService(PowerManager.class);
        // Without a PowerManager the work still runs, just without a wake lock.
        PowerManager.WakeLock lock = (pm != null)
                ? pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "msgr:keepalive")
                : null;
        // Never released explicitly; the lock expires on its own after 20 seconds, whether or not
        // the work has finished.
        if (lock != null) lock.acquire(AWAKE_MS);
        try {
            Msgr.keepAlive();
        } catch (UnsatisfiedLinkError ignored) {
            // Native library isn't loaded in this process; don't re-arm the alarm.
            return;
        }
        // Native entry point returned — re-arm so a future wake calls it again.
        Msgr.scheduleKeepAlive(context);
    }
}
