/*
 * Stand-in for the MoPub ad network's error codes, which are not rebuilt here.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
