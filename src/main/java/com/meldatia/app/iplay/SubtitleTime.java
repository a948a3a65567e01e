package com.meldatia.app.iplay;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A subtitle time read after a format such as "hh:mm:ss,ms", where hh, mm, ss and ms are the
 * hours, minutes, seconds and milliseconds. Text that does not fit the format throws.
 */
public class SubtitleTime
{
    private final int millis;

    public SubtitleTime (String format, String text)
    {
        // Each run of letters in the format is a number in the text, the rest stands as written.
        ArrayList<String> fields = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher field = Pattern.compile("[a-z]+").matcher(format);
        int last = 0;
        while (field.find())
        {
            regex.append(Pattern.quote(format.substring(last, field.start()))).append("(\\d+)");
            fields.add(field.group());
            last = field.end();
        }
        regex.append(Pattern.quote(format.substring(last)));
        Matcher matcher = Pattern.compile(regex.toString()).matcher(text);
        if (!matcher.matches())
            throw new IllegalArgumentException("\"" + text + "\" does not fit " + format);

        int total = 0;
        for (int i = 0; i < fields.size(); i++)
        {
            int value = Integer.parseInt(matcher.group(i + 1));
            switch (fields.get(i))
            {
                case "hh": total += value * 3600000; break;
                case "mm": total += value * 60000; break;
                case "ss": total += value * 1000; break;
                case "ms": total += value; break;
                default: throw new IllegalArgumentException("Unknown field " + fields.get(i));
            }
        }
        millis = total;
    }

    public int getMillis()
    {
        return millis;
    }
}
