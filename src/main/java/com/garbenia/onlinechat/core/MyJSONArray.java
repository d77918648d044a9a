package com.garbenia.onlinechat.core;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * JSONArray with the project's helpers. Nested objects and arrays are held as MyJSONObject /
 * MyJSONArray. The getters never throw: an index out of range or a JSON null gives the default.
 */
public class MyJSONArray extends JSONArray {

    public MyJSONArray() {
        super();
    }

    /**
     * Parses the text; throws on anything that is not a JSON array.
     */
    public MyJSONArray(String json) throws JSONException {
        super(json);
        for (int i = 0; i < length(); i++) {
            Object value = opt(i);
            Object converted = MyJSONObject.convert(value);
            if (converted != value) super.put(i, converted);
        }
    }

    public static MyJSONArray create() {
        return new MyJSONArray();
    }

    /**
     * Never throws: null, empty or invalid text gives an empty array.
     */
    public static MyJSONArray create(String json) {
        if (json == null || json.isEmpty()) return new MyJSONArray();
        try {
            return new MyJSONArray(json);
        } catch (JSONException e) {
            return new MyJSONArray();
        }
    }

    /**
     * One item per element, in iteration order; a null collection gives an empty array.
     */
    public static MyJSONArray create(Collection<?> values) {
        MyJSONArray result = new MyJSONArray();
        if (values == null) return result;
        for (Object v : values) result.Put(v);
        return result;
    }

    /**
     * One item per argument, e.g. create(0, 10) gives [0,10] and create(new String[]{"a"})
     * gives ["a"].
     */
    public static MyJSONArray create(Object... values) {
        MyJSONArray result = new MyJSONArray();
        if (values == null) return result;
        for (Object v : values) result.Put(v);
        return result;
    }

    /**
     * Appends the value and returns this for chaining. Plain JSON, Map, Collection and array
     * values are stored as MyJSONObject / MyJSONArray.
     */
    public MyJSONArray Put(Object value) {
        super.put(MyJSONObject.convert(value));
        return this;
    }

    public String Get_str(int index) {
        return Get_str(index, "");
    }

    public String Get_str(int index, String def) {
        return MyJSONObject.toStr(opt(index), def);
    }

    public int Get_int(int index, int def) {
        Long v = MyJSONObject.toLong(opt(index));
        return v == null ? def : v.intValue();
    }

    /**
     * An item that is not an object gives a new empty object.
     */
    public MyJSONObject Get_jsonobj(int index) {
        MyJSONObject v = MyJSONObject.toObj(opt(index), null);
        return v == null ? new MyJSONObject() : v;
    }

    /**
     * All items as strings (JSON null as ""), in a new modifiable list.
     */
    public List<String> convertToListString() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < length(); i++) result.add(Get_str(i));
        return result;
    }
}
