package com.prirolia.waochi.lib.devicebridge;

import android.content.Intent;

/**
 * Receives the result of an intent started with DeviceBridgeActivity.startIntent().
 */
public interface IntentCallback {
    void onActivityResultCallback(int requestCode, int resultCode, Intent intent);
}
