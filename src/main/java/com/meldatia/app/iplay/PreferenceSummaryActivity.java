/*
 * Keeps each preference's summary as a fixed first line plus a second bracketed line showing its
 * current value, for the keys that subclasses list in editTextKeys and listKeys. All summaries are
 * rebuilt in onResume, and while the screen is in front a shared-preference listener rebuilds only
 * the one for the key that changed. The listener is registered in onResume and removed in onPause,
 * so updates reach the screen only while it is visible.
 */
package com.meldatia.app.iplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

@SuppressWarnings({"deprecation", "RedundantSuppression"})
public abstract class PreferenceSummaryActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    // Both key arrays start empty, so a subclass that fills neither gets no summary updates; they
    // must be set before onResume runs.
    String[] editTextKeys = new String[0];
    String[] listKeys = new String[0];
    // Lets anonymous listeners in subclasses reach the activity, since inside them "this" is the
    // listener.
    Context context = this;

    @SuppressWarnings({"SameParameterValue", "RedundantSuppression"})
    void updateListSummary (String key)
    {
        // Only the first line of the summary is kept before the selected entry is appended, so
        // repeated refreshes replace the old value instead of stacking it; "Font size\n[ Small ]"
        // becomes "Font size", then "Font size\n[ Large ]".
        ListPreference lst = (ListPreference)(getPreferenceScreen().findPreference(key));
        String summary = (String)(lst.getSummary());
        summary = summary.split("\n")[0];
        summary = summary + "\n[ " + lst.getEntry() + " ]";
        lst.setSummary (summary);
    }

    void updateEditTextSummary (String key)
    {
        Preference pref = getPreferenceScreen().findPreference(key);
        String[] summaryLines = ((String)pref.getSummary()).split("\n");
        // Keys that do not belong to an EditTextPreference are left unchanged.
        if (pref instanceof EditTextPreference)
        {
            EditTextPreference txtPref = (EditTextPreference)pref;
            String value = txtPref.getText();   // this is the same as shared.getString()
            value = value.trim();
            // A value that is only whitespace counts as empty and is shown as "Not Set".
            if (value.isEmpty()) pref.setSummary(summaryLines[0] + "\n[ Not Set ]");
            else pref.setSummary(summaryLines[0] + "\n[ " + value + " ]");
        }
    }

    void refreshSummaries (String key)
    {
        // A null key refreshes every listed preference; otherwise only the matching one is
        // updated.
        for (String listedKey : editTextKeys) if (key==null || listedKey.equals(key)) updateEditTextSummary(listedKey);
        for (String listedKey : listKeys) if (key==null || listedKey.equals(key)) updateListSummary(listedKey);
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // The keep-screen-on flag is added before super.onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilds everything first, because changes made while paused reached no listener.
        refreshSummaries(null);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPrefs, String key)
    {
        Preference pref = getPreferenceScreen().findPreference(key);
        // Changes to keys with no preference on this screen are ignored.
        if (pref==null) return;
        refreshSummaries(key);
    }
}
