/*
 * Runs PurchaseBridge without Google Play billing. A payment reports an error, a restore completes
 * with nothing after the space, and the bridge stays uninitialized. The second test feeds result
 * codes to the bridge's listener to see which native call each one becomes.
 */
package com.prirolia.waochi.lib.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.lib.devicebridge.PurchaseListener;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseBridgeTest {
    static final String PACK01 = "com.prirolia.waochi.wbits.pack01";

    @Test
    public void withoutGooglePlayPaymentFailsAndRestoreFindsNothing() {
        TestApp.start();
        TestApp.idle();
        assertFalse(PurchaseBridge.isInitialized());

        PurchaseBridge.payment(PACK01);
        TestApp.idle();
        PurchaseBridge.restoreSync();
        TestApp.idle();
        assertEquals(Arrays.asList("returnErrorCpp", "returnRestoreCompletedCpp "), TestApp.natives());
        assertFalse(PurchaseBridge.isInitialized());
    }

    @Test
    public void resultCodesMapToNativeResults() {
        TestApp.start();
        TestApp.idle();
        PurchaseBridge.payment(PACK01);
        TestApp.idle();

        PurchaseListener listener = PurchaseBridge._getPurchaseListener();
        // Codes 0 and 4 complete the purchase with the SKU passed to payment, 6 is pending, and 3,
        // 5 and 1 are errors.
        for (int code : new int[] {0, 4, 6, 3, 5, 1}) {
            listener.purchaseCallback(code);
        }
        TestApp.idle();
        List<String> calls = TestApp.natives();
        // The first entry is the error from the payment call itself, as in the test above, so it
        // is skipped.
        assertEquals(Arrays.asList("returnCompletedCpp " + PACK01, "returnCompletedCpp " + PACK01,
                "returnPendingCpp", "returnErrorCpp", "returnErrorCpp", "returnErrorCpp"),
                calls.subList(1, calls.size()));
    }
}
