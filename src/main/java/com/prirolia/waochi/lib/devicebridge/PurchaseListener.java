/*
 * Result codes delivered through purchaseCallback, with SUCCESS as 0 and each ERROR_ code
 * positive.
 */
package com.prirolia.waochi.lib.devicebridge;

public interface PurchaseListener {
    int SUCCESS = 0;
    int ERROR_IAB_INIT = 1;
    int ERROR_QUERY_INVENTORY = 1;
    int ERROR_WHILE_CONSUMING = 2;
    int ERROR_PURCHASING = 3;
    int ERROR_ALREADY_OWNED = 4;
    int ERROR_USER_CANCELLED = 5;
    int ERROR_USER_PENDING = 6;
    void purchaseCallback(int result);
}
