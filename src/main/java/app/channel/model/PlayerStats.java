/*
 * Annotates the engine's playback statistics text with decoder details recorded per media id.
 * Callers register details with putDecoderInfo; getStatsText then splits the engine text into
 * sections, keeps those naming a media id, and rewrites each one that has a registered entry.
 * Entries live in a synchronized TreeMap sorted by id.
 */
package app.channel.model;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chat.AppContext;

public class PlayerStats
{
    public Map<Long, DecoderInfo> entries;

    public PlayerStats(Context context)
    {
        entries = Collections.synchronizedMap(new TreeMap<Long, DecoderInfo>());
    }

    public void clear()
    {
    }

    public void putDecoderInfo(Long id, String hardwareDecoder, String decoderName)
    {
        // A second call for the same id replaces the earlier entry.
        entries.put(id, new DecoderInfo(hardwareDecoder, decoderName));
    }

    public String getStatsText(Long id)
    {
        String statisticsText = "";

        try
        {
            String textSource = AppContext.instance.heartEngine.engine.stats();

            // With no decoder entries the engine text is returned untouched, including sections
            // without a media id.
            if(entries.isEmpty()) return textSource;

            String mediaInfo[] = textSource.split("--------------------------------------");

            String        mediaIdPattern = "MEDIAID: (\\d+)";
            Pattern       checkRegex     = Pattern.compile(mediaIdPattern);
            String        mediaIdPatternSpecific = "(\\d+)";
            Pattern       mediaIdRegex     = Pattern.compile(mediaIdPatternSpecific);
            String        extraRegex     = "(\\([\\w]+ [\\d]+x[\\d]+@[\\d]+ fps\\))";
            Pattern       extraPattern   = Pattern.compile(extraRegex);

            for(String from : mediaInfo)
            {
                Matcher matcher = checkRegex.matcher(from);

                // A section counts only if it contains "MEDIAID: " followed by digits; the second
                // pattern pulls just the digits out of that match.
                if(matcher.find())
                {
                    matcher = mediaIdRegex.matcher(matcher.group());

                    if(matcher.find())
                    {
                        String   mediaIdString = matcher.group();
                        Long     mediaId       = Long.parseLong(mediaIdString);

                        // An id above zero keeps only that media's section; zero or a negative id
                        // keeps all of them.
                        if (id > 0 && id.longValue() != mediaId.longValue()) continue;

                        DecoderInfo decoderInfo = entries.get(mediaId);

                        if (decoderInfo != null)
                        {
                            // String.replace changes every occurrence of the digit string in the
                            // section, so 42 becomes 42 followed by the decoder name in brackets.
                            from = from.replace(mediaIdString, mediaIdString + " (" + decoderInfo.decoderName + ")");

                            if (!decoderInfo.hardwareDecoder.isEmpty())
                            {
                                matcher = extraPattern.matcher(from);

                                if (matcher.find())
                                {
                                    // With a hardware decoder the bracketed format group, such as
                                    // (h264 1920x1080@30 fps), is replaced by ", hw dec, " and the
                                    // decoder name.
                                    from = from.replace(matcher.group(), ", hw dec, " + decoderInfo.hardwareDecoder);
                                }
                            }
                            else
                            {
                                matcher = extraPattern.matcher(from);

                                if (matcher.find())
                                {
                                    String stringFound = matcher.group();

                                    // Software decoding keeps the format group and puts ", sw dec,
                                    // " in front of it.
                                    from = from.replace(stringFound, ", sw dec, " + stringFound);
                                }
                            }
                        }

                        // Sections without registered decoder info are kept as they were; each
                        // kept section gets the separator and a blank line back.
                        statisticsText = statisticsText.concat(from);

                        statisticsText = statisticsText.concat("--------------------------------------\n\n");
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On any exception the sections gathered so far are returned.
            Log.e("MyIPTVStatistics", "getStatsText: Exception: getMessage: " + e.getMessage());
        }

        return  statisticsText;
    }

    public class DecoderInfo
    {
        public String hardwareDecoder = "";
        public String decoderName = "";

        public DecoderInfo(String hardwareDecoder, String decoderName)
        {
            this.hardwareDecoder = hardwareDecoder;
            this.decoderName     = decoderName;
        }
    }
}
