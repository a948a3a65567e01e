/*
 * Settings screen built from the video preference resource, whose INFO item scrolls the list to
 * its last row.
 */
package com.meldatia.app.iplay;

import android.os.Bundle;
import android.preference.Preference;
import android.widget.ListView;

public class VideoSettingsActivity extends PreferenceSummaryActivity
{
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.video_preferences);

        // goto bottom on click
        findPreference("INFO").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick (Preference pref)
            {
                ListView lst = findViewById(android.R.id.list);
                // Returning false leaves the preference's default click handling in place after
                // the scroll.
                lst.smoothScrollToPosition(lst.getAdapter().getCount()-1);
                return false;
            }
        });
    }
}
