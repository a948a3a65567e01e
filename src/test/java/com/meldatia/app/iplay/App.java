package com.meldatia.app.iplay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;

/**
 * Android's part in the tests: videos registered with ShadowMediaPlayer (1920x1080), the storage
 * permission, the user's touches and keys, the main looper; and short ways to what the app made.
 */
final class App
{
    static Globals app()
    {
        return (Globals)RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Static app state outlives a test in Robolectric's sandbox. */
    static void reset()
    {
        Globals.videoUri = null;
        Globals.resumePosition = -1;
        Globals.audioTrack = -1;
        GlVideoView.instance = null;
        GlVideoView.player = null;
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

    /** Waits for work posted from another thread (a subtitle load, a timer). */
    static void await (java.util.function.BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(100);
            idle();
        }
    }

    /** The player that the app handed to its video view. */
    static MediaPlayer player()
    {
        return GlVideoView.player;
    }

    static GridView grid (VideoMainActivity activity)
    {
        GridView grid = activity.findViewById(R.id.gridButtonsSBS);
        return grid.getVisibility() == View.VISIBLE ? grid : activity.findViewById(R.id.gridButtons);
    }

    /** A click on a cell of the menu grid, which a Back press brings back where it hid itself. */
    static void menu (VideoMainActivity activity, int position)
    {
        if (!activity.isViewIdVisible(R.id.gridButtons) && !activity.isViewIdVisible(R.id.gridButtonsSBS))
            back(activity);
        GridView grid = grid(activity);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        idle();
    }

    static AlertDialog dialog()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press (AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        idle();
    }

    static void tap (VideoMainActivity activity, float x)
    {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
        idleFor(500);
    }

    static void swipe (VideoMainActivity activity, float dx)
    {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160 + dx / 2, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 160 + dx, 100, 0));
        idle();
    }

    static void key (VideoMainActivity activity, int keyCode)
    {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    /** A Back press a while after the last one: the app drops one within 200 ms by the wall clock. */
    static void back (VideoMainActivity activity)
    {
        try { Thread.sleep(250); } catch (InterruptedException ignore) { }
        idleFor(250);
        key(activity, KeyEvent.KEYCODE_BACK);
    }

    static void wheel (VideoMainActivity activity, float amount)
    {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, amount);
        long t = SystemClock.uptimeMillis();
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
                0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_MOUSE, 0));
        idle();
    }

    /** A headset's media button, as the system hands it to the app's media session. */
    static void mediaButton (VideoMainActivity activity, int keyCode)
    {
        MediaSession session = ReflectionHelpers.getField(activity, "mediaSession");
        Object stub = ReflectionHelpers.getField(session, "mCbStub");
        ReflectionHelpers.callInstanceMethod(stub, "onMediaButtonFromController",
                ClassParameter.from(String.class, "android"), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1000),
                ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))));
        idle();
    }

    /** A button of the app's MediaController: mPauseButton, mNextButton or mPrevButton. */
    static void controller (VideoMainActivity activity, String button)
    {
        View view = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mediaController"), button);
        view.performClick();
        idle();
    }
}
