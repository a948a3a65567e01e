package com.meldatia.app.iplay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/**
 * Android's part in the tests: videos registered with ShadowMediaPlayer (1920x1080), the storage
 * permission, the main looper; and short ways to the player that the app made.
 */
final class App
{
    static Globals app()
    {
        return (Globals)RuntimeEnvironment.getApplication();
    }

    /** Static app state outlives a test in Robolectric's sandbox. */
    static void reset()
    {
        Globals.videoUri = null;
        Globals.resumePosition = -1;
        Globals.audioTrack = -1;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1920);
            ReflectionHelpers.setField(shadow, "videoHeight", 1080);
        });
    }

    static Uri video (File dir, String name, int durationMs) throws IOException
    {
        File file = new File(dir, name);
        file.createNewFile();
        Uri uri = Uri.fromFile(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return uri;
    }

    static void grant()
    {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
    }

    static VideoMainActivity launch (Intent intent)
    {
        VideoMainActivity activity = Robolectric.buildActivity(VideoMainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static VideoMainActivity view (Uri uri)
    {
        grant();
        return launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"));
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor (long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The player that the app handed to its video view. */
    static MediaPlayer player()
    {
        return GlVideoView.player;
    }

    static GridView grid (VideoMainActivity activity)
    {
        GridView grid = activity.findViewById(R.id.gridButtonsSBS);
        return grid.getVisibility() == android.view.View.VISIBLE ? grid : activity.findViewById(R.id.gridButtons);
    }

    static void menu (VideoMainActivity activity, int position)
    {
        GridView grid = grid(activity);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }
}
