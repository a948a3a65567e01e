/*
 * Drives VideoMainActivity under Robolectric to check playback: pausing and resuming, seeking in
 * fixed steps from several inputs, moving along the playlist, choosing an audio track, reacting to
 * a noisy-audio broadcast, focus loss, lifecycle pauses and rotation, and reporting decoder
 * errors. Each test opens the shared movie through App helpers, advances the main looper with
 * App.idle or App.idleFor, and reads state back from the activity, Globals, the preferences and
 * Robolectric shadows. Preferences are written with commit and take effect on the next input, so
 * several tests change a setting midway and then repeat an action. The last test calls the
 * playlist helpers directly with a fixed Random to pin down their ordering rules.
 */
package com.meldatia.app.iplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Jobs 4 to 6 and 17 to 19: play and pause, seeking, the playlist, audio tracks, interruptions and
 * playback errors; then the playlist's rules.
 */
public class PlaybackTest extends MovieTest
{
    /** A decoder that finds a video track and two audio tracks, English and undefined. */
    @Implements(MediaPlayer.class)
    public static class TwoAudioTracks extends ShadowMediaPlayer
    {
        /**
         * Index last passed to selectTrack. It is static so the test can read and reset it through
         * the class without reaching the shadow instance, and it starts at -1 so a missing
         * selection shows up. It is not reset between tests by itself, which is why the audio test
         * clears it by hand.
         */
        static int selected = -1;

        /**
         * Builds a TrackInfo through reflection from a track type and a MediaFormat that carries
         * only the language key.
         */
        static MediaPlayer.TrackInfo track (int type, String language)
        {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_LANGUAGE, language);
            return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
        }

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo()
        {
            // Index 0 is the video, so the two audio tracks sit at indexes 1 and 2. The dialog
            // lists only audio tracks, so its item 1 maps to track 2.
            return new MediaPlayer.TrackInfo[] { track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und"),
                    track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "eng"),
                    track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "und") };
        }

        @Implementation
        protected void selectTrack (int index)
        {
            selected = index;
        }
    }

    /**
     * Pausing must store the position in Globals.resumePosition, and DPAD_CENTER must resume from
     * exactly that position even after 3 s of idling. The second round checks that the play/pause
     * media button and the controller's pause button toggle the same way, allowing 100 ms of
     * drift.
     */
    @Test
    public void pauseKeepsThePositionAndPlayResumesFromIt()
    {
        VideoMainActivity activity = App.view(movie);
        App.idleFor(3000);
        App.tap(activity, 160);
        assertFalse(activity.isPlaying());
        int position = activity.getCurrentPosition();
        assertEquals(position, (int)Globals.resumePosition);
        App.idleFor(3000);
        App.key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.isPlaying());
        assertEquals(position, activity.getCurrentPosition());

        App.mediaButton(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(activity.isPlaying());
        position = activity.getCurrentPosition();
        // mPauseButton toggles, so here it resumes what the media button paused.
        App.controller(activity, "mPauseButton");
        assertTrue(activity.isPlaying());
        assertEquals(position, activity.getCurrentPosition(), 100);
    }

    /**
     * The movie is 100000 ms long, as the clamp at the end shows, so one twentieth is 5000 ms per
     * step.
     */
    @Test
    public void seeksByATwentiethOfTheLength()
    {
        VideoMainActivity activity = App.view(movie);
        activity.pause();
        activity.seekTo(0);
        // Volume keys don't seek until VIDEO_VOLUME_KEY_NAV is set, so the position stays at 0.
        App.key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, activity.getCurrentPosition());
        App.prefs().edit().putBoolean("VIDEO_VOLUME_KEY_NAV", true).commit();

        // Five inputs each step forward once: swipe -150, DPAD right, wheel -1, the next media
        // button and volume up. The back array mirrors them in the same order.
        Runnable[] forward = { () -> App.swipe(activity, -150), () -> App.key(activity, KeyEvent.KEYCODE_DPAD_RIGHT),
                () -> App.wheel(activity, -1), () -> App.mediaButton(activity, KeyEvent.KEYCODE_MEDIA_NEXT),
                () -> App.key(activity, KeyEvent.KEYCODE_VOLUME_UP) };
        Runnable[] back = { () -> App.swipe(activity, 150), () -> App.key(activity, KeyEvent.KEYCODE_DPAD_LEFT),
                () -> App.wheel(activity, 1), () -> App.mediaButton(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS),
                () -> App.key(activity, KeyEvent.KEYCODE_VOLUME_DOWN) };
        // Forward steps add up: after input i the position is 5000 × (i + 1), so it ends at 25000
        // after all five.
        for (int i = 0; i < forward.length; i++)
        {
            forward[i].run();
            assertEquals(5000 * (i + 1), activity.getCurrentPosition());
        }
        // Starting at 25000, back input i lands at 20000 − 5000 × i, so the fifth input (i = 4)
        // returns to 0.
        for (int i = 0; i < back.length; i++)
        {
            back[i].run();
            assertEquals(20000 - 5000 * i, activity.getCurrentPosition());
        }
        // A step back from 0 is clamped at 0 and never goes negative.
        back[1].run();
        assertEquals(0, activity.getCurrentPosition());
        // From 98000 a full step would pass the end, so the seek is clamped to 100000. The idle
        // lets the seek to 98000 settle first.
        activity.seekTo(98000);
        App.idle();
        forward[1].run();
        assertEquals(100000, activity.getCurrentPosition());
    }

    /**
     * Two more videos in the folder make a three-entry playlist. Index arithmetic mod 3 names the
     * entry after movie wherever the listing put it; for example, with movie at index 2 the next
     * entry is index 0.
     */
    @Test
    public void playlistMovesByControllerEdgeTapsAndEndAction() throws Exception
    {
        App.video(folder.getRoot(), "other.mp4", 100000);
        App.video(folder.getRoot(), "third.webm", 100000);
        VideoMainActivity activity = App.view(movie);
        ArrayList list = activity.playlist;
        assertEquals(3, list.size());
        int i = list.indexOf(movie);
        App.controller(activity, "mNextButton");
        // The next button must both switch Globals.videoUri and keep playing.
        assertEquals(list.get((i + 1) % 3), Globals.videoUri);
        assertTrue(activity.isPlaying());
        App.controller(activity, "mPrevButton");
        assertEquals(movie, Globals.videoUri);

        // With VIDEO_EDGE_NAV set, a tap 5 px from the right edge goes to the next video and a tap
        // 5 px from the left goes back. A centre tap pauses and a second centre tap resumes.
        App.prefs().edit().putBoolean("VIDEO_EDGE_NAV", true).commit();
        App.tap(activity, activity.screenWidth - 5);
        assertEquals(list.get((i + 1) % 3), Globals.videoUri);
        App.tap(activity, 5);
        assertEquals(movie, Globals.videoUri);
        App.tap(activity, activity.screenWidth / 2);
        assertFalse(activity.isPlaying());
        App.tap(activity, activity.screenWidth / 2);

        // Idling 100500 ms lets the 100000 ms video reach its end. With the default end action the
        // player advances to the next entry and keeps playing.
        App.idleFor(100500);
        assertEquals(list.get((i + 1) % 3), Globals.videoUri);
        assertTrue(activity.isPlaying());
        // RANDOM must land on a different video, LOOP must replay the same one and keep playing,
        // and STOP must halt and show the menu grid.
        App.prefs().edit().putString("END_ACTION", "RANDOM").commit();
        Uri current = Globals.videoUri;
        App.idleFor(100500);
        assertNotEquals(current, Globals.videoUri);
        App.prefs().edit().putString("END_ACTION", "LOOP").commit();
        current = Globals.videoUri;
        App.idleFor(100500);
        assertEquals(current, Globals.videoUri);
        assertTrue(activity.isPlaying());
        App.prefs().edit().putString("END_ACTION", "STOP").commit();
        App.idleFor(100500);
        assertFalse(activity.isPlaying());
        assertTrue(activity.isViewVisible(App.grid(activity)));
    }

    @Test
    @Config(shadows = TwoAudioTracks.class)
    public void offersTheAudioTracksAndKeepsTheChoice()
    {
        VideoMainActivity activity = App.view(movie);
        // Opening a video whose decoder reports several audio tracks shows a chooser. The English
        // track is labelled with its code in upper case, and the undefined one has no tag.
        assertEquals("Select Audio Track", shadowOf(App.dialog()).getTitle().toString());
        assertEquals(Arrays.asList("Audio Track 1 [ENG]", "Audio Track 2"),
                Arrays.asList(Arrays.stream(shadowOf(App.dialog()).getItems()).map(Object::toString).toArray()));
        // Item 1 is the second audio track, which is index 2 overall because index 0 is the video.
        shadowOf(App.dialog()).clickOnItem(1);
        assertEquals(2, TwoAudioTracks.selected);
        App.dialog().dismiss();
        // Clearing the record and then calling btnZoomOutClicked shows that the stored choice,
        // track 2, is applied again without reopening the dialog.
        TwoAudioTracks.selected = -1;
        activity.btnZoomOutClicked(null);
        assertEquals(2, TwoAudioTracks.selected);
        assertFalse(App.dialog().isShowing());
    }

    @Test
    public void interruptionsPauseAndResume()
    {
        // The activity is built by hand instead of through App.view so the test keeps the
        // ActivityController for pause, resume and configuration changes. Permissions are granted
        // before setup.
        ActivityController<VideoMainActivity> controller = Robolectric.buildActivity(VideoMainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(movie, "video/mp4"));
        App.grant();
        VideoMainActivity activity = controller.setup().get();
        App.idleFor(1000);
        // A becoming-noisy broadcast must pause playback and toast the headphone message.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        App.idle();
        assertFalse(activity.isPlaying());
        assertEquals("Headphone unplugged?\nPausing video...", ShadowToast.getTextOfLatestToast());

        activity.start();
        AudioManager audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener is taken from the last focus request that the shadow AudioManager recorded,
        // so the activity must request focus when it starts. Transient loss pauses, and regaining
        // focus resumes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(activity.isPlaying());

        App.idleFor(2000);
        // A lifecycle pause saves the position to Globals.resumePosition, and 2 s after resume the
        // position is still exactly that value.
        controller.pause();
        int position = activity.getCurrentPosition();
        assertFalse(activity.isPlaying());
        assertEquals(position, (int)Globals.resumePosition);
        controller.resume();
        App.idleFor(2000);
        assertEquals(position, activity.getCurrentPosition());

        // Rotating to landscape must create a different MediaPlayer and keep playing within 100 ms
        // of the saved position. It must also recompute the screen size so that the width exceeds
        // the height.
        MediaPlayer before = App.player();
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = activity.getResources().getConfiguration();
        controller.configurationChange(landscape);
        App.idle();
        assertNotEquals(before, App.player());
        assertTrue(activity.isPlaying());
        assertEquals(position, activity.getCurrentPosition(), 100);
        assertTrue(activity.screenWidth > activity.screenHeight);
    }

    @Test
    public void reportsAPlaybackErrorOncePerVideo()
    {
        VideoMainActivity activity = App.view(movie);
        // The first unknown-error callback shows the unsupported-format toast.
        shadowOf(App.player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        App.idle();
        assertEquals("This video format may not be fully supported!", ShadowToast.getTextOfLatestToast());
        int shown = ShadowToast.shownToastCount();
        activity.btnFullscreenClicked(null);
        // A repeat error on the same video after btnFullscreenClicked adds no toast and leaves the
        // position at 0.
        shadowOf(App.player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        App.idle();
        assertEquals(shown, ShadowToast.shownToastCount());
        assertEquals(0, activity.getCurrentPosition());
    }

    @Test
    public void playlistRules() throws Exception
    {
        Uri other = App.video(folder.getRoot(), "other.MKV", 1000);
        // A non-video file in the folder must not join the playlist.
        new java.io.File(folder.getRoot(), "notes.txt").createNewFile();
        VideoMainActivity activity = App.launch(new Intent(Intent.ACTION_MAIN));
        // A null list gives null back. With true the given list returns unchanged, remote URI
        // included. With false the http URI is dropped, and only movie and the upper-case .MKV
        // video remain.
        assertNull(activity.expandPlaylist(null, false));
        ArrayList given = new ArrayList(Arrays.asList(other, Uri.parse("http://example.invalid/x.mp4")));
        assertEquals(given, activity.expandPlaylist(given, true));
        ArrayList twice = new ArrayList(Arrays.asList(movie, other, Uri.parse("http://example.invalid/x.mp4")));
        ArrayList expanded = activity.expandPlaylist(twice, false);
        assertEquals(2, expanded.size());
        assertTrue(expanded.containsAll(Arrays.asList(movie, other)));

        Uri third = Uri.parse("file:///elsewhere/third.mp4");
        // A one-entry playlist has no next and no previous.
        activity.playlist = new ArrayList(Arrays.asList(movie));
        assertNull(activity.getNextUri(movie, false));
        assertNull(activity.getPreviousUri(movie));
        activity.playlist = new ArrayList(Arrays.asList(movie, other, third));
        Globals.videoUri = movie;
        // Without random play, next wraps from the last entry to the first, an unlisted URI falls
        // back to the first entry, and previous wraps from the first entry to the last.
        assertEquals(other, activity.getNextUri(movie, false));
        assertEquals(movie, activity.getNextUri(third, false));
        assertEquals(movie, activity.getNextUri(Uri.parse("file:///unlisted.mp4"), false));
        assertEquals(third, activity.getPreviousUri(movie));
        // random play takes the drawn video, or the next or previous one where it draws the current
        int[] draw = { 1 };
        // Overriding nextInt fixes every draw, so the random choice is predictable.
        activity.randomGenerator = new Random() {
            @Override public int nextInt (int bound) { return draw[0]; }
        };
        // getPreviousUri takes no flag, so random mode reaches it only through the END_ACTION
        // preference.
        App.prefs().edit().putString("END_ACTION", "RANDOM").commit();
        // Draw 1 is other, which differs from movie, so it is returned. Draw 2 is third. Draw 0 is
        // movie itself, so next moves one forward to other and previous wraps back to third.
        assertEquals(other, activity.getPreviousUri(movie));
        draw[0] = 2;
        assertEquals(third, activity.getNextUri(movie, true));
        draw[0] = 0;
        assertEquals(other, activity.getNextUri(movie, true));
        assertEquals(third, activity.getPreviousUri(movie));
    }
}
