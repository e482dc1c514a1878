package org.freedesktop.gstreamer;

import android.content.Context;

/**
 * Plain stand-in for the GStreamer Android SDK's initialiser, which no registry serves. The video
 * pipeline behind it is a renderer and is not rebuilt: under Robolectric the native libraries are
 * stood in for by instrumenting MainActivity and Player (robolectric.properties).
 */
public final class GStreamer {
    public static void init(Context context) throws Exception {
    }
}
