/*
 * Reads values from parsed server JSON: parseObject turns text into an object or null, and every
 * getter goes through opt, so a null object, a missing name or a JSON null all give the caller's
 * default; the getters then check the value's kind.
 */
package app.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.StringUtils;

/** Reads server JSON answers: a value of the right kind under a name, or the default. */
public class JsonUtils {

    /** The object in the text, or null when the text is not a JSON object. */
    public static JSONObject parseObject(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static Object opt(JSONObject o, String name, Object def) {
        // isNull is true both when the name is absent and when its value is JSON null, so both
        // cases yield def.
        return o == null || o.isNull(name) ? def : o.opt(name);
    }

    public static JSONObject getObject(JSONObject o, String name, JSONObject def) {
        Object v = opt(o, name, null);
        return v instanceof JSONObject ? (JSONObject) v : def;
    }

    public static JSONArray getArray(JSONObject o, String name, JSONArray def) {
        Object v = opt(o, name, null);
        return v instanceof JSONArray ? (JSONArray) v : def;
    }

    public static String getString(JSONObject o, String name, String def) {
        Object v = opt(o, name, null);
        // Any non-null value is turned into text, so a number 5 gives "5".
        return v == null ? def : v.toString();
    }

    public static int getInt(JSONObject o, String name, int def) {
        Object v = opt(o, name, null);
        if (v instanceof Number) {
            // intValue truncates, so 3.9 gives 3.
            return ((Number) v).intValue();
        }
        return v == null ? def : StringUtils.parseInt(v.toString(), def);
    }

    public static boolean getBoolean(JSONObject o, String name, boolean def) {
        Object v = opt(o, name, null);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // 0.5 truncates to 0 and gives false.
            return ((Number) v).intValue() != 0;
        }
        // Text gives true only for "true" (any letter case) or "1"; any other text gives false,
        // not def.
        return v == null ? def : "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
    }
}
