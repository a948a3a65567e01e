/*
 * Checks how the video type and stretch shape the layout and the GL drawing: the type dialog and
 * its effect on orientation and the divider, the three-way stretch cycle, the zoom buttons, the
 * delayed-start countdown, the vertex data the renderer writes, and a full table of sizes per type
 * and stretch. Sizes are read from the static GlVideoView.instance as a triple of view width, view
 * height and container width. Several checks read private renderer and scene fields through
 * ReflectionHelpers, so renaming those fields breaks them. Type and stretch are set either through
 * the TYPE and STRETCH preferences before opening the movie, or from the menu while it plays.
 */
package com.meldatia.app.iplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.FloatBuffer;

/**
 * Jobs 7 to 10 and 20: the video type, stretch, zoom, delayed start and drawing; then the video
 * size of each type and stretch (computeVideoSize).
 */
public class ScreenTest extends MovieTest
{
    /**
     * Returns { view width, view height, container width }. For some types the view is twice the
     * container width, for example 3840 against 1920.
     */
    static int[] size (VideoMainActivity activity)
    {
        return new int[] { GlVideoView.instance.getLayoutParams().width, GlVideoView.instance.getLayoutParams().height,
                activity.findViewById(R.id.layoutVideosContainer).getLayoutParams().width };
    }

    /**
     * A row counts as marked when its view has a background. Rows are built without a parent view.
     */
    static boolean marked (ListAdapter rows, int position)
    {
        return rows.getView(position, null, null).getBackground() != null;
    }

    @Test
    public void typeDialogSetsTheType()
    {
        VideoMainActivity activity = App.view(movie);
        // Type 0, the default and the marked row 0, keeps sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        App.menu(activity, 1);
        ListAdapter rows = App.dialog().getListView().getAdapter();
        assertEquals(6, rows.getCount());
        assertTrue(marked(rows, 0));
        assertFalse(marked(rows, 3));
        // Choosing row 3 stores 3 in TYPE, keeps playing, frees the orientation, hides the
        // divider, and sizes the view 640×360 in a 320-wide container.
        shadowOf(App.dialog()).clickOnItem(3);
        App.idle();
        assertEquals(3, App.prefs().getInt("TYPE", -1));
        assertTrue(activity.isPlaying());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertFalse(activity.isViewIdVisible(R.id.dividerLine));
        assertArrayEquals(new int[] { 640, 360, 320 }, size(activity));

        // With SWAP_LR set, type 1 returns to sensor landscape, shows the divider, and the
        // renderer's scene takes up swapLeftRight.
        App.prefs().edit().putBoolean("SWAP_LR", true).commit();
        App.menu(activity, 1);
        shadowOf(App.dialog()).clickOnItem(1);
        App.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(activity.isViewIdVisible(R.id.dividerLine));
        assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getField(GlVideoView.instance.renderer, "scene"), "swapLeftRight"));
    }

    @Test
    public void stretchCyclesNoneFillCrop()
    {
        VideoMainActivity activity = App.view(movie);
        // Each menu press advances STRETCH by one mod 3 from 0. Value 1 gives 320×470, value 2
        // crops to 1671 wide, and 0 again gives 320×90, with playback kept running throughout.
        String[] messages = { "Video stretch enabled", "Video cropped to fit", "Video stretch disabled" };
        int[][] sizes = { { 320, 470, 320 }, { 1671, 470, 1671 }, { 320, 90, 320 } };
        for (int i = 0; i < 3; i++)
        {
            App.menu(activity, 2);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            assertEquals((i + 1) % 3, App.prefs().getInt("STRETCH", -1));
            assertArrayEquals(sizes[i], size(activity));
            assertTrue(activity.isPlaying());
        }
    }

    @Test
    public void zoomsFrom60To100Percent()
    {
        VideoMainActivity activity = App.view(movie);
        ViewGroup zoom = activity.findViewById(R.id.layoutZoom);
        assertTrue(activity.isViewVisible(zoom));
        // At 100 the increase button has no effect.
        zoom.getChildAt(2).performClick();
        assertEquals(100, App.prefs().getInt("VIDEO_ZOOM", 100));
        // Zoom moves in steps of 5, so eight presses reach 60 and the ninth is held at the floor.
        // The width is 320 × 0.60 = 192.
        for (int i = 0; i < 9; i++) zoom.getChildAt(0).performClick();
        assertEquals(60, App.prefs().getInt("VIDEO_ZOOM", 100));
        assertEquals(192, size(activity)[0]);
        // One step up gives 65%, and 320 × 0.65 = 208.
        zoom.getChildAt(2).performClick();
        assertEquals(208, size(activity)[0]);
        // Child 1 restores 100%, the full 320.
        zoom.getChildAt(1).performClick();
        assertEquals(320, size(activity)[0]);
    }

    @Test
    public void delayedStartCountsDownThenPlays() throws Exception
    {
        VideoMainActivity activity = App.launch(new Intent(Intent.ACTION_MAIN));
        // Without a loaded video this menu item only toasts.
        App.menu(activity, 3);
        assertEquals("No Video Loaded!", ShadowToast.getTextOfLatestToast());
        activity = App.view(movie);
        App.menu(activity, 3);
        AlertDialog dialog = App.dialog();
        // The dialog preselects row 2 and holds playback while open. The negative button closes it
        // and resumes.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        assertFalse(activity.isPlaying());
        App.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isPlaying());

        App.idleFor(3000);
        App.menu(activity, 3);
        // Row 0 with the neutral button starts a countdown over the paused video. The label passes
        // "Starting in 4." and then hides when playback starts again from 0.
        shadowOf(App.dialog()).clickOnItem(0);
        App.press(App.dialog(), DialogInterface.BUTTON_NEUTRAL);
        TextView countDown = activity.findViewById(R.id.txtCountDown);
        assertTrue(activity.isViewVisible(countDown));
        App.await(() -> countDown.getText().toString().startsWith("Starting in 4."));
        assertFalse(activity.isPlaying());
        App.await(activity::isPlaying);
        assertEquals(0, activity.getCurrentPosition());
        assertFalse(activity.isViewVisible(countDown));

        // activity was reassigned above, so a final copy is needed for the lambda.
        VideoMainActivity player = activity;
        for (Runnable startNow : new Runnable[] { () -> App.back(player), countDown::performClick })
        {
            App.menu(activity, 3);
            // The positive button starts a countdown. Both back and a tap on the label cut it
            // short, start playback at once and hide the label.
            App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(activity.isViewVisible(countDown));
            startNow.run();
            assertTrue(activity.isPlaying());
            assertFalse(activity.isViewVisible(countDown));
        }
    }

    /**
     * Sets the type and stretch with SWAP_LR on, opens the movie, runs the renderer's create and
     * draw callbacks with null GL arguments, and copies the scene's vertex buffer from 0 to its
     * limit. Each vertex is four floats, x, y, s, t, so each quad takes 16 values.
     */
    float[] draw (int type, int stretch)
    {
        App.prefs().edit().putInt("TYPE", type).putInt("STRETCH", stretch).putBoolean("SWAP_LR", true).commit();
        App.view(movie);
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(GlVideoView.instance, "renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        FloatBuffer vertices = ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "scene"), "vertices");
        float[] quads = new float[vertices.limit()];
        vertices.position(0);
        vertices.get(quads);
        return quads;
    }

    @Test
    @Config(qualifiers = "w2400dp-h1080dp-land")
    public void drawsOnceTwiceOrSwapped()
    {
        // Type 0 with stretch 2 draws two quads, one over x −1..0 and one over 0..1. The left quad
        // samples s −0.1875..0.8125 and the right quad samples s 0.1875..1.1875, each one
        // texture-width wide.
        assertArrayEquals(new float[] { -1, -1, -0.1875f, 0, 0, -1, 0.8125f, 0, -1, 1, -0.1875f, 1, 0, 1, 0.8125f, 1,
                0, -1, 0.1875f, 0, 1, -1, 1.1875f, 0, 0, 1, 0.1875f, 1, 1, 1, 1.1875f, 1 }, draw(0, 2), 1e-4f);
        // Types 1 and 2 give the same pair of quads. The left screen half samples s 0.5..1 and the
        // right half samples 0..0.5, the halves swapped by SWAP_LR.
        float[] swapped = { -1, -1, 0.5f, 0, 0, -1, 1, 0, -1, 1, 0.5f, 1, 0, 1, 1, 1, 0, -1, 0, 0, 1, -1, 0.5f, 0, 0, 1, 0, 1, 1, 1, 0.5f, 1 };
        assertArrayEquals(swapped, draw(1, 0), 0);
        assertArrayEquals(swapped, draw(2, 0), 0);
        // Types 3 and 5 draw a single full-screen quad over the whole texture, so SWAP_LR has no
        // effect on them.
        float[] once = { -1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1 };
        assertArrayEquals(once, draw(3, 0), 0);
        assertArrayEquals(once, draw(5, 0), 0);
    }

    @Test
    @Config(qualifiers = "w2400dp-h1080dp-land")
    public void videoSizeFollowsTypeAndStretch()
    {
        // Indexed [stretch][type], each entry a triple of view width, view height and container
        // width on a 2400×1080 landscape screen.
        int[][][] sizes = {
            { { 2400, 675, 2400 }, { 1920, 1080, 1920 }, { 1920, 540, 1920 }, { 3840, 2160, 1920 }, { 3840, 1080, 1920 }, { 1920, 1080, 1920 } },
            { { 2400, 1080, 2400 }, { 2400, 1080, 2400 }, { 2400, 1080, 2400 }, { 4800, 1080, 2400 }, { 4800, 1080, 2400 }, { 2400, 1080, 2400 } },
            { { 3840, 1080, 3840 }, { 1920, 1080, 1920 }, { 1920, 540, 1920 }, { 3840, 2160, 1920 }, { 3840, 1080, 1920 }, { 1920, 1080, 1920 } } };
        for (int stretch = 0; stretch < 3; stretch++)
            for (int type = 0; type < 6; type++)
            {
                App.prefs().edit().putInt("TYPE", type).putInt("STRETCH", stretch).commit();
                VideoMainActivity activity = App.view(movie);
                // The message names the failing pair, since one loop checks all 18.
                assertArrayEquals("type " + type + ", stretch " + stretch, sizes[stretch][type], size(activity));
            }
    }
}
