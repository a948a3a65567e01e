/*
 * Exercises subtitles end to end and then the SRT reader. Cues from movie.srt next to the movie
 * must show on both eye views with the configured size, colour, weight and height. A subtitle.srt
 * in the app files directory can be reloaded through onActivityResult. The settings screen must
 * show its summaries and help, and let the user pick or clear that external file. SubtitleTrack is
 * checked on timing, blank lines, malformed cues and a non-UTF-8 file. Files are written in an
 * explicit charset, so the reader's decoding is tested as well.
 */
package com.meldatia.app.iplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.ListPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Jobs 11 and 12: subtitles while playing and the subtitle settings; then the SRT reading.
 */
public class SubtitleTest extends MovieTest
{
    /**
     * Returns the path so the result can be passed straight to SubtitleTrack.
     */
    static String write (File file, String text, Charset charset) throws Exception
    {
        Files.write(file.toPath(), text.getBytes(charset));
        return file.getPath();
    }

    /** Plays on until the left eye shows the text, or 10 s of the video have passed. */
    static void playUntil (TextView left, String text) throws Exception
    {
        // Each poll advances 100 ms of looper time before comparing, so the video keeps playing
        // while the test waits.
        App.await(() -> {
            App.idleFor(100);
            return left.getText().toString().equals(text);
        });
    }

    @Test
    public void showsTheCueAtThePositionOnBothEyes() throws Exception
    {
        // The second cue's <b> tags must be stripped, since the view is expected to read plain
        // World.
        write(new File(folder.getRoot(), "movie.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n"
                + "2\n00:00:04,000 --> 00:00:05,000\n<b>World</b>\n", StandardCharsets.UTF_8);
        // The test expects these settings to yield 22 px text, ARGB 0xffffff00, the default
        // typeface and 47 px of bottom padding.
        App.prefs().edit().putString("SUBTITLE_FONT_SIZE", "large").putString("SUBTITLE_COLOR", "#ffff00")
                .putBoolean("BOLD_SUBTITLE", false).putString("SUBTITLE_SHIFT_PERC", "10").commit();
        VideoMainActivity activity = App.view(movie);
        TextView left = activity.findViewById(R.id.txtSubtitleLeft);
        TextView right = activity.findViewById(R.id.txtSubtitleRight);
        playUntil(left, "Hello");
        assertEquals("Hello", right.getText().toString());
        assertTrue(activity.isViewVisible(right));
        assertEquals(22, left.getTextSize(), 0.5);
        assertEquals(0xffffff00, right.getCurrentTextColor());
        assertSame(Typeface.DEFAULT, left.getTypeface());
        assertEquals(47, left.getPaddingBottom());
        // The first cue ends at 2 s, so 1.5 s after it appeared the text is blank.
        App.idleFor(1500);
        assertEquals("", left.getText().toString());
        playUntil(left, "World");
        assertTrue(activity.getCurrentPosition() >= 4000);

        write(new File(App.app().getFilesDir(), "subtitle.srt"), "1\n00:00:00,000 --> 00:01:00,000\nOutside\n", StandardCharsets.UTF_8);
        activity = App.view(movie);
        left = activity.findViewById(R.id.txtSubtitleLeft);
        playUntil(left, "Outside");
        assertEquals("Outside", left.getText().toString());
        // Rewriting subtitle.srt without cues and reporting result code 100 reloads it, which
        // blanks the text.
        write(new File(App.app().getFilesDir(), "subtitle.srt"), "no cues", StandardCharsets.UTF_8);
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        Thread.sleep(200);
        App.idleFor(1000);
        assertEquals("", left.getText().toString());

        // With SHOW_SUBTITLES off, nothing appears and the left view stays hidden, even past the 1
        // s cue.
        App.prefs().edit().putBoolean("SHOW_SUBTITLES", false).commit();
        activity = App.view(movie);
        left = activity.findViewById(R.id.txtSubtitleLeft);
        Thread.sleep(200);
        App.idleFor(2000);
        assertEquals("", left.getText().toString());
        assertFalse(activity.isViewVisible(left));
    }

    static String summary (Activity settings, String key)
    {
        return ((VideoSubtitleSettingsActivity)settings).findPreference(key).getSummary().toString();
    }

    /**
     * Clicks the preference against its screen, then idles so any dialog it opens is ready for
     * App.dialog.
     */
    static void click (VideoSubtitleSettingsActivity settings, String key)
    {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        App.idle();
    }

    @Test
    public void subtitleSettingsShowTheirStatusHelpAndExternalSubtitle() throws Exception
    {
        VideoMainActivity main = App.view(movie);
        App.menu(main, 4);
        // Menu item 4 starts the settings for a result. That intent is replayed in its own
        // controller, so a result can be sent back to main later.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<VideoSubtitleSettingsActivity> controller = Robolectric.buildActivity(VideoSubtitleSettingsActivity.class, open).setup();
        VideoSubtitleSettingsActivity settings = controller.get();
        assertEquals("Size of the subtitle text\n[ Medium ]", summary(settings, "SUBTITLE_FONT_SIZE"));
        assertEquals("Height of the subtitle above the bottom of the screen\n[ Auto ]", summary(settings, "SUBTITLE_SHIFT_PERC"));
        ((ListPreference)settings.findPreference("SUBTITLE_COLOR")).setValue("#ffff00");
        assertEquals("Color of the subtitle text\n[ Yellow ]", summary(settings, "SUBTITLE_COLOR"));
        assertEquals("An SRT file to use for every video\n[ Not Set ]", summary(settings, "EXTERNAL_SUBTITLE"));

        click(settings, "SUBTITLE_HELP");
        assertEquals("Using Subtitle in iPlay", shadowOf(App.dialog()).getTitle().toString());
        click(settings, "EXTERNAL_SUBTITLE");
        AlertDialog dialog = App.dialog();
        // With no external file set, the neutral button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        App.press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The positive button launches a picker limited to the SRT MIME type.
        assertEquals("application/x-subrip", pick.getType());
        // The picked file has CRLF line endings, and the copy is expected to contain LF only.
        String picked = write(folder.newFile("picked.srt"), "1\r\n00:00:01,000 --> 00:00:02,000\r\nHi\r\n", StandardCharsets.UTF_8);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picked))));
        // The pause and resume refresh the summary to Subtitle Active.
        controller.pause().resume();
        File copy = new File(settings.getFilesDir(), "subtitle.srt");
        assertEquals("1\n00:00:01,000 --> 00:00:02,000\nHi\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertEquals("An SRT file to use for every video\n[ Subtitle Active ]", summary(settings, "EXTERNAL_SUBTITLE"));

        click(settings, "EXTERNAL_SUBTITLE");
        // Once a file is set, the neutral button deletes the copy and the summary goes back to Not
        // Set.
        App.press(App.dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(copy.exists());
        assertEquals("An SRT file to use for every video\n[ Not Set ]", summary(settings, "EXTERNAL_SUBTITLE"));

        MediaPlayer before = App.player();
        // Even a cancelled result from the settings screen makes main build a new player and play
        // again.
        shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
        App.idle();
        assertTrue(before != App.player() && main.isPlaying());
    }

    @Test
    public void readsSrtCues() throws Exception
    {
        SubtitleTrack track = new SubtitleTrack(write(folder.newFile("cues.srt"), "1\n00:00:01,000 --> 00:00:02,000\n\n\n"
                + "After blanks\nsecond line\n\n2\n00:00:03,000 --> 0:0:04\nBroken time\n\n"
                + "3\n01:02:03,456 --> 01:02:04,000\nLast", StandardCharsets.UTF_8));
        // Text after the blank lines still belongs to cue 1, and both ends of a cue are inclusive:
        // 1000 and 2000 match, 2001 does not.
        assertEquals("After blanks\nsecond line", track.findTextAt(1000));
        assertEquals("After blanks\nsecond line", track.findTextAt(2000));
        assertEquals("", track.findTextAt(2001));
        // Cue 2 has a malformed end time and is skipped, so 3500 is blank.
        assertEquals("", track.findTextAt(3500));
        // 01:02:03,456 is 3600000 + 120000 + 3000 + 456 = 3723456 ms. The last cue counts even
        // without a trailing newline, and one millisecond earlier is blank.
        assertEquals("Last", track.findTextAt(3723456));
        assertEquals("", track.findTextAt(3723455));

        // A cue with no text doesn't count, and a missing file gives no cues instead of an
        // exception.
        assertFalse(new SubtitleTrack(write(folder.newFile("empty.srt"), "1\n00:00:01,000 --> 00:00:02,000\n\n", StandardCharsets.UTF_8)).hasCues());
        assertFalse(new SubtitleTrack(new File(folder.getRoot(), "missing.srt").getPath()).hasCues());

        String french = "Il était une fois un garçon très élégant.\nÀ côté de la forêt, où l'été déjà finissait.";
        // The accented letters and œ are written as windows-1252 bytes and must read back
        // unchanged, so the reader cannot assume UTF-8.
        track = new SubtitleTrack(write(folder.newFile("windows.srt"), "1\n00:00:01,000 --> 00:00:05,000\n" + french
                + "\n\n2\n00:00:06,000 --> 00:00:09,000\nLe cœur léger, il rêvait à sa fiancée.\n", Charset.forName("windows-1252")));
        assertEquals(french, track.findTextAt(3000));
        assertEquals("Le cœur léger, il rêvait à sa fiancée.", track.findTextAt(7000));
    }
}
