package com.jalvizo.launcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON text the bridge hands to the page.
 */
final class BridgeJson {

    private BridgeJson() {}

    /**
     * An object from alternating keys and values, its keys in the order given. A null value is
     * written as JSON null rather than dropped.
     */
    static String obj(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object value = keysAndValues[i + 1];
                object.put((String) keysAndValues[i], value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    /** The error the page receives: its message and its code, such as "failed". */
    static String error(String message, String code) {
        return obj("error", message, "code", code);
    }

    /** A JSON string literal, which is also a JavaScript one. */
    static String quote(String text) {
        return JSONObject.quote(text);
    }
}
