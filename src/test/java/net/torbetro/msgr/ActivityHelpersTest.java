/*
 * Tests Msgr's helpers that work on the launcher activity, under Robolectric. Each test gets a
 * fresh activity from the app's launch intent. The tests check three things: notification
 * permission and battery exemption are requested only while still needed, keyboard height comes
 * from the window's bottom insets, and moving to back acts on the whole task. Two helpers are also
 * called with the application context, which has no window or activity, and they return 0 or false
 * there.
 */
package net.torbetro.msgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.WindowInsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The helpers that the native side calls with the app's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class ActivityHelpersTest {

    /**
     * The same application object that the launcher activity runs in, so granting permissions or
     * changing power settings on it changes what the helpers see through the activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void startApp() throws Exception {
        // setup() takes the activity through create, start, resume and visible, which attaches its
        // window; setBottomInsets needs that window's view root.
        activity = MsgrTest.startApp();
    }

    @Test
    public void notificationPermissionIsAskedOnlyUntilGranted() {
        // Robolectric starts with POST_NOTIFICATIONS not granted, so the first check is false and
        // the request that follows really goes out.
        assertFalse(Msgr.notificationsAllowed(activity));
        Msgr.requestNotifications(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // The helper must use request code 1001 for the permission request; any result handling
        // has to match on that code.
        assertEquals(1001, asked.requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Msgr.notificationsAllowed(activity));
        Msgr.requestNotifications(activity);
        // After the grant, no new request is recorded, so the last request is still the same
        // object captured before.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void keyboardHeightIsImeInsetAboveNavigationBar() {
        setBottomInsets(true);
        // The IME frame spans y 170 to 470, a 300 px bottom inset. The navigation bar spans 422 to
        // 470, which is 48 px. The helper reports only the part of the keyboard above the bar: 300
        // - 48 = 252.
        assertEquals(300 - 48, Msgr.keyboardHeight(activity));
        setBottomInsets(false);
        assertEquals(0, Msgr.keyboardHeight(activity));
        // The application context has no window, so the helper gives 0.
        assertEquals(0, Msgr.keyboardHeight(app));
    }

    /** Gives the 320 x 470 window a 48 px navigation bar and, when shown, a 300 px keyboard. */
    private void setBottomInsets(boolean keyboardShown) {
        InsetsController insets = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        // Works on a copy of the controller's current state, so the other sources stay as they are
        // and the change reaches the view root only through onStateChanged.
        InsetsState state = new InsetsState(insets.getState(), true);
        state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
                .setFrame(0, 170, 320, 470).setVisible(keyboardShown);
        state.getOrCreateSource(InsetsSource.createId(null, 0, WindowInsets.Type.navigationBars()),
                WindowInsets.Type.navigationBars()).setFrame(0, 422, 320, 470).setVisible(true);
        insets.onStateChanged(state);
        // Inset changes are dispatched on the main looper, so it is idled before the test reads
        // keyboardHeight.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryExemptionIsAskedOnlyFromActivityOfAppNotYetExempt() {
        // The app is not exempt yet, so the helper returns true and starts the system settings
        // screen for this package.
        assertTrue(Msgr.requestUnrestrictedBattery(activity));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:net.torbetro.msgr", asked.getDataString());

        // The application context is not an activity, so nothing can be started from it and the
        // result is false.
        assertFalse(Msgr.requestUnrestrictedBattery(app));

        // Once the power manager reports the app as exempt, the helper returns false and starts
        // nothing. The intent from the first call was already taken at the previous
        // getNextStartedActivity, so the null check below sees only new starts.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertFalse(Msgr.requestUnrestrictedBattery(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void moveToBackMovesTaskEvenWhenActivityIsNotItsRoot() {
        // The activity is marked as not the root of its task, yet the task must still move back.
        // The application-context call runs first, and the assertion looks only at the activity.
        shadowOf(activity).setIsTaskRoot(false);
        Msgr.moveToBack(app);
        Msgr.moveToBack(activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
