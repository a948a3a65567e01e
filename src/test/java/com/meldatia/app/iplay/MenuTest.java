package com.meldatia.app.iplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Jobs 13 to 16: video settings, help, share and exit.
 */
public class MenuTest extends MovieTest
{
    VideoMainActivity main;

    @Before
    public void setUp()
    {
        main = App.view(movie);
    }

    @Test
    public void videoSettingsApplyWhenComingBack()
    {
        App.prefs().edit().putInt("TYPE", 1).commit();
        main = App.view(Globals.videoUri);
        App.menu(main, 6);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        VideoSettingsActivity settings = Robolectric.buildActivity(VideoSettingsActivity.class, open).setup().get();
        for (String key : new String[] { "END_ACTION", "VIDEO_EDGE_NAV", "VIDEO_VOLUME_KEY_NAV",
                "VIDEO_USE_FILE_DIALOG", "PROMPT_MULTI_AUDIO", "SHOW_MENU_TEXT_VIDEO" })
            assertNotNull(key, settings.findPreference(key));
        settings.findPreference("INFO").performClick(settings.getPreferenceScreen());
        ListView list = settings.findViewById(android.R.id.list);
        assertEquals(list.getAdapter().getCount() - 1, shadowOf(list).getSmoothScrolledPosition());
        ((CheckBoxPreference)settings.findPreference("SWAP_LR")).setChecked(true);

        MediaPlayer before = App.player();
        shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
        App.idle();
        assertTrue(before != App.player() && main.isPlaying());
        assertTrue(ReflectionHelpers.getField(ReflectionHelpers.getField(GlVideoView.instance.renderer, "scene"), "swapLeftRight"));
    }

    @Test
    public void helpShowsItsDialog()
    {
        App.menu(main, 5);
        assertEquals("iPlay Help", shadowOf(App.dialog()).getTitle().toString());
        assertTrue(shadowOf(App.dialog()).getMessage().toString().startsWith("ABOUT"));
    }

    @Test
    public void shareOffersTheStoreLink()
    {
        App.menu(main, 7);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.meldatia.app.iplay", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exitOffersTheOtherAppAndCancelStays()
    {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.app.iphotovr";
        shadowOf(main.getPackageManager()).installPackage(installed);
        App.menu(main, 8);
        AlertDialog dialog = App.dialog();
        assertEquals("Get SBS for Web", shadowOf(dialog).getTitle().toString());
        assertEquals("GET IT", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("EXIT", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        App.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing() || main.isFinishing());

        // Once the controls hide, Back shows them, and while they show offers it too
        App.idleFor(5000);
        App.back(main);
        assertTrue(main.isViewIdVisible(R.id.gridButtonsSBS) && App.dialog() == dialog);
        App.back(main);
        assertTrue(App.dialog() != dialog && App.dialog().isShowing());
        // GET IT opens the store page, then exits as EXIT does: System.exit would end the test JVM

        main.openStorePage("http://play.google.com/store/apps/details?id=com.example.app.iwebvrtrial");
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
    }
}
