package subtitle;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;

/**
 * Names the charset of a subtitle file, for reading it with an InputStreamReader.
 */
public class EncodingDetector
{
    /**
     * UTF-8 when the detector finds no charset or the file can't be read.
     */
    public static String detectEncoding (String fileName)
    {
        try
        {
            String encoding = UniversalDetector.detectCharset(new File(fileName));
            if (encoding != null) return encoding;
        }
        catch (Exception ignore)
        {
        }
        return "UTF-8";
    }
}
