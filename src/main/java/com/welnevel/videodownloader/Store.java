/*
 * Stores a build can target; AppConfig picks one for this build.
 */
package com.welnevel.videodownloader;

public enum Store {

    GOOGLE_PLAY, UNKNOWN

}
