/*
 * Checks AppBridge's screen queries against Robolectric device qualifiers: orientation requests
 * for codes 0 to 4, tablet detection, the surface size in pixels and the native orientation.
 */
package com.prirolia.waochi.wccsupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Surface;

import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.wbits.wbits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppBridgeTest {
    @Test
    public void screen() {
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port-xhdpi");
        wbits a = TestApp.start();
        int[] want = {1, 0, 0, 1, 0}; // 1 portrait, 0 landscape
        for (int i = 0; i < 5; i++) {
            AppBridge.changeOrientation(i);
            assertEquals(want[i], a.getRequestedOrientation());
        }
        assertTrue(AppBridge.isTablet());
        // xhdpi doubles dp, so 800 by 1280 dp gives 1600:2560, width first.
        assertEquals("1600:2560", AppBridge.getSurfaceFrameSize());
        shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // This display is portrait-shaped and turned 90 degrees, and it reports 1.
        assertEquals(1, AppBridge.getDeviceNativeOrientation());

        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land-xhdpi");
        // Tablet detection also holds for a landscape tablet and fails for a 360 dp wide phone.
        assertTrue(AppBridge.isTablet());
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xhdpi");
        assertFalse(AppBridge.isTablet());
    }
}
