/*
 * Names the two interstitial slots that callers can ask to show.
 */
package com.welnevel.videodownloader.ui;

public enum AdSlot {
    INTERSTITIAL, POSTITIAL,
}
