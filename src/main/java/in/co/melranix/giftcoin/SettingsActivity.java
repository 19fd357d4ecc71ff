package in.co.melranix.giftcoin;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings over the default SharedPreferences: vibrate_effects (Vibrator), notifications_timeout,
 * notifications_timeout_ringtone and notifications_timeout_vibrate (AlertingService and
 * GcmIntentService).
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
