package in.co.melranix.giftcoin;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

/**
 * Application preferences
 */
public class Preferences {

  /** Class instance */
  private static Preferences instance;
  /** Application context */
  private final Context context;
  /** Preferences */
  private SharedPreferences prefs;

  /**
   * Init preferences with context.
   * @param context Main context
   */
  public static void init(Context context){

    // Only the first call takes effect; later contexts are ignored. Every other method
    // dereferences instance, so this must run first.
    if(instance == null)
      instance = new Preferences(context);
  }

  /**
   * Gets user email
   * @return user email
   */
  public static String getEmail(){
    // An empty string means no account is chosen; callers test isEmpty.
    return instance.prefs.getString("email", "");
  }

  /**
   * Sets user email
   * @param email user email
   */
  public static void setEmail(String email){

    // Unregister gcm
    GcmInitializer.clearSettings();

    // Save email
    instance.prefs.edit().putString("email", email).commit();

    // Reset token
    instance.prefs.edit().putString("token", "").commit();
  }

  /**
   * Gets user password
   * @return user password
   */
  public static String getPass(){
    return instance.prefs.getString("pass", "");
  }

  /**
   * Sets user password
   * @param pass password
   */
  public static void setPass(String pass){
    instance.prefs.edit().putString("pass", pass).commit();
  }

  /**
   * Gets user token
   * @return user token
   */
  public static String getToken(){
    // An empty string means no token; getTokenAndStartGame then fetches one.
    return instance.prefs.getString("token", "");
  }

  /**
   * Sets user token
   * @param token user token
   */
  public static void setToken(String token){
    instance.prefs.edit().putString("token", token).commit();
  }

  /**
   * Timestamp when next timer expires
   * @return next expire timestamp
   */
  public static long getTime(){
    // With nothing stored, the default is the current second, so the timer reads as expiring now.
    return instance.prefs.getLong("time", System.currentTimeMillis()/1000);
  }

  /**
   * Sets timestamp when next timer expires
   * @param timeInSeconds seconds from now
   */
  public static void setTime(long timeInSeconds){
    // Stored as absolute epoch seconds. Called at 1,000,000 s with 60, it stores 1,000,060; a
    // negative value puts the expiry in the past.
    instance.prefs.edit().putLong("time", System.currentTimeMillis()/1000 +
            timeInSeconds).commit();
  }

  /**
   * Gets shared preferences
   * @return shared preferences
   */
  public static SharedPreferences get(){
    return instance.prefs;
  }

  /**
   * Notify user
   * @param text String to notify
   */
  public static void message(String text){

    // Toasts are shown only for non-Service contexts.
    if(!(instance.context instanceof Service)){
      int duration = Toast.LENGTH_SHORT;
      Toast toast = Toast.makeText(instance.context, text, duration);
      toast.show();
    }
  }

  private Preferences(Context context){
    this.context = context;
    // Every setter uses commit(), which writes synchronously before returning.
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }
}
