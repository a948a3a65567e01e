package subtitle;

import com.meldatia.app.iplay.SubtitleTime;

/**
 * One SRT cue: its start and end times and its text.
 */
public class SubtitleCue
{
    private final SubtitleTime start;
    private final SubtitleTime end;
    private final String text;

    public SubtitleCue (SubtitleTime start, SubtitleTime end, String text)
    {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public SubtitleTime getStart()
    {
        return start;
    }

    public SubtitleTime getEnd()
    {
        return end;
    }

    public String getText()
    {
        return text;
    }
}
