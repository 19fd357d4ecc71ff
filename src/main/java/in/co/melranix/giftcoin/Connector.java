/*
 * Exchanges JSON over HTTP with one host through a single HttpClient whose connect phase is
 * limited to five seconds. get and post build a request into the shared request field and send it
 * with the stored email and token as headers. They keep the reply in response and parse its body
 * into a JSONObject whatever the status. responseSuccess and responseUnauthorized then read that
 * kept reply, so they must follow the call. signIn posts credentials to tokens.json and stores the
 * returned token, and because request and response are shared fields one Connector serves one call
 * at a time.
 */
package in.co.melranix.giftcoin;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Connector {
    public static final int REQUEST_TIMEOUT_MS = 5000;

    private String host;
    private HttpClient client;
    private HttpUriRequest request;
    private HttpResponse response;
    private boolean needToken = true;

    public Connector(String _host) {
        host = _host;
        client = new DefaultHttpClient();
        HttpParams p = client.getParams();
        // Only the connect timeout is set; reading the reply has no limit here.
        HttpConnectionParams.setConnectionTimeout(p, REQUEST_TIMEOUT_MS);
    }

    public JSONObject get(String path) throws IOException, JSONException {
        request = new HttpGet(host + "/" + path);
        executeRequest();

        String str = getRequestData();
        // Status is not checked here; callers use responseSuccess afterwards.
        return new JSONObject(str);
    }

    public JSONObject post(String path, JSONObject data) throws IOException, JSONException {
        request = new HttpPost(host + "/" + path);

        // The body is the JSON text encoded as UTF-8, sent with a JSON content type.
        StringEntity se = new StringEntity(data.toString(), "UTF-8");
        Header h = new BasicHeader("Content-Type", "application/json");
        se.setContentType(h);
        ((HttpPost) request).setEntity(se);
        executeRequest();

        String str = getRequestData();
        JSONObject result = new JSONObject(str);
        return result;
    }

    private boolean executeRequest() throws IOException {
        String email = Preferences.getEmail();

        // With no stored email nothing is sent and false is returned.
        if (!email.isEmpty()) {
            request.setHeader("X-Access-Email", email);
            request.setHeader("X-Access-Token", Preferences.getToken());

            response = client.execute(request);

            return responseSuccess();
        } else {
            return false;
        }
    }

    private boolean executeAuthorizedRequest() throws IOException, JSONException {
        // Sends with the current token, and on a 401 while needToken is set, signs in and resends.
        // signIn clears needToken, so a second 401 breaks out, which allows at most one token
        // refresh per call.
        while (true) {
            String t = Preferences.getToken();
            request.setHeader("X-Access-Token", t);

            response = client.execute(request);

            if (responseUnauthorized() && needToken) {
                if (getNewToken()) {
                    continue;
                }
            }
            break;
        }
        // Restores needToken for the next call after signIn cleared it.
        needToken = true;

        return responseSuccess();
    }

    public boolean responseSuccess() {
        return response.getStatusLine().getStatusCode() == 200;
    }

    public boolean responseUnauthorized() {
        return response.getStatusLine().getStatusCode() == 401;
    }

    private boolean getNewToken() throws IOException, JSONException {
        String email = Preferences.getEmail();
        String pass = Preferences.getPass();

        // Both a stored email and a stored password are needed to sign in.
        if (!pass.isEmpty() && !email.isEmpty()) {
            Log.d(Constants.LOG_TAG, "Attempt to sign in by account");
            return signIn(email, pass);
        }
        return false;
    }

    public Boolean signIn(String email, String pass) throws JSONException, IOException {
        JSONObject credential = new JSONObject();
        credential.put("email", email);
        credential.put("password", pass);

        // Marks a refresh under way so the loop in executeAuthorizedRequest will not refresh again
        // during this call.
        needToken = false;
        JSONObject data = post("tokens.json", credential);
        if (responseSuccess()) {
            applySignInData(data);
            return true;
        } else if (responseUnauthorized()) {
            // A rejected password is cleared, so getNewToken will not try it again.
            Preferences.setPass("");
        }
        return false;
    }

    private void applySignInData(JSONObject data) throws JSONException {
        // getString throws JSONException if the reply has no token.
        Preferences.setToken(data.getString("token"));

        if (data.getBoolean("unconfirmed")) {
            Preferences.message("You must confirm your email!");
        }
    }

    private String getRequestData() throws IOException, JSONException {
        if (response != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = in.readLine()) != null) sb.append(line).append("\n");

            // Lines are joined again with newlines and trimmed; with no response yet this returns
            // an empty string.
            return sb.toString().trim();
        } else {
            return "";
        }
    }

}
