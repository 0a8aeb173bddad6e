/*
 * The contract between PurchaseBridge and a store-specific purchase manager: setup and teardown,
 * purchases in two modes, rebuilding the set of owned SKUs, and a few getters. Purchase and
 * restore outcomes come back later through the PurchaseListener or RestoreListener passed in, not
 * through return values.
 */
package com.prirolia.waochi.lib.purchase;

import android.app.Activity;
import android.content.Intent;

import com.prirolia.waochi.lib.devicebridge.PurchaseListener;
import com.prirolia.waochi.lib.devicebridge.RestoreListener;

import java.util.HashSet;

public interface PurchaseManagerInterface {

    void startSetup(Activity activity, String base64EncodedPublicKey, HashSet<String> kanriYesSkulist,HashSet<String> kanriNoSkulist, boolean consumeFlag);
    void appexit();
    void onDestroy();

    void restore(RestoreListener listener);
    /**
     * In the Google Play manager, this is called internally when an owned-purchase query ends, to
     * notify the listener given to restore().
     */
    void restoreCallback();
    HashSet<String> getRestoreSkuList();
    String getCurrentSku();

    //決済コマンドとCB
    void startKakinKanriYes(String sku,PurchaseListener purchaseListener);
    /**
     * In the Google Play manager, Yes acknowledges a new purchase and records its SKU for restore,
     * while No consumes it.
     */
    void startKakinKanriNo(String sku,PurchaseListener purchaseListener);

    String getPurchaseString();
    String getResultString();

    boolean handleActivityResult(int requestCode, int resultCode, Intent intent);

    void initiateGetUserIdRequest();

    public String getCurrentUserId();

    void setCurrentUserIdCallback(String userId);

    public boolean isInitialized();
}
