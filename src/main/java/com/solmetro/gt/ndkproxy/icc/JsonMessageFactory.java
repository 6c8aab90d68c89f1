package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gt.delegation.BundleKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON-RPC style strings. Maps and byte arrays are wrapped as {"__jsonclass__": [type,
 * [value]]}.
 */
public final class JsonMessageFactory {

    /**
     * Create serialized version of JSON-RPC response container with an error.
     *
     * @param id  Identifying tag
     * @param error  Error code
     * @param message  Error message
     * @param data  Additional error data
     * @return Serialized response
     */
    public static String buildErrorResponse(final String id, final int error, final String message, final Object data) throws JSONException {

        JSONObject container = new JSONObject();
        JSONObject errorObject = new JSONObject();
        errorObject.put("code", error);
        errorObject.put("message", message);

        // Unserializable data, such as a Long, is dropped and the error keeps only code and
        // message. putValue() returns the same errorObject once data has been added.
        container.put("error", isSerializable(data) ? putValue(errorObject, "data", data) : errorObject);
        container.put("id", id);

        return container.toString();
    }

    /**
     * Create serialized version of JSON-RPC success response container.
     *
     * @param id    Identifying tag
     * @param result  Response to a request
     * @return Serialized response
     */
    public static String buildResponse(final String id, final Object result) throws JSONException {

        JSONObject container = new JSONObject();

        container.put("id", id);

        // With a non-serializable result only the id is sent. Example: buildResponse("7", 5) holds
        // "id":"7" and "result":5.
        return (isSerializable(result) ? putValue(container, "result", result) : container).toString();
    }
    
    /**
     * Create serialized version of JSON-RPC request container.
     *
     * @param id    Identifying tag
     * @param serviceId Service ID
     * @param version API version
     * @param method Name of a method to invoke
     * @param params Parameters to provide method with
     * @return Serialized request
     */
    public static String buildRequest(final String id, final String serviceId, final String version,
                                     final String method, final Object params) throws JSONException {
        
        JSONObject request = new JSONObject();
        request.put("id", id);
        request.put("service-id", serviceId);
        request.put("version", version);
        request.put("method", method);
        
        // Params that fail isSerializable() are left out, and the request still carries id,
        // service-id, version and method.
        return (isSerializable(params) ? putValue(request, "params", params) : request).toString();
    }

    /**
     * Create JSON object based on a map. It should not contain null values.
     *
     * @param map  Map with object's properties
     * @return JsonObject
     */
    private static JSONObject toJsonObject(final Map<String, Object> map) throws JSONException {

        // Example: {"a":1} becomes {"__jsonclass__":["Object",[{"a":1}]]}; a null map gives null.
        JSONObject result = null;

        if (map != null) {
            result = new JSONObject();
            JSONArray jsonclass = new JSONArray();
            jsonclass.put("Object");

            JSONObject obj = new JSONObject();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // For a non-null value putValue() returns obj itself, so the reassignment keeps
                // the same object.
                obj = putValue(obj, entry.getKey(), entry.getValue());
            }
            final JSONArray array = new JSONArray();
            array.put(obj);
            jsonclass.put(array);
            result.put("__jsonclass__", jsonclass);
        }
        return result;
    }

    /**
     * Create JSON byte array based on a byte representation.
     *
     * @param bytes  Raw byte array
     * @return JsonObject
     */
    private static JSONObject toJsonBytes(final byte[] bytes) throws JSONException {

        JSONObject result = null;

        if (bytes != null) {
            result = new JSONObject();
            JSONArray jsonclass = new JSONArray();
            jsonclass.put("Uint8Array");

            // Base64.DEFAULT wraps lines and ends with a newline. Example: bytes {1,2,3} become
            // "AQID\n", giving {"__jsonclass__":["Uint8Array",["AQID\n"]]}.
            byte[] encoded = Base64.encode(bytes, Base64.DEFAULT);
            // Base64 output is ASCII only, so the default charset does not change the text.
            String string = new String(encoded);

            final JSONArray array = new JSONArray();
            array.put(string);
            jsonclass.put(array);
            result.put("__jsonclass__", jsonclass);
        }
        return result;
    }

    /**
     * Convert request entry to JSON.
     *
     * @param jsonObject JsonObject, containing value entry
     * @param name Name of value entry
     * @param value  Value entry
     * @return JsonObject, or {@code null} if value is null
     */
    private static JSONObject putValue(final JSONObject jsonObject, final String name, final Object value)
            throws JSONException {

        JSONObject result = jsonObject;
        // Returns null rather than the object for a null value; the BundleKeys.isNull marker
        // instead becomes JSON null.
        if (value == null) {
            result = null;
        } else if (BundleKeys.isNull(value)) {
            jsonObject.put(name, JSONObject.NULL);
        } else if (value instanceof Map<?,?>) {
            jsonObject.put(name, toJsonObject((Map<String,Object>)value));
        } else if (value instanceof ArrayList<?>) {
            jsonObject.put(name, toJsonArray((ArrayList<Object>)value));
        } else if (value instanceof byte[]) {
            jsonObject.put(name, toJsonBytes((byte[])value));
        } else {
            // Other values go to JSONObject.put unchanged; org.json throws JSONException for NaN
            // or infinite doubles.
            jsonObject.put(name, value);
        }
        return result;
    }

    /**
     * Create JSON array based on an object list.
     *
     * @param list  Object list
     * @return JsonArray
     */
    private static JSONArray toJsonArray(final ArrayList<Object> list) throws JSONException {

        JSONArray result = null;

        if (list != null) {

            result = new JSONArray();
            Object object;

            // Nested maps, lists and byte arrays convert recursively with the same rules as
            // putValue().
            for (int i = 0, n = list.size(); i < n; ++i) {
                object = list.get(i);
                if (BundleKeys.isNull(object)) {
                    result.put(JSONObject.NULL);
                } else if (object instanceof Map<?,?>) {
                    result.put(toJsonObject((Map<String,Object>)object));
                } else if (object instanceof ArrayList<?>) {
                    result.put(toJsonArray((ArrayList<Object>)object));
                } else if (object instanceof byte[]) {
                    result.put(toJsonBytes((byte[])object));
                } else {
                    result.put(object);
                }
            }
        }
        return result;
    }

    /**
     * Check if the request data is acceptable - must be serializable.
     *
     * @param data  data to check
     * @return true if serializable
     */
    private static boolean isSerializable(final Object data) {
        // At top level only these types pass; Long, other Map or List types and null are rejected.
        // Nested values accept any Map.
        return (data != null)
                && (BundleKeys.isNull(data)
                || (data instanceof Boolean)
                || (data instanceof Integer)
                || (data instanceof Float)
                || (data instanceof Double)
                || (data instanceof String)
                || (data instanceof byte[])
                || (data instanceof HashMap)
                || (data instanceof ArrayList));
    }
}
