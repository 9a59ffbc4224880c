package app.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads an element's stored params (EL_CONTENT, a JSON object) into a map of names to text
 * values. (text.ParamsParser, a reader of HTML option tags, is a different class.)
 */
public class ParamsParser {

    /** The object's values as text; an empty map for "null", empty or non-object text. */
    public static HashMap<String, String> parse(String json) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (json == null || json.trim().length() == 0 || "null".equals(json.trim())) {
            return map;
        }
        try {
            JSONObject o = new JSONObject(json);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                map.put(k, o.isNull(k) ? null : o.get(k).toString());
            }
        } catch (JSONException e) {
            map.clear();
        }
        return map;
    }
}
