/*
 * Starts AlertingService on any broadcast this receiver gets, so its onStartCommand schedules the
 * expiry alert again; the action is only logged, not checked.
 */
package in.co.melranix.giftcoin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Log.d(Constants.LOG_TAG, "BootCompletedReceiver receive: " + intent.getAction());
        Intent service = new Intent(context, AlertingService.class);
        context.startService(service);
    }
}
