/*
 * Both methods wrap MediaMetadataRetriever.getScaledFrameAtTime at a time in microseconds, scaled
 * to fit w by h. getScaledFrame takes the closest frame, while getScaledSyncFrame takes the
 * nearest sync frame.
 */
package com.talvifen.journal.internal;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public abstract class FrameThumbnails {
    public static Bitmap getScaledFrame(MediaMetadataRetriever r, long us, int w, int h) {
        return r.getScaledFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST, w, h);
    }
    public static Bitmap getScaledSyncFrame(MediaMetadataRetriever r, long us, int w, int h) {
        return r.getScaledFrameAtTime(us, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, w, h);
    }
}
