/*
 * Converts org.json trees into plain Java collections. toMap walks an object's keys, and
 * convertJsonValue recursively turns nested objects into HashMaps, arrays into Vectors and
 * JSONObject.NULL into Java null. Strings, numbers and booleans pass through unchanged.
 */
package com.solmetro.gd.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    private static Object convertJsonValue(
            Object value) throws JSONException {

        // NULL is a single sentinel, so identity comparison is enough. For example,
        // {"a":[1,{"b":null}]} becomes a -> Vector[1, {b -> null}].
        if (value == JSONObject.NULL){
            value = null;
        } else if (value instanceof JSONObject){
            value = toMap((JSONObject) value);
        } else if (value instanceof JSONArray){
            Vector<Object> array = new Vector<Object>();
            for (int i=0;i<((JSONArray) value).length();i++){
                array.add(convertJsonValue(((JSONArray) value).get(i)));
            }
            value = array;
        }
		return value;
	}

	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();

		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();

			Object value = convertJsonValue(object.get(key));
			
			// HashMap accepts null values, so a JSON null stays as a key mapped to null instead of
			// being dropped.
			map.put(key, value);
		}

		return map;
	}
}
