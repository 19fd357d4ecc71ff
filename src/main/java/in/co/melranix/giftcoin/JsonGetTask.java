/*
 * Runs a GET for a relative JSON path off the main thread. The callback then gets the parsed reply
 * on the main thread, or null after an I/O or parse error.
 */
package in.co.melranix.giftcoin;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonGetTask extends AsyncTask {

    private JSONObject data;
    private JsonRequestCallback callback;
    private Connector connector = new Connector(Constants.HOST);

    public JsonGetTask(JsonRequestCallback callback) {
        this.callback = callback;
    }

    /**
     * Typed wrapper so callers pass one path string; as an AsyncTask, each instance can be
     * executed only once.
     */
    public void execute(String url) {
        super.execute(url);
    }

    protected JSONObject doInBackground(Object[] params) {
        String url = (String) params[0];
        try {
            data = connector.get(url);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * A null callback is allowed and simply drops the result.
     */
    protected void onPostExecute(Object data) {
        if(callback != null) {
            callback.onReceivedData((JSONObject) data);
        }
    }
}
