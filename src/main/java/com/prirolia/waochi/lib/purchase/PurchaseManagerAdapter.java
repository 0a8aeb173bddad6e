/*
 * A do-nothing implementation of PurchaseManagerInterface: each method is empty or returns null or
 * false. A store-specific manager can extend it and override only what it supports. Any method a
 * subclass leaves alone keeps these defaults. The Google Play manager, for example, does not
 * override appexit, handleActivityResult, getResultString or the user-id methods.
 */
package com.prirolia.waochi.lib.purchase;

import android.app.Activity;
import android.content.Intent;

import com.prirolia.waochi.lib.devicebridge.PurchaseListener;
import com.prirolia.waochi.lib.devicebridge.RestoreListener;

import java.util.HashSet;

public class PurchaseManagerAdapter implements PurchaseManagerInterface{
    public static void main(String[] args) {
        
    }

    @Override
    public void startSetup(Activity activity, String base64EncodedPublicKey, HashSet<String> kanriYesSkulist,HashSet<String> kanriNoSkulist, boolean consumeFlag) {
    }

    @Override
    public void appexit() {

    }


    @Override
    public void restoreCallback() {

    }

    @Override
    public void restore(RestoreListener listener) {

    }

    @Override
    public HashSet<String> getRestoreSkuList() {
        return null;
    }

    @Override
    public String getCurrentSku() {
        return null;
    }

    @Override
    public void startKakinKanriYes(String sku,PurchaseListener purchaseListener) {

    }
    @Override
    public void startKakinKanriNo(String sku,PurchaseListener purchaseListener) {

    }

    @Override
    public String getPurchaseString() {
        return null;
    }

    @Override
    public String getResultString() {
        return null;
    }

    @Override
    public void onDestroy() {

    }


    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False tells the caller that the activity result was not handled here.
        return false;
    }

    @Override
    public void initiateGetUserIdRequest() {

    }

    @Override
    public String getCurrentUserId() {
        return null;
    }

    @Override
    public void setCurrentUserIdCallback(String currentUserId) {

    }

    @Override
    public boolean isInitialized() {
        // Any manager that keeps this default makes PurchaseBridge.isInitialized() report false,
        // so it never counts as ready.
        return false;
    }
}
