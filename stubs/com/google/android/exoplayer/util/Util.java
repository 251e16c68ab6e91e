// Stand-in for ExoPlayer r1: Util, here only getUserAgent.
package com.google.android.exoplayer.util;

import android.content.Context;
import android.os.Build;

public final class Util {

    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        // Omits the "/versionName" that ExoPlayer puts after applicationName.
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/r1";
    }
}
