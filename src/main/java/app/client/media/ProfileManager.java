/*
 * getSizes builds the profile list from the tables and caches it in sizes until the high-quality
 * flag changes; each profile's index is its position in that list. getCurrentSize maps the stored
 * index onto the list, and getEncoderConfig looks an index up in whichever list was built last.
 * All three lock the manager. getSizes clears and refills the same list object, so a list returned
 * earlier changes after a call with the other flag.
 */
package app.client.media;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import app.database.ChatDatabase;

/**
 * The transmit (camera) profiles the user can choose in the channel options: each is a capture
 * size, a frame rate and a bitrate. The list is ordered by index (0..n-1, smallest first); the
 * high-quality list adds the larger profiles. The chosen index is stored as
 * "default_tx_profile_isx_key".
 */
public class ProfileManager {

    /** Capture sizes by resolution id: width (x) and height (y). */
    private static final int[][] RESOLUTIONS = {
            {320, 240},
            {640, 360},
            {640, 480},
            {1280, 720},
            {1920, 1080},
    };

    /** resolution id, frame rate, bitrate (kbps) of each profile, by index. */
    private static final int[][] PROFILES = {
            {0, 15, 200},
            {1, 15, 400},
            {2, 24, 700},
            {3, 30, 1200},
    };

    /**
     * Appended after PROFILES, so they take indexes 4 and 5 in the high-quality list; index 5 is
     * 1920x1080 at 30 fps and 3500 kbps.
     */
    private static final int[][] HIGH_QUALITY_PROFILES = {
            {3, 30, 2000},
            {4, 30, 3500},
    };

    /** The profile used when none was chosen. */
    private static final int DEFAULT_INDEX = 1;

    /** One transmit profile. */
    public static class CaptureSizeProvider {
        public final int index;
        public final int resolutionId;
        public final int fps;
        /** kbps */
        public final int bitrate;
        /** Shown in the options' list, e.g. "700kbps (480p)". */
        public String label;

        public CaptureSizeProvider(int index, int resolutionId, int fps, int bitrate) {
            this.index = index;
            this.resolutionId = resolutionId;
            this.fps = fps;
            this.bitrate = bitrate;
            this.label = "";
        }

        /** The capture size of a resolution id: x is the width, y the height. */
        public Point getResolution(int resolutionId) {
            // Uses the argument, not this profile's resolutionId. For example, 2 gives (640, 480),
            // and an id above 4 throws ArrayIndexOutOfBoundsException.
            int[] size = RESOLUTIONS[resolutionId];
            return new Point(size[0], size[1]);
        }
    }

    /** The engine whose voice mask the options set (heartEngine.engine, set when it is created). */
    public tv.ip.myheart.core.MyEngine voiceEngine;

    /** The profile of that index among the profiles last listed (the stored/default one when out of range). */
    public synchronized CaptureSizeProvider getEncoderConfig(int index) {
        List<CaptureSizeProvider> list = getSizes(sizesHighQuality);
        // An index of -1, or 6 in the high-quality list, falls back to the stored or default
        // profile of that same list.
        if (index < 0 || index >= list.size()) {
            return getCurrentSize(sizesHighQuality);
        }
        return list.get(index);
    }

    /** The profiles of the last getSizes call. */
    public final List<CaptureSizeProvider> sizes = new ArrayList<>();

    /**
     * Tells which list sizes holds. It starts false, but the first getSizes(false) still builds
     * because sizes is empty.
     */
    private boolean sizesHighQuality;

    /** The profiles, with the larger ones when highQuality; the list is kept in sizes. */
    public synchronized List<CaptureSizeProvider> getSizes(boolean highQuality) {
        if (sizes.isEmpty() || sizesHighQuality != highQuality) {
            sizes.clear();
            for (int[] p : PROFILES) {
                // sizes.size() before the add is the new entry's position, so index always equals
                // the list position.
                sizes.add(new CaptureSizeProvider(sizes.size(), p[0], p[1], p[2]));
            }
            if (highQuality) {
                for (int[] p : HIGH_QUALITY_PROFILES) {
                    sizes.add(new CaptureSizeProvider(sizes.size(), p[0], p[1], p[2]));
                }
            }
            sizesHighQuality = highQuality;
        }
        return sizes;
    }

    /** The stored profile, or the default one when none (or one no longer listed) is stored. */
    public synchronized CaptureSizeProvider getCurrentSize(boolean highQuality) {
        List<CaptureSizeProvider> list = getSizes(highQuality);
        Integer stored = ChatDatabase.instance.getIntSetting("default_tx_profile_isx_key");
        int index = stored != null ? stored : DEFAULT_INDEX;
        // A stored 5 with highQuality false is out of range for the four-entry list and yields
        // index 1: 640x360, 15 fps, 400 kbps.
        if (index < 0 || index >= list.size()) {
            index = DEFAULT_INDEX;
        }
        return list.get(index);
    }
}
