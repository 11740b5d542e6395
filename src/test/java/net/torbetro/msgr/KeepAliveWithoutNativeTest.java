package net.torbetro.msgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Runs in its own JVM (surefire's reuseForks is false), where nothing has loaded the native library. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveWithoutNativeTest {

    @Test
    public void receiverDoesNotReArmWithoutNativeLibrary() {
        MsgrTest.startSignedIn("Online as Ann");

        assertFalse(MsgrTest.fireKeepAlive());
        assertEquals("msgr:keepalive", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
    }
}
