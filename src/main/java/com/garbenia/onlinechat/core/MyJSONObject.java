package com.garbenia.onlinechat.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSONObject with the project's helpers. Nested objects and arrays are always held as
 * MyJSONObject / MyJSONArray (parsed text and Put values are converted), so Get_obj and Get_arr
 * return the live nested value. The getters never throw: a missing key or a JSON null gives the
 * default ("" for strings, 0 for numbers, an empty new object for Get_obj, null for Get_arr).
 */
public class MyJSONObject extends JSONObject {

    public MyJSONObject() {
        super();
    }

    /**
     * Parses the text; throws on anything that is not a JSON object.
     */
    public MyJSONObject(String json) throws JSONException {
        super(json);
        List<String> names = new ArrayList<>();
        Iterator<String> it = keys();
        while (it.hasNext()) names.add(it.next());
        for (String name : names) {
            Object value = opt(name);
            Object converted = convert(value);
            if (converted != value) super.put(name, converted);
        }
    }

    public static MyJSONObject create() {
        return new MyJSONObject();
    }

    /**
     * Never throws: null, empty or invalid text gives an empty object.
     */
    public static MyJSONObject create(String json) {
        if (json == null || json.isEmpty()) return new MyJSONObject();
        try {
            return new MyJSONObject(json);
        } catch (JSONException e) {
            return new MyJSONObject();
        }
    }

    public static MyJSONObject createByMapStringListString(Map<String, List<String>> map) {
        MyJSONObject result = new MyJSONObject();
        if (map == null) return result;
        for (Map.Entry<String, List<String>> e : map.entrySet())
            result.Put(e.getKey(), MyJSONArray.create(e.getValue() == null ? new ArrayList<String>() : e.getValue()));
        return result;
    }

    public static MyJSONObject createByMapStringStringArray(Map<String, String[]> map) {
        MyJSONObject result = new MyJSONObject();
        if (map == null) return result;
        for (Map.Entry<String, String[]> e : map.entrySet())
            result.Put(e.getKey(), MyJSONArray.create(e.getValue() == null ? new String[0] : e.getValue()));
        return result;
    }

    /**
     * Parses each line as one object. Empty lines and lines that are not JSON objects are skipped.
     */
    public static List<MyJSONObject> GetJSONObjects(String[] lines) {
        List<MyJSONObject> result = new ArrayList<>();
        if (lines == null) return result;
        for (String line : lines) {
            if (line == null) continue;
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                result.add(new MyJSONObject(line));
            } catch (JSONException ignore) {
            }
        }
        return result;
    }

    /**
     * Stores the value and returns this for chaining. A null value removes the key. Plain
     * JSONObject/JSONArray, Map, Collection and array values are stored as MyJSONObject /
     * MyJSONArray. A value org.json refuses (NaN, infinity) is skipped.
     */
    public MyJSONObject Put(String key, Object value) {
        try {
            super.put(key, convert(value));
        } catch (JSONException ignore) {
        }
        return this;
    }

    public String Get_str(String key) {
        return Get_str(key, "");
    }

    /**
     * Non-string values are given as text, e.g. a number 1 as "1".
     */
    public String Get_str(String key, String def) {
        return toStr(value(key), def);
    }

    /**
     * Numbers and numeric strings are accepted; anything else gives def.
     */
    public int Get_int(String key, int def) {
        Long v = toLong(value(key));
        return v == null ? def : v.intValue();
    }

    public long Get_long(String key, long def) {
        Long v = toLong(value(key));
        return v == null ? def : v;
    }

    public boolean Get_bool(String key) {
        return Get_bool(key, false);
    }

    /**
     * Booleans, "true"/"false" and numbers (non-zero is true) are accepted; anything else gives
     * def, which may be null.
     */
    public Boolean Get_bool(String key, Boolean def) {
        Boolean v = toBool(value(key));
        return v == null ? def : v;
    }

    /**
     * A missing key or a value that is not an object gives a new empty object (not stored). A
     * string holding a JSON object is parsed.
     */
    public MyJSONObject Get_obj(String key) {
        MyJSONObject v = Get_obj(key, null);
        return v == null ? new MyJSONObject() : v;
    }

    public MyJSONObject Get_obj(String key, MyJSONObject def) {
        return toObj(value(key), def);
    }

    /**
     * A missing key or a value that is not an array gives null. A string holding a JSON array is
     * parsed.
     */
    public MyJSONArray Get_arr(String key) {
        return Get_arr(key, null);
    }

    public MyJSONArray Get_arr(String key, MyJSONArray def) {
        return toArr(value(key), def);
    }

    /**
     * Every key whose value is an array, with its items as strings.
     */
    public Map<String, List<String>> convertToMapStringListString() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        Iterator<String> it = keys();
        while (it.hasNext()) {
            String key = it.next();
            MyJSONArray arr = Get_arr(key);
            if (arr != null) result.put(key, arr.convertToListString());
        }
        return result;
    }

    /**
     * Every key whose value is an array, with its items as a String[].
     */
    public Map<String, String[]> convertToMapStringStringArray() {
        Map<String, String[]> result = new LinkedHashMap<>();
        Iterator<String> it = keys();
        while (it.hasNext()) {
            String key = it.next();
            MyJSONArray arr = Get_arr(key);
            if (arr != null) result.put(key, arr.convertToListString().toArray(new String[0]));
        }
        return result;
    }

    private Object value(String key) {
        Object v = opt(key);
        return v == JSONObject.NULL ? null : v;
    }

    // ---- conversions shared with MyJSONArray

    static Object convert(Object v) {
        if (v == null || v instanceof MyJSONObject || v instanceof MyJSONArray) return v;
        if (v instanceof JSONObject) {
            JSONObject src = (JSONObject) v;
            MyJSONObject dst = new MyJSONObject();
            Iterator<String> it = src.keys();
            while (it.hasNext()) {
                String k = it.next();
                dst.Put(k, src.opt(k));
            }
            return dst;
        }
        if (v instanceof JSONArray) {
            JSONArray src = (JSONArray) v;
            MyJSONArray dst = new MyJSONArray();
            for (int i = 0; i < src.length(); i++) dst.Put(src.opt(i));
            return dst;
        }
        if (v instanceof Map) {
            MyJSONObject dst = new MyJSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                dst.Put(String.valueOf(e.getKey()), e.getValue());
            return dst;
        }
        if (v instanceof Collection) {
            MyJSONArray dst = new MyJSONArray();
            for (Object o : (Collection<?>) v) dst.Put(o);
            return dst;
        }
        if (v.getClass().isArray()) {
            MyJSONArray dst = new MyJSONArray();
            int n = Array.getLength(v);
            for (int i = 0; i < n; i++) dst.Put(Array.get(v, i));
            return dst;
        }
        return v;
    }

    static String toStr(Object v, String def) {
        if (v == null || v == JSONObject.NULL) return def;
        return v instanceof String ? (String) v : String.valueOf(v);
    }

    static Long toLong(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            String s = ((String) v).trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(s);
                } catch (NumberFormatException e2) {
                    return null;
                }
            }
        }
        return null;
    }

    static Boolean toBool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("false")) return false;
            Long n = toLong(s);
            return n == null ? null : n != 0;
        }
        return null;
    }

    static MyJSONObject toObj(Object v, MyJSONObject def) {
        if (v instanceof MyJSONObject) return (MyJSONObject) v;
        if (v instanceof JSONObject) return (MyJSONObject) convert(v);
        if (v instanceof String) {
            try {
                return new MyJSONObject((String) v);
            } catch (JSONException e) {
                return def;
            }
        }
        return def;
    }

    static MyJSONArray toArr(Object v, MyJSONArray def) {
        if (v instanceof MyJSONArray) return (MyJSONArray) v;
        if (v instanceof JSONArray) return (MyJSONArray) convert(v);
        if (v instanceof String) {
            try {
                return new MyJSONArray((String) v);
            } catch (JSONException e) {
                return def;
            }
        }
        return def;
    }
}
