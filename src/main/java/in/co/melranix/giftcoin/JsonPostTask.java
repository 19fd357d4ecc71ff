/*
 * Sends a JSON body to a relative path off the main thread and gives the parsed reply to the
 * callback on the main thread. The data field holds the request body until doInBackground replaces
 * it with the response, so the body is read once per task.
 */
package in.co.melranix.giftcoin;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPostTask extends AsyncTask {

    private JsonRequestCallback callback;
    private Connector connector;
    private JSONObject data;

    public JsonPostTask(JSONObject data, JsonRequestCallback callback) {
        connector = new Connector(Constants.HOST);
        this.callback = callback;
        this.data = data;
    }

    public void execute(String url) {
        super.execute(url);
    }

    protected JSONObject doInBackground(Object[] params) {
        String url = (String) params[0];
        try {
            data = connector.post(url, data);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            // A failed request yields null, as in JsonGetTask, not the request body.
            data = null;
        }
        return data;
    }

    /**
     * A null callback is skipped and the result is discarded.
     */
    protected void onPostExecute(Object data) {
        if(callback != null) {
            callback.onReceivedData((JSONObject) data);
        }
    }
}
