/*
 * Tests how GooglePlayPurchaseManager turns the store's purchase answers into result codes for a
 * PurchaseListener. JUnit makes a new instance for each test, so each test has its own manager and
 * code list, and the listener only appends codes. answer() starts a purchase and hands
 * onPurchasesUpdated a built BillingResult and an optional purchase. It then takes the two codes
 * that follow, in order.
 */
package com.prirolia.waochi.lib.purchase.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.lib.devicebridge.PurchaseListener;
import com.prirolia.waochi.wbits.wbits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseManagerTest {
    GooglePlayPurchaseManager manager = new GooglePlayPurchaseManager();
    List<Integer> codes = new ArrayList<Integer>();
    PurchaseListener listener = new PurchaseListener() {
        @Override
        public void purchaseCallback(int result) {
            codes.add(result);
        }
    };

    /** Starts a purchase of sku (Google Play absent: 1), then feeds the store's answer. */
    int answer(String sku, int response, Purchase purchase) {
        manager.startKakinKanriYes(sku, listener);
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(response).build(),
                purchase == null ? null : Collections.singletonList(purchase));
        TestApp.idle();
        // The first code comes from starting the purchase, the second from the answer.
        assertEquals(1, (int) codes.remove(0));
        return codes.remove(0);
    }

    @Test
    public void storeAnswersGiveResultCodesBehindTheAppsKeyCheck() throws Exception {
        manager.startSetup(TestApp.start(), wbits.PUBLIC_KEY, null, null, false);
        TestApp.idle();

        Purchase bought = new Purchase("{\"productId\":\"sku.a\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"t-a\",\"acknowledged\":true}", "c2lnbmF0dXJl");
        // An OK answer whose purchase fails the check against wbits.PUBLIC_KEY gives 3, the same
        // as ERROR, and its SKU is not kept for restore.
        assertEquals(3, answer("sku.a", BillingResponseCode.OK, bought));
        assertFalse(manager.getRestoreSkuList().contains("sku.a"));
        assertEquals(5, answer("sku.c", BillingResponseCode.USER_CANCELED, null));
        assertEquals(3, answer("sku.c", BillingResponseCode.ERROR, null));
        // An already owned item gives 4 and is the only SKU kept for restore.
        assertEquals(4, answer("sku.o", BillingResponseCode.ITEM_ALREADY_OWNED, null));
        assertEquals(Collections.singleton("sku.o"), manager.getRestoreSkuList());
        // Each purchase gave exactly two codes, with none left over.
        assertTrue(codes.isEmpty());
    }
}
