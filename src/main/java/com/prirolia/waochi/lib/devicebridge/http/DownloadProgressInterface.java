package com.prirolia.waochi.lib.devicebridge.http;

/**
 * Told by HttpRequest how many bytes of the body have been read, out of how many.
 */
public interface DownloadProgressInterface {
    void setProgressParam(float currentByte, float totalByte);
}
