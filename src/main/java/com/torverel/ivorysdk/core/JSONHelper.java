/*
 * Converts JSON text into org.json objects, Android Bundles or plain Java maps and lists, and
 * turns a Bundle back into JSON text. JsonStringToJson parses the text and can flatten nested
 * arrays and objects one level into indexed top-level keys. JsonStringToBundle and JsonStringToMap
 * both build on it. JsonToBundle walks the keys through AddElementToBundle, and JsonToMap walks
 * them through the two recursive converters. Flattening renames keys, so callers must read the
 * generated names, not the original nested paths.
 */
package com.torverel.ivorysdk.core;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    /**
     * Copies each child of a nested object to the top level under the child key plus a running
     * position, and drops the parent key. For {"x":1,"y":2} this puts "x0"=1 and "y1"=2. The
     * counter runs across the whole object, so the suffix depends on key iteration order.
     */
    private static void FlattenElementForJson(JSONObject newJSON, JSONObject element) throws JSONException {
        Iterator<String> objectKeys = element.keys();
        int i = 0;
        while (objectKeys.hasNext()) {
            String key = objectKeys.next();
            Object curElement = element.get(key);
            String index = key + i++;
            newJSON.put(index, curElement);
        }
    }

    /**
     * Copies each array item to a top-level key made of the parent key and the item index, so
     * "tags":["a","b"] becomes "tags0"="a" and "tags1"="b". Items that are themselves arrays or
     * objects are copied unchanged, so flattening goes only one level deep.
     */
    private static void FlattenElementForJson(JSONObject newJSON, String key, JSONArray element) throws JSONException {
        for (int i = 0; i < element.length(); ++i) {
            String index = key + i;
            newJSON.put(index, element.get(i));
        }
    }

    /**
     * @param s String representation of JSON object
     * @return JSONObject
     */
    public static JSONObject JsonStringToJson(String s, boolean flatten) throws JSONException {
        JSONObject json = new JSONObject(s);

        if (flatten) {
            Iterator<String> keys = json.keys();
            ArrayList<String> keysToFlatten = new ArrayList<>();

            JSONObject newJSON = new JSONObject();
            // flatten any JSONArrays and JSONObjects into one level
            while (keys.hasNext()) {
                String key = keys.next();
                Object element = json.get(key);

                // Matching on the simple class name picks only exact JSONArray and JSONObject
                // values; strings, numbers, booleans and JSONObject.NULL stay where they are.
                // Flattened values are collected in newJSON and their source keys in
                // keysToFlatten, rather than changing json while its key iterator is live.
                switch (element.getClass().getSimpleName()) {
                    case "JSONArray": {
                        keysToFlatten.add(key);
                        FlattenElementForJson(newJSON, key, (JSONArray) element);
                        break;
                    }
                    case "JSONObject": {
                        keysToFlatten.add(key);
                        FlattenElementForJson(newJSON, (JSONObject) element);
                        break;
                    }
                }
            }

            // remove any elements which we flattened
            for (int i = 0; i < keysToFlatten.size(); ++i) {
                json.remove(keysToFlatten.get(i));
            }

            // now with newJSON containing flattened keys, insert them into json
            keys = newJSON.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                Object element = newJSON.get(key);
                // A generated key that equals an existing top-level key overwrites that value. For
                // example, "a":[5] yields "a0", which replaces an original "a0".
                json.put(key, element);
            }
        }

        return json;
    }

    public static Bundle JsonStringToBundle(String s, boolean flatten) throws JSONException {
        JSONObject json = JsonStringToJson(s, flatten);

        if (null != json) {
            return JsonToBundle(json, flatten);
        }

        return null;
    }

    public static String BundleToJsonString(Bundle bundle) throws JSONException {
        // An empty bundle gives null rather than "{}", so callers must handle a null string.
        if (bundle.isEmpty()) {
            return null;
        }

        JSONObject json = new JSONObject();

        for (String key : bundle.keySet()) {
            // JSONObject.wrap turns collections, arrays and maps held in the bundle into JSON
            // arrays and objects before they are stored.
            json.put(key, JSONObject.wrap(bundle.get(key)));
        }

        return json.toString();
    }

    private static void AddElementToBundle(Bundle bundle, String key, Object element, boolean flatten) throws JSONException {
        // Picks the Bundle setter by the value's exact class name. Parsed numbers arrive as
        // Integer, Long or Double. JSONArray and JSONObject.NULL fall to the default branch and
        // are stored as text, such as "[1,2]" or "null". With flatten set, a nested object's
        // children go straight into this bundle under child key plus position, recursing for
        // deeper objects; otherwise the object becomes a child Bundle under its own key.
        switch (element.getClass().getSimpleName()) {
            case "Integer":
                bundle.putInt(key, (int) element);
                break;
            case "String":
                bundle.putString(key, (String) element);
                break;
            case "Float":
                bundle.putFloat(key, (float) element);
                break;
            case "Long":
                bundle.putLong(key, (long) element);
                break;
            case "Double":
                bundle.putDouble(key, (double) element);
                break;
            case "Boolean":
                bundle.putBoolean(key, (boolean) element);
                break;
            case "JSONObject": {
                if (flatten) {
                    int i = 0;
                    JSONObject objElement = (JSONObject) element;
                    Iterator<String> objectKeys = objElement.keys();
                    while (objectKeys.hasNext()) {
                        String childKey = objectKeys.next();
                        String objKey = childKey + i++;

                        Object value = objElement.get(childKey);
                        AddElementToBundle(bundle, objKey, value, flatten);
                    }
                } else {
                    bundle.putBundle(key, JsonToBundle((JSONObject) element, flatten));
                }
                break;
            }
            default:
                bundle.putString(key, element.toString());
        }
    }

    public static Bundle JsonToBundle(JSONObject json, boolean flatten) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object element = json.get(key);

            AddElementToBundle(bundle, key, element, flatten);
        }

        return bundle;
    }

    public static Map<String, Object> JsonStringToMap(String s, boolean flatten) throws JSONException {
        JSONObject json = JsonStringToJson(s, flatten);
        return JsonToMap(json);
    }

    public static Map<String, Object> JsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        if (json != JSONObject.NULL) {
            retMap = RecursiveJsonToMap(json);
        }

        return retMap;
    }

    /**
     * Arrays become Lists and objects become Maps at every depth. A JSON null stays as the
     * JSONObject.NULL sentinel, not Java null.
     */
    public static Map<String, Object> RecursiveJsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);

            if (value instanceof JSONArray) {
                value = RecursiveJsonToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = RecursiveJsonToMap((JSONObject) value);
            }

            retMap.put(key, value);
        }

        return retMap;
    }

    public static List<Object> RecursiveJsonToList(JSONArray jsonArray) throws JSONException {
        List<Object> retList = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONArray) {
                value = RecursiveJsonToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = RecursiveJsonToMap((JSONObject) value);
            }

            retList.add(value);
        }

        return retList;
    }
}
