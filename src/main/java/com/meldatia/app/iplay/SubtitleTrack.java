/*
 * Loads an SRT subtitle file into a list of timed cues and looks up the text shown at a given
 * playback position. The constructor detects the file's encoding, then parses the file. Lookup is
 * a linear scan over the loaded cues.
 */
package com.meldatia.app.iplay;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import subtitle.EncodingDetector;
import subtitle.SubtitleCue;

public class SubtitleTrack
{
    ArrayList<SubtitleCue> cues = new ArrayList<>();

    public SubtitleTrack (String fileName)
    {
        loadSubtitles(fileName, EncodingDetector.detectEncoding(fileName));
    }

    String findTextAt (int posMs)
    {
        // Returns the first cue whose range holds the position; both ends are inclusive, so a cue
        // from 1000 to 3500 ms matches at 3500.
        for (SubtitleCue cue : cues)
        {
            int fromMs = cue.getStart().getMillis();
            int toMs = cue.getEnd().getMillis();
            if (posMs>=fromMs && posMs<=toMs) return cue.getText();
        }
        // An empty string means no cue covers the position.
        return "";
    }

    boolean hasCues()
    {
        return !cues.isEmpty();
    }

    /**
     * If the file cannot be opened, the method returns before clearing, so existing cues stay as
     * they were.
     */
    void loadSubtitles (String fileName, String encoding)
    {
        try
        {
            InputStream inputStream          = new FileInputStream (new File(fileName));
            InputStreamReader reader         = new InputStreamReader (inputStream, encoding);
            BufferedReader bufferedReader    = new BufferedReader (reader);
            cues.clear();
            while (true)
            {
                String line;
                try
                {
                    // A read error ends parsing, keeping the cues found so far.
                    line = bufferedReader.readLine();
                    if (line == null) break;
                }
                catch (Exception ignore)
                {
                    break;
                }
                line = line.trim();
                // Only timing lines count; cue numbers and stray text are skipped because they
                // contain no arrow.
                if (!line.contains("-->")) continue;
                String[] fromTo = line.split("-->");
                // A line like "00:00:01,000 --> 00:00:03,500" splits into exactly two parts; any
                // other count is skipped.
                if (fromTo.length != 2) continue;
                try
                {
                    SubtitleTime fromTime = new SubtitleTime ("hh:mm:ss,ms", fromTo[0].trim());
                    SubtitleTime toTime = new SubtitleTime ("hh:mm:ss,ms", fromTo[1].trim());

                    // read text next line(s), skipping blank lines before the text
                    boolean moreLines = true;
                    ArrayList<String> lines = new ArrayList<>();
                    while (true)
                    {
                        String textLine = bufferedReader.readLine();
                        // Non-blank lines after the timing line form the cue text; blank lines
                        // before the first text line are skipped.
                        if (textLine != null && !textLine.trim().isEmpty())
                        {
                            lines.add(textLine);
                            continue;
                        }
                        if (textLine == null) moreLines = false;
                        // Stops at the first blank line after some text, or at end of file.
                        if (!lines.isEmpty() || !moreLines) break;
                    }

                    // A timing line with no text after it adds no cue.
                    if (!lines.isEmpty())
                    {
                        String text = TextUtils.join("\n", lines);
                        cues.add(new SubtitleCue(fromTime, toTime, text));
                    }
                    if (!moreLines) break;
                }
                catch (Exception ignore)
                {
                }
            }
            inputStream.close();
        }
        catch (Exception ignore) { }
    }
}
