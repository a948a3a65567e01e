package com.meldatia.app.iplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Jobs 1 to 3: the start screen, opening videos, and videos handed on by other apps (VIEW in
 * StartAppTest).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenVideosTest
{
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Uri first;
    Uri second;

    @Before
    public void setUp() throws Exception
    {
        App.reset();
        first = App.video(folder.getRoot(), "a.mp4", 60000);
        second = App.video(folder.getRoot(), "b.MKV", 60000);
        new File(folder.getRoot(), "notes.txt").createNewFile();
    }

    /** The MediaStore of a picker: its rows hold the _data path of a file. */
    public static class MediaStoreProvider extends ContentProvider
    {
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query (Uri uri, String[] columns, String selection, String[] args, String order)
        {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
            cursor.addRow(new Object[] { path });
            return cursor;
        }
        @Override public String getType (Uri uri) { return "video/mp4"; }
        @Override public Uri insert (Uri uri, ContentValues values) { return null; }
        @Override public int delete (Uri uri, String selection, String[] args) { return 0; }
        @Override public int update (Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static String label (GridView grid, int position)
    {
        ViewGroup cell = (ViewGroup)grid.getAdapter().getView(position, null, grid);
        return cell.getChildCount() > 1 ? ((TextView)cell.getChildAt(1)).getText().toString() : null;
    }

    static void grantAsked (VideoMainActivity activity, int result)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_VIDEO }, request.requestedPermissions);
        shadowOf(activity).clearNextStartedActivities();
        if (result == PackageManager.PERMISSION_GRANTED) App.grant();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
        App.idle();
    }

    @Test
    public void startScreenShowsTheMenuGrid()
    {
        VideoMainActivity activity = App.launch(new Intent(Intent.ACTION_MAIN));
        GridView grid = activity.findViewById(R.id.gridButtonsSBS);
        assertTrue(activity.isViewVisible(grid));
        assertEquals(3, grid.getNumColumns());
        assertEquals(activity.screenWidth / 3, grid.getLayoutParams().width);
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals("open", label(grid, 0));
        App.tap(activity, 160);
        assertEquals("Please click \"open\" button to load a video.", ShadowToast.getTextOfLatestToast());

        App.prefs().edit().putInt("TYPE", 5).putBoolean("SHOW_MENU_TEXT_VIDEO", false).commit();
        activity = App.launch(new Intent(Intent.ACTION_MAIN));
        grid = activity.findViewById(R.id.gridButtons);
        assertTrue(activity.isViewVisible(grid));
        assertFalse(activity.isViewIdVisible(R.id.gridButtonsSBS));
        assertEquals(9, grid.getNumColumns());
        assertNull(label(grid, 0));
    }

    @Test
    public void openAsksForPermissionThenPicksVideos()
    {
        VideoMainActivity activity = App.launch(new Intent(Intent.ACTION_MAIN));
        App.menu(activity, 0);
        grantAsked(activity, PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        grantAsked(activity, PackageManager.PERMISSION_GRANTED);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(second));
        App.idle();
        assertEquals(second, Globals.videoUri);
        assertTrue(activity.isPlaying());
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(activity.playlist));

        App.prefs().edit().putBoolean("VIDEO_USE_FILE_DIALOG", true).commit();
        App.menu(activity, 0);
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", pick.getType());
        ClipData picks = ClipData.newRawUri("", second);
        picks.addItem(new ClipData.Item(first));
        Intent result = new Intent();
        result.setClipData(picks);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        App.idle();
        assertEquals(second, Globals.videoUri);
        assertTrue(activity.isPlaying());
        assertEquals(Arrays.asList(second, first), activity.playlist);
    }

    @Test
    public void pickedContentUriPlaysWithTheVideosOfItsFolder()
    {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media.test");
        Uri picked = Uri.parse("content://media.test/video/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App.app(), picked), new ShadowMediaPlayer.MediaInfo(60000, 0));
        App.grant();
        VideoMainActivity activity = App.launch(new Intent(Intent.ACTION_MAIN));
        MediaStoreProvider.path = ((Uri)activity.listVideoFiles(folder.getRoot()).get(0)).getPath();
        App.menu(activity, 0);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        App.idle();
        assertTrue(activity.isPlaying());
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(activity.playlist));
        activity.playNext();
        assertEquals(activity.playlist.get(1), Globals.videoUri);
    }

    @Test
    public void playsVideosHandedOnByOtherApps()
    {
        VideoMainActivity activity = App.launch(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, second));
        assertFalse(activity.isPlaying());
        grantAsked(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(second, Globals.videoUri);
        assertTrue(activity.isPlaying());
        assertEquals(2, activity.playlist.size());

        activity = App.launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(second, first))));
        assertTrue(activity.isPlaying());
        assertEquals(Arrays.asList(second, first), activity.playlist);
    }
}
