/*
 * Sorts countries by name, ignoring case, after Unicode NFD decomposition, and falls back to a
 * plain lowercase comparison if that throws.
 */
package app.ui.listeners;

import java.text.Normalizer;
import java.util.Comparator;

import app.media.AppLog;
import tv.ip.my.activities.MyCountryListActivity;

public class CountryNameComparator implements Comparator<MyCountryListActivity.Country> {

    public CountryNameComparator(MyCountryListActivity activity) {
    }

    @Override
    public int compare(MyCountryListActivity.Country c1, MyCountryListActivity.Country c2) {
        int result = 0;
        try {
            // NFD splits an accented letter into its base letter plus a combining mark, so
            // "Équateur" sorts among the E names instead of after Z.
            String originalCountryOne = Normalizer.normalize(c1.name, Normalizer.Form.NFD);
            String originalCountryTwo = Normalizer.normalize(c2.name, Normalizer.Form.NFD);

            result = originalCountryOne.toLowerCase().compareTo(originalCountryTwo.toLowerCase());

        } catch (Exception e) {
            AppLog.logException(e);
            // The fallback still ignores case but keeps the accents, so accented names can sort
            // after all unaccented ones.
            result = c1.name.toLowerCase().compareTo(c2.name.toLowerCase());
        }
        return result;
    }
}
