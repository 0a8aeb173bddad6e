package com.prirolia.waochi.lib.devicebridge.sound;

/**
 * Told by Recorder when the average level rises above its limit, stays there, and falls back.
 */
public interface NoiseHandler {
    void onStartNoise(float avg);
    void onNoising(float avg);
    void onEndNoise(float avg);
}
