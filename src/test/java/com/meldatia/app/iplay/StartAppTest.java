/*
 * Smoke test: opening the movie through App.view must start playback and build a menu grid of 9
 * cells. The printed lines report the launch, the grid and the position in the test output.
 */
package com.meldatia.app.iplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import org.junit.Test;

/**
 * The start command: Android launches VideoMainActivity with a VIEW intent for a video file.
 */
public class StartAppTest extends MovieTest
{
    @Test
    public void launchesAndPlays()
    {
        VideoMainActivity activity = App.view(movie);
        System.out.println("Launched VideoMainActivity with " + movie);
        GridView grid = App.grid(activity);
        System.out.println("Menu grid: " + grid.getAdapter().getCount() + " cells, "
                + (grid.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // Two seconds of looper time pass before playback is checked.
        App.idleFor(2000);
        System.out.println("Playing: " + activity.isPlaying() + " at " + activity.getCurrentPosition() + " of "
                + activity.getDuration() + " ms");
        assertTrue(activity.isPlaying());
        assertEquals(9, grid.getAdapter().getCount());
    }
}
