/*
 * Makes sure this install has a Google Cloud Messaging registration id that the backend knows.
 * init checks for Play Services and reads the saved id, and if there is no usable one it registers
 * on a background AsyncTask. That task posts the id to profile.json, and only a reply without a
 * "message" key saves the id along with the package's last update time. A saved id is reused only
 * while that time is unchanged, so any update or reinstall leads to a new registration, and so
 * does clearSettings.
 */
package in.co.melranix.giftcoin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmInitializer {
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";
    /**
     * Request code handed to the Play Services error dialog; the activity gets it back with the
     * dialog's result.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    Activity activity;
    Context context;
    GoogleCloudMessaging gcm;
    String gcmRegistrationId;

    public GcmInitializer(Activity _activity) {
        activity = _activity;
        context = activity.getApplicationContext();
    }

    public boolean init() {
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);

            gcmRegistrationId = getRegistrationId();

            // A usable saved id skips registration; init still returns true.
            if (gcmRegistrationId.isEmpty()) {
                registerInBackground();
            }
            return true;
        } else {
            Log.i(Constants.LOG_TAG, "No valid Google Play Services APK found.");
            return false;
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // A problem the user can resolve shows a dialog; either way this returns false, so init
        // does not register now.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(Constants.LOG_TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private String getRegistrationId() {
        SharedPreferences prefs = Preferences.get();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(Constants.LOG_TAG, "Registration not found.");
            return "";
        }
        // If the app was updated since registering, the stored registration ID is not used.
        long registeredVersion = prefs.getLong(PROPERTY_APP_VERSION, Long.MIN_VALUE);
        long currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(Constants.LOG_TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private static long getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Uses the last install or update time in milliseconds, not the version code, as the
            // version.
            return packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private void registerInBackground() {
        new AsyncTask() {
            @Override
            protected String doInBackground(Object... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // A blocking network call, which is why this runs in the background task.
                    gcmRegistrationId = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + gcmRegistrationId;

                    // The id is only kept in the field here; the reply callback saves it later.
                    sendRegistrationIdToBackend();
                } catch (IOException | JSONException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Object msg) {
                // Runs on the main thread with the text doInBackground returned.
                Log.i(Constants.LOG_TAG, (String) msg);
            }
        }.execute(null, null, null);
    }

    private void sendRegistrationIdToBackend() throws JSONException {
        JsonPostTask jsonPostTask = new JsonPostTask(JsonHelper.putString("gcm_id", gcmRegistrationId), new JsonRequestCallback() {
            @Override
            public void onReceivedData(JSONObject data) {
                if (data != null) {
                    // A null reply, or one with a "message" key, leaves nothing saved, so the next
                    // init registers again.
                    if (!data.has("message")) {
                        storeRegistrationId();
                    }
                }
            }
        });
        jsonPostTask.execute("profile.json");
    }

    private void storeRegistrationId() {
        long appVersion = getAppVersion(context);
        Log.i(Constants.LOG_TAG, "Saving regId on app version " + appVersion);
        // Stores the id and its version together; apply writes asynchronously.
        Preferences.get().edit()
                .putString(PROPERTY_REG_ID, gcmRegistrationId)
                .putLong(PROPERTY_APP_VERSION, appVersion)
                .apply();
    }

    public static void clearSettings() {
        // Removing both keys makes the next init register afresh.
        Preferences.get().edit()
                .remove(PROPERTY_REG_ID)
                .remove(PROPERTY_APP_VERSION)
                .apply();
    }
}
