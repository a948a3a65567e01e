package com.meldatia.app.iplay;

import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test with movie.mp4, 100 s long, in a temporary folder, and the app's static state reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MovieTest
{
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Uri movie;

    @Before
    public void setUpMovie() throws Exception
    {
        App.reset();
        movie = App.video(folder.getRoot(), "movie.mp4", 100000);
    }
}
