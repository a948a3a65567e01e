/*
 * Subtitle settings screen: it shows list summaries for subtitle shift, font size and color, and
 * manages one external subtitle copied into the app's private files as "subtitle.srt". Picking a
 * file starts a document chooser with request code 10; onActivityResult reads the chosen content
 * and writes it to that file. The external subtitle summary reports whether that file exists. The
 * CLEAR button deletes it. Since Android calls onActivityResult before onResume, the onResume
 * refresh shows the new status after a pick.
 */
package com.meldatia.app.iplay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class VideoSubtitleSettingsActivity extends PreferenceSummaryActivity
{
    private SharedPreferences sharedPrefs;

    /**
     * Every line, the last one included, ends with "\n", so the copy uses "\n" line endings
     * whatever the source used.
     */
    private String readTextFile (Uri uri) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream))))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    private void pickSubtitleFile()
    {
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // Android Q and later filter the chooser by the SubRip MIME type; older versions show all
        // file types.
        getContentIntent.setType(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q ? "application/x-subrip" : "*/*");
        // Request code 10 must match the check in onActivityResult.
        startActivityForResult(getContentIntent, 10);
    }

    @Override
    void refreshSummaries (String key)
    {
        super.refreshSummaries(key);

        // Runs after the listed keys are refreshed, so the external subtitle line is updated on
        // every refresh, whatever key changed.
        Preference pref = getPreferenceScreen().findPreference("EXTERNAL_SUBTITLE");
        String summary = (String)(pref.getSummary());

        // eliminate tail status
        String[] summaryLines = summary.split("\n");
        // Dropping everything after the first line stops status lines from piling up across
        // refreshes.
        summary = summaryLines[0];

        // add status
        if (hasSubtitleFile()) summary = summary + "\n[ Subtitle Active ]";
        else summary = summary + "\n[ Not Set ]";
        pref.setSummary (summary);
    }

    boolean hasSubtitleFile()
    {
        // Existence of the private copy is the only test of whether an external subtitle is
        // active.
        return new File(getFilesDir(), "subtitle.srt").exists();
    }

    /**
     * Overwrites any existing file. A failed write is shown and removes the partial file, so it is
     * not taken for an active subtitle.
     */
    public void writeFile (Context context, String filename, String data)
    {
        File file = new File(context.getFilesDir(), filename);
        try (FileWriter fw = new FileWriter(file))
        {
            fw.append(data);
            fw.flush();
        }
        catch (Exception e)
        {
            file.delete();
            Toast.makeText(context, "The subtitle file could not be saved!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent uriIntent)
    {
        // Results of other requests, a cancelled chooser and a missing intent are all ignored.
        if (requestCode==10 && resultCode==RESULT_OK && uriIntent!=null)
        {
            Uri uri = uriIntent.getData();
            try
            {
                // Only read failures are caught here; writeFile reports its own failures.
                String content = readTextFile(uri);
                writeFile(context,"subtitle.srt", content);
            }
            catch (IOException e)
            {
                Toast.makeText(context, "The subtitle file could not be read!", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.subtitle_preferences);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Set after the resource is loaded and before onResume, so the first refresh finds these
        // list preferences; no edit-text keys are used here.
        listKeys = new String[] { "SUBTITLE_SHIFT_PERC", "SUBTITLE_FONT_SIZE", "SUBTITLE_COLOR" };

        findPreference("SUBTITLE_HELP").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener ()
        {
            @Override
            public boolean onPreferenceClick (Preference preference)
            {
                // Uses the activity context, because "this" here is the click listener.
                new AlertDialog.Builder(context)
                        .setTitle("Using Subtitle in iPlay")
                        .setIcon(R.drawable.ic_help)
                        .setMessage(Html.fromHtml ("" +
                                "<i>This app supports subtitles in the popular SRT (SubRIP) format.<br><br>" +
                                "It picks up the subtitle file automatically if it is placed in the same folder as the movie file and with the same file name. " +
                                "Alternatively, use the External Subtitle option to explicitly specify a subtitle.<br><br>" +
                                "It suports subtitles in all languages. However, some subtitle files may need to be re-encoded in UTF-8 format to work correctly. " +
                                "If the subtitle looks broken, use the PC app Notepad++ to change the encoding to UTF-8 without BOM.<br><br>" +
                                "For srt subtitles, just Google search for \"srt movie name\".</i>"))
                        .setPositiveButton("CLOSE", null)
                        .show();
                // Returning true marks the click as handled.
                return true;
            }
        });

        findPreference("EXTERNAL_SUBTITLE").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener ()
        {
            @Override
            public boolean onPreferenceClick (Preference preference)
            {
                File file = new File(getFilesDir(), "subtitle.srt");
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle("External Subtitle")
                        .setIcon(R.drawable.ic_subtitles)
                        .setMessage ("" +
                                "iPlay tries to use subtitles if the srt file is in the same folder with the same name.\n\n" +
                                "Use this option to specify a 'srt' subtitle file in any location.")
                        .setPositiveButton("PICK", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                pickSubtitleFile();
                            }
                        });
                // CLEAR is offered only when a private copy exists.
                if (file.exists()) builder.setNeutralButton("CLEAR", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        try { file.delete(); } catch (Exception ignore) {}
                        // Rebuilds the summaries so the status changes to "Not Set" at once.
                        refreshSummaries(null);
                    }
                });
                builder.setNegativeButton("CLOSE", null).show();
                return true;
            }
        });
    }
}
