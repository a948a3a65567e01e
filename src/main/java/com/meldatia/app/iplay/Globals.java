package com.meldatia.app.iplay;

import android.app.Application;
import android.net.Uri;

/**
 * Static state is process-wide and lost when the process restarts.
 */
public class Globals extends Application {
    public static Uri videoUri;
    /**
     * Both start at -1, for none, until assigned.
     */
    public static Integer resumePosition = -1;
    public static Integer audioTrack = -1;
}
