/*
 * Parses a playlist description from JSON into PlaylistItem objects plus player flags, and works
 * out where playback should be now. parse reads the 'yt' object's flag bits, server timestamp,
 * seek offset, start index and video list, and places each item on one running timeline. In TV
 * mode, syncTvMode then uses the time elapsed since the server timestamp to pick the current item
 * and its start second. toJson writes the items and flags back in the same shape.
 */
package app.youtube.player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.AppContext;
import app.media.AppLog;

public class PlaylistState
{
    /**
     * Index into mediaList. parse sets it to startIndex, and syncTvMode may move it.
     */
    public int currentIndex;
    public List<PlaylistItem> mediaList = new ArrayList<>();
    /**
     * Sum of the item durations plus 4 per item, which is the length of one pass over the
     * timeline.
     */
    public long totalDuration = 0;
    public long serverTime = 0;
    /**
     * Elapsed time since the server timestamp, wrapped into one pass. In TV mode the start
     * position is added to it before picking an item.
     */
    public long timeDiff = 0;

    public long offset = 0;
    public int startIndex = 0;

    public boolean autoPlay, loop, showControls, tvMode;

    public PlaylistState(String text)
    {
        loop = false;
        autoPlay = false;
        showControls = false;
        tvMode = false;
        parse(text);
    }

    /**
     * Returns null when currentIndex is past the end of the list.
     */
    public PlaylistItem currentMedia()
    {
        if (mediaList.size() > currentIndex)
        {
            return mediaList.get(currentIndex);
        }
        return null;
    }

    public void parse(String text)
    {
        // Invalid JSON or a missing 'yt' object returns early, leaving every field, including the
        // flags and the list, as it was.
        JSONObject rootObj = null;
        try {
            rootObj = new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (rootObj == null) {
            return;
        }
        final JSONObject ytObj2 = rootObj.optJSONObject("yt");
        if (ytObj2 == null) {
            return;
        }

        //  flags
        final long flags = ytObj2.optLong("f");
        //  loop
        loop = (flags & 1) != 0;
        //  autoplay
        autoPlay = (flags & 2) != 0;
        //  show controls
        showControls = (flags & 4) != 0;
        //  TV mode
        tvMode = (flags & 8) != 0;

        //  server timestamp
        serverTime = ytObj2.optLong("t", 0);
        //  seek offset
        offset = ytObj2.optLong("o",0);
        //  starting index
        startIndex = ytObj2.optInt("i",0);
        // getServerTime() divided by 1000, minus t. For example, a server time of 1000000 gives
        // 1000, and with t at 900, timeDiff becomes 100.
        timeDiff = AppContext.instance.getServerTime() / 1000 - serverTime;

        AppLog.log("YTPLAYERLOG", "srvTime: " + serverTime + ", timeDiff: " + timeDiff + ", offset: " + offset);


        final JSONArray videosList2 = ytObj2.optJSONArray("v");
        //  videos list
        totalDuration = 0;
        mediaList.clear();

        if (videosList2 != null) {

            for (int i2 = 0; i2 < videosList2.length(); i2++) {
                final JSONObject mObj2 = videosList2.optJSONObject(i2);
                if (mObj2 == null) {
                    continue;
                }

                // Entries that are not objects or have no 'u' value are skipped.
                String encodedUrl = mObj2.optString("u", "");
                if (encodedUrl.isEmpty()) {
                    continue;
                }

                //  decode url
                String decodedUrl;
                String timeParam;

                // YouTube URLs are kept whole and take their prefix from encodeUrl. Other entries
                // start with a one-character prefix that prefixToUrl turns into the start of the
                // URL, followed by the rest of the string.
                if (YouTubePlayer.isYoutubeUrl(encodedUrl)) {

                    timeParam = YouTubePlayer.encodeUrl(encodedUrl);
                    decodedUrl = encodedUrl;

                } else {

                    timeParam = encodedUrl.substring(0, 1);

                    final String urlPrefix = YouTubePlayer.prefixToUrl(timeParam);
                    decodedUrl = urlPrefix.concat(encodedUrl.substring(1));
                }


                final String videoId2 = YouTubePlayer.extractId(decodedUrl);
                // An empty ID or prefix ends parse at once: later entries are not read, and the
                // index, offset and TV sync steps below are skipped.
                if (videoId2.isEmpty() || timeParam.isEmpty()) {
                    return;
                }

                // A '#' or '$' prefix marks a playlist, and the item keeps prefix plus ID as its
                // media URL.
                final boolean playlist2 = timeParam.equalsIgnoreCase("#") || timeParam.equalsIgnoreCase("$");
                final String mediaUrl2 = timeParam + videoId2;

                final String youtubeTitle2 = mObj2.optString("n");

                final PlaylistItem tmpItem = new PlaylistItem(youtubeTitle2, mediaUrl2, playlist2);
                tmpItem.duration = mObj2.optInt("d", 0);
                // Each item starts where the previous one ended plus 4. For example, durations 100
                // and 50 give timestamps 0 and 104 and a totalDuration of 158.
                tmpItem.timestamp = totalDuration;
                totalDuration += tmpItem.duration + 4;

                mediaList.add(tmpItem);
            }

        }

        // Wraps elapsed time into one pass: with a totalDuration of 158, a timeDiff of 400 becomes
        // 84.
        if (totalDuration > 0 && timeDiff > totalDuration) {
            timeDiff = timeDiff % totalDuration;
        }



        currentIndex = startIndex;

        // A nonzero 'o' becomes the start second of the item at startIndex.
        if (offset != 0) {
            currentMedia().startSeconds = (int) offset;
        }

        if (tvMode) {
            syncTvMode();
        }
    }

    /**
     * Writes the items and flags in the shape parse reads, but without t, o and i. An item that
     * fails to serialise is left out, and the result is null when there are no items or the root
     * cannot be built.
     */
    public String toJson() {
        try {
            final JSONArray videosList2 = new JSONArray();

            for (PlaylistItem mediaItem2 : mediaList) {
                try {
                    final JSONObject mObj2 = new JSONObject();
                    mObj2.put("n", mediaItem2.url);
                    mObj2.put("u", mediaItem2.getUrl());
                    mObj2.put("d", mediaItem2.duration);

                    videosList2.put(mObj2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (videosList2.length() == 0) {
                return null;
            }

            final JSONObject ytObj = new JSONObject();
            ytObj.put("v", videosList2);

            // Uses the same bit values that parse reads: loop 1, autoplay 2, controls 4, TV 8.
            long flags = 0;
            if (loop) {
                flags += 1;
            }
            if (autoPlay) {
                flags += 2;
            }
            if (showControls) {
                flags += 4;
            }
            if (tvMode) {
                flags += 8;
            }

            ytObj.put("f", flags);

            final JSONObject rootObj = new JSONObject();
            rootObj.put("yt", ytObj);

            return rootObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    void syncTvMode()
    {
        if (mediaList == null || mediaList.isEmpty()) {
            return;
        }

        AppLog.log("YTPLAYERLOG", "syncTvMode: mediaList: "+mediaList.size() + ", totalDuration: "+totalDuration);
        AppLog.log("YTPLAYERLOG", "syncTvMode: timeDiff: "+timeDiff);

        // currentMedia() here is still the startIndex item that parse selected. With startIndex 1
        // (timestamp 104), offset 0 and timeDiff 84, timeDiff becomes 188, which wraps to 30.
        final long startTimestamp = offset + (startIndex > 0 ? currentMedia().timestamp : 0);
        timeDiff += startTimestamp;

        if (timeDiff > totalDuration) {
            timeDiff = timeDiff % totalDuration;
        }

        // The first item whose end (timestamp plus duration) lies beyond timeDiff becomes current,
        // with the remainder as its start second. For example, 30 selects item 0, which ends at
        // 100, starting at 30. If no item matches, currentIndex stays at startIndex.
        for (int i=0; i<mediaList.size();i++) {
            PlaylistItem item = mediaList.get(i);

            long itemEndTS = item.timestamp + item.duration;
            if (itemEndTS > timeDiff) {
                currentIndex = i;
                long itemOffset = timeDiff - item.timestamp;

                AppLog.log("YTPLAYERLOG", "syncTvMode: currentMediaIndex: "+ currentIndex);
                AppLog.log("YTPLAYERLOG", "syncTvMode: offset: "+itemOffset);

                if (currentMedia() != null) {
                    currentMedia().startSeconds = (int) itemOffset;
                }
                break;
            }
        }
    }

}
