package tv.ip.analytics.dao;

import com.google.gson.reflect.TypeToken;

import java.util.TreeMap;

// This is used to deserialize a json string into a sorted map. This is needed because of Java type erasure.
public final class TreeMapTypeToken extends TypeToken<TreeMap<String, String>> {}
