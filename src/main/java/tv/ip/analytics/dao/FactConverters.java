/*
 * Converts dimension maps and string sets to JSON text with Gson and parses JSON back into a
 * string set.
 */
package tv.ip.analytics.dao;

import android.util.ArraySet;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public final class FactConverters {

    public final String serializeMap(Map<String, String> map) {
        // Copying into a TreeMap sorts the keys, so equal maps give the same text, e.g. {b=2, a=1}
        // becomes {"a":"1","b":"2"}.
        return new Gson().toJson(new TreeMap<>(map));
    }

    public final String serializeSet(ArraySet<String> set) {
        return new Gson().toJson(set);
    }

    public final ArraySet<String> deserializeSet(String value) {
        Type type = new TypeToken<ArraySet<String>>() {}.getType();
        return new Gson().fromJson(value, type);
    }
}
