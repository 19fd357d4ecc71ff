/*
 * Builds a JSON object with one string field; if put throws, an empty object is returned instead.
 */
package in.co.melranix.giftcoin;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    public static JSONObject putString(String name, String s) {
        JSONObject json;
        try {
            json = new JSONObject().put(name, s);
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }
}
