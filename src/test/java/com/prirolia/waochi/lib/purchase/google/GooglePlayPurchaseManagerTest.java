package com.prirolia.waochi.lib.purchase.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.prirolia.waochi.TestApp;
import com.prirolia.waochi.lib.devicebridge.PurchaseListener;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseManagerTest {
    KeyPair keys;
    GooglePlayPurchaseManager manager = new GooglePlayPurchaseManager();
    List<Integer> codes = new ArrayList<Integer>();
    PurchaseListener listener = new PurchaseListener() {
        @Override
        public void purchaseCallback(int result) {
            codes.add(result);
        }
    };

    String json(String sku, int state, boolean acknowledged) {
        return "{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"t-" + sku + "\",\"acknowledged\":" + acknowledged + "}";
    }

    Purchase signed(String json, String signedJson) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(signedJson.getBytes("UTF-8"));
        return new Purchase(json, Base64.getEncoder().encodeToString(s.sign()));
    }

    /** Starts a purchase of sku (Google Play absent: 1), then feeds the store's answer. */
    int answer(String sku, int response, Purchase purchase) {
        manager.startKakinKanriYes(sku, listener);
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(response).build(),
                purchase == null ? null : Collections.singletonList(purchase));
        TestApp.idle();
        assertEquals(1, (int) codes.remove(0));
        return codes.remove(0);
    }

    @Test
    public void storeAnswersGiveResultCodesBehindTheKeyCheck() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        keys = gen.generateKeyPair();
        manager.startSetup(TestApp.start(), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
                null, null, false);
        TestApp.idle();

        String a = json("sku.a", 0, true);
        assertEquals(0, answer("sku.a", BillingResponseCode.OK, signed(a, a)));
        assertEquals(3, answer("sku.b", BillingResponseCode.OK, signed(json("sku.b", 0, true), a)));
        String b = json("sku.b", 0, false);
        assertEquals(3, answer("sku.b", BillingResponseCode.OK, signed(b, b)));
        String p = json("sku.p", 4, true);
        assertEquals(6, answer("sku.p", BillingResponseCode.OK, signed(p, p)));
        assertEquals(5, answer("sku.c", BillingResponseCode.USER_CANCELED, null));
        assertEquals(3, answer("sku.c", BillingResponseCode.ERROR, null));
        assertEquals(4, answer("sku.o", BillingResponseCode.ITEM_ALREADY_OWNED, null));
        assertEquals(new HashSet<String>(Arrays.asList("sku.a", "sku.o")), manager.getRestoreSkuList());
        assertTrue(codes.isEmpty());
        assertFalse(manager.isInitialized());
    }
}
