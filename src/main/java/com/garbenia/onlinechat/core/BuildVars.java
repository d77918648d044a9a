package com.garbenia.onlinechat.core;

import android.os.Build;

/**
 * Build-wide switches.
 */
public class BuildVars {
    /** Image links in chat messages are shown as previews (ChatImageViewer). */
    public static final boolean IMAGE_PREVIEW = true;
    /**
     * The push websocket uses OkHttp (PushListner), which needs API 21; older devices use
     * nv-websocket-client (PushListnerApi19).
     */
    public static final boolean USE_NEW_WEBSOCKET = Build.VERSION.SDK_INT >= 21;
}
