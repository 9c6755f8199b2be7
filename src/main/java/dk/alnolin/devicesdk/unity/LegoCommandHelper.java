package dk.alnolin.devicesdk.unity;

import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

import org.json.JSONException;
import org.json.JSONObject;

/** Util methods for reading values from json data sent from Unity. */
class LegoCommandHelper {
    /**
     * Key names for flags in command JSON from Unity.
     */
    static final String REQUEST_FEEDBACK_KEY = "RequestFeedback";
    static final String EXECUTE_IMMEDIATELY_KEY = "ExecuteImmediately";

    /**
     * Returns the value for a given key in a dictionary, and if such a value cannot be found, it
     * prints an error.
     *
     * @param key Key to look for in the dictionary
     * @param dic JSON dictionary to retrieve value from
     * @return The value for the key in the dictionary, or null if the key was not found in the
     *     dictionary
     */
    static Object requiredValueForKey(String key, JSONObject dic) {
        // Stays null when the key is missing. A JSON null in the data is returned as
        // JSONObject.NULL, not as null, so callers can tell a missing key from an explicit null.
        Object value = null;
        try {
            // A failed lookup is only logged and never rethrown, so the caller must check for
            // null.
            value = dic.get(key);
        } catch (JSONException e) {
            LDSDKLogger.e(
                    "Did not find mandatory value for key " + key + " in " + dic.toString(), e);
        }
        return value;
    }

    @Nullable
    /**
     * Returns the value object for a given key in a dictionary. If the value bound to the key is
     * not an object or if it cannot be found, it prints an error.
     *
     * @param key Key to look for in the dictionary
     * @param dic JSON dictionary to retrieve value from
     */
    static JSONObject requiredObjectForKey(String key, JSONObject dic) {
        JSONObject jsonObject = null;
        try {
            // Throws, and so yields null, when the value is missing or is not a nested object. A
            // string holding JSON text is not parsed here.
            jsonObject = dic.getJSONObject(key);
        } catch (JSONException e) {
            LDSDKLogger.e(
                    "Could not parse obkect for key " + key + " in " + dic.toString(), e);
        }
        return jsonObject;
    }

    @Nullable
    /**
     * Returns integer for the value bound to given key in a dictionary. If the value bound to the
     * key is not a integer or if it cannot be found, it prints an error.
     *
     * @param key Key to look for in the dictionary
     * @param dic JSON dictionary to retrieve value from
     * @return Integer, if it could be retrieved, null otherwise
     */
    static Integer requiredIntegerForKey(String key, JSONObject dic) {
        Integer integer = null;
        try {
            // getInt converts loosely. 2.7 becomes 2, and the string "5" becomes 5. Only values
            // that cannot be read as a number end up as null.
            integer = dic.getInt(key);
        } catch (JSONException e) {
            LDSDKLogger.e(
                    "Could not parse integer for key " + key + " in " + dic.toString(), e);
        }
        return integer;
    }

    @Nullable
    /**
     * Returns boolean for the value bound to given key in a dictionary. If the value bound to the
     * key is not a boolean or if it cannot be found, it prints an error.
     *
     * @param key Key to look for in the dictionary
     * @param dic JSON dictionary to retrieve value from
     * @return Boolean, if it could be retrieved, null otherwise
     */
    static Boolean requiredBooleanForKey(String key, JSONObject dic) {
        Boolean b = null;
        try {
            // Accepts true/false or the strings "true"/"false" in any case. 1, 0 and other strings
            // give null.
            b = dic.getBoolean(key);
        } catch (JSONException e) {
            LDSDKLogger.e(
                    "Could not parse boolean for key " + key + " in " + dic.toString(), e);
        }
        return b;
    }
}
