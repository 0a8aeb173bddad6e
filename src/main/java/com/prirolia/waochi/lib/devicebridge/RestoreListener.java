/*
 * Single no-argument callback an implementer provides to receive a restore notification.
 */
package com.prirolia.waochi.lib.devicebridge;

public interface RestoreListener {
    void restoreCallback();
}
