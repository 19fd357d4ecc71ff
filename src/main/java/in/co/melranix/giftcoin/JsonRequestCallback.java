/*
 * Receives the reply from JsonGetTask or JsonPostTask on the main thread, or null when the request
 * failed.
 */
package in.co.melranix.giftcoin;

import org.json.JSONObject;

public interface JsonRequestCallback {
    public void onReceivedData(JSONObject jsonObject);
}
