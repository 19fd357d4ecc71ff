/*
 * Plays vibration patterns through the system vibrator; init must store a context before either
 * call.
 */
package in.co.melranix.giftcoin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Vibrator {

  private static Context context;

  public static void init(Context context) {
    Vibrator.context = context;
  }

  public static void vibrate(long ... time) {
    SharedPreferences prefs
            = PreferenceManager.getDefaultSharedPreferences(context);
    if(prefs.getBoolean("vibrate_effects", true))
      vibrateForce(time);
  }

  /**
   * Each duration gets a 150 ms pause before it and the first pause is zeroed, so (100, 200) plays
   * [0, 100, 150, 200] once, since -1 means no repeat.
   */
  public static void vibrateForce(long ... time) {
    long[] pattern = new long[time.length*2];
    int i = 0;
    for(long duration: time) {
      pattern[i] = 150L;
      pattern[i+1] = duration;
      i +=2;
    }

    pattern[0] = 0;

    android.os.Vibrator v = (android.os.Vibrator) Vibrator.context
            .getSystemService(Context.VIBRATOR_SERVICE);
    v.vibrate(pattern, -1);
  }
}
