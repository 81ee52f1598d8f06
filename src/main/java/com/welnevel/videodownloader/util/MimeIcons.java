/*
 * Maps a MIME type to one of two icon drawables.
 */
package com.welnevel.videodownloader.util;

import com.free.video.save.app.R;

public class MimeIcons {

    public static int getIconFor(String mimeType) {
        // A null or non-video type, such as "audio/mpeg", gets the other icon.
        return mimeType != null && mimeType.startsWith("video/") ? R.drawable.ic_mime_video : R.drawable.ic_mime_other;
    }
}
