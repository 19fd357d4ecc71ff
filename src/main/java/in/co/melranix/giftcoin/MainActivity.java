package in.co.melranix.giftcoin;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main game screen. It gets a Google account and an OAuth token, then starts the gift game. Token
 * and network failures go through reconnect(), which shows the connecting overlay and retries
 * after a delay.
 */
public class MainActivity
            extends InterstitialActivity
            implements
              GiftManagerEventer.GiftManagerListener,
              NavigationView.OnNavigationItemSelectedListener {

  /**
   * Request codes for startActivityForResult. They must stay distinct because onActivityResult
   * dispatches on them.
   */
  static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
  static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1001;
  static final int REQUEST_CODE_WITHDRAWAL_ACTIVITY = 1002;
  /**
   * Scope handed to GoogleAuthUtil.getToken; the "oauth2:" prefix marks it as an OAuth2 scope
   * list.
   */
  String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

  /** Main drawer view */
  DrawerLayout drawer;
  private GiftManager giftManager;
  /** Continue button to start another timer */
  private Button continueButton;
  /** Is layout initiated */
  private boolean layoutReady =  false;
  /** Connecting view */
  private ImageView connectingView;
  /** Layout with main content */
  private RelativeLayout mainLayout;
  /** Timer used to schedule reconnects */
  private Timer reconnectTimer = new Timer();
  /**
   * Non-null while a retry is scheduled. This stops reconnect() from queuing a second one.
   */
  private ReconnectTask reconnecting;
  /** Set at destroy, once the reconnect timer is cancelled and takes no more retries */
  private boolean destroyed;

  /**
   * initGame is reached from two paths: the first layout pass and a stored or fetched token. Only
   * the second of the two to arrive actually starts the game.
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState){
    super.onCreate(savedInstanceState);

    // Start alerting service
    startService(new Intent(this, AlertingService.class));

    // Create view
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_drawer);
    drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    // Initiate layout
    mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
    giftManager = Giftcoin.getManager();
    continueButton = (Button) findViewById(R.id.continue_button);

    // Add ads
    AdView mAdView = (AdView) findViewById(R.id.adView);
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdView.loadAd(adRequest);

    // Show loading screen
    if(Preferences.getToken().isEmpty())
      showConnectingScreen();

    // Determine layout size and start all processes after layout was loaded
    determineLayoutSize();

    // pick user account to use for game
    pickUserAccount();

    // Analytics
    Tracker analyticsTracker = Giftcoin.getTracker();
    // send user data
    analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

    loadAd();
  }

  /**
   * Clears all notifications
   */
  public void clearNotifications(){
    // Clear all notifications
    NotificationManager notificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Only the timeout alert is cancelled; any other id stays.
    notificationManager.cancel(AlertingService.NOTIFICATION_ID);
  }

  /**
   * App paused -> stop timer
   */
  @Override
  protected void onPause() {
    super.onPause();
    // Timer is paused while the screen is hidden and resumed in onResume.
    giftManager.pause();
  }

  /**
   * App resumed -> start timer
   */
  @Override
  protected void onResume() {
    super.onResume();

    // Clear all notifications
    clearNotifications();

    // Start timer
    giftManager.resume();
    // Gifts are redrawn every time the activity comes back to the foreground.
    giftManager.draw((ViewGroup) findViewById(R.id.gifts_layout));
  }

  /**
   * On destroy event handler
   */
  @Override
  protected void onDestroy(){
    super.onDestroy();
    // Ends the reconnect timer's thread with the activity and drops a pending retry.
    destroyed = true;
    reconnectTimer.cancel();
  }

  /**
   * Show connecting screen
   */
  private void showConnectingScreen() {

    // Posted to the UI thread, where views may be touched; on that thread it runs at once.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // indexOfChild returns -1 when the overlay is not attached, including on the first call
        // when connectingView is still null. This keeps repeated reconnects and sign-outs from
        // stacking overlays.
        if(mainLayout.indexOfChild(connectingView) == -1) {
          connectingView = new ImageView(MainActivity.this);
          connectingView.setLayoutParams(new ViewGroup.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT));
          connectingView.setImageResource(R.drawable.connecting);
          connectingView.setBackgroundColor(0xff2d3037);
          mainLayout.addView(connectingView);
        }
      }
    });

  }

  /**
   * Remove connecting screen
   */
  private void removeConnectingScreen() {
    // Does nothing if the overlay is not in the layout.
    mainLayout.removeView(connectingView);
  }

  /**
   * Determine Layout size
   */
  private void determineLayoutSize() {
    ViewTreeObserver vto = mainLayout.getViewTreeObserver();
    if (vto.isAlive()) {
      vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // The listener is removed on its first call, so later layout passes never call initGame
          // again.
          mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          layoutReady =  true;
          initGame();
        }
      });
    }
  }

  /**
   * Start game
   */
  private void initGame(){

    // Start the game
    continueButton.setVisibility(View.INVISIBLE);

    // Both conditions are needed: views must be measured and a token must be stored. Whichever
    // path arrives first returns here without starting anything.
    if(layoutReady && !Preferences.getToken().isEmpty()) {

      removeConnectingScreen();

      // Initialize GCM push service
      GcmInitializer gcmInit = new GcmInitializer(this);
      // GCM registration runs every time the game starts.
      gcmInit.init();

      // Set Event listener
      giftManager.setGiftManagerListener(this);

      // Draw gifts
      if(giftManager.cleared())
        giftManager.reset();
      else
        giftManager.draw((ViewGroup) findViewById(R.id.gifts_layout));
    }
  }

  /**
   * Set balance text
   * @param balance Balance amount
   */
  @Override
  @SuppressLint("SetTextI18n")
  public void setBalance(final int balance){
    TextView balanceText = (TextView) findViewById(R.id.balance_text);
    // Concatenation makes it a String; setText(int) would treat the number as a resource id.
    balanceText.setText("" + balance);
  }

  /**
   * Ready to update screen
   */
  @Override
  public void ready(){
    // Drops the overlay and redraws once the manager reports it is ready.
    removeConnectingScreen();
    giftManager.draw((ViewGroup) findViewById(R.id.gifts_layout));
  }

  /**
   * Menu button click
   * @param v View
   */
  public void onMenuButtonClick(View v){

    drawer.openDrawer(Gravity.LEFT);
  }

  /**
   * Back button click
   */
  @Override
  public void onBackPressed() {
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  private void closeApp() {
    finish();
  }

  /**
   * Start timer expire alert
   */
  @Override
  public void startAlert(){
    Giftcoin.startAlert();
  }

  @Override
  public void takenBonus(TextView giftText) {

    // The continue button reappears only when the animation ends, so a new timer cannot be started
    // mid-flight.
    new TakeCoinsAnimator(this, mainLayout, new TakeCoinsAnimator.Listener(){
      @Override
      public void onFinishAnimation(){
        // Show continue button
        continueButton.setVisibility(View.VISIBLE);
      }
    }).start(giftText, (TextView) findViewById(R.id.balance_text));
  }

  /**
   * Continue button click
   * @param v View
   */
  public void onContinueButtonClick(View v){

    // Show ads
    showAd();

    // Starts timer
    giftManager.startTimer();
    // Stays hidden until the next bonus is taken.
    continueButton.setVisibility(View.INVISIBLE);
  }

  /**
   * Asks user to choose google account
   */
  private void pickUserAccount() {

    ((TextView) findViewById(R.id.account_email)).setText(Preferences.getEmail());

    // reset reconnection procedure
    resetReconnecting();

    // Pick user account
    String[] accountTypes = new String[]{"com.google"};

    // No stored email opens the system picker, limited to Google accounts; otherwise it goes
    // straight to the token fetch. Any pending reconnect was cancelled above so it cannot also
    // call getTokenAndStartGame.
    if(Preferences.getEmail().isEmpty()) {
      Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes,
              true, null, null, null, null);
      startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }else
      getTokenAndStartGame();
  }

  /**
   * On Activity result
   * @param requestCode type of action
   * @param resultCode result code
   * @param data data
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Picker cancel and a failed Play services recovery both clear the email and close the app.
    // The withdrawal screen returns RESULT_CANCELED on load failure, and also on a plain back
    // press since that is the default result; both lead to reconnect().
    if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
      if (resultCode == RESULT_OK) {
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        Preferences.setEmail(accountName);
        ((TextView) findViewById(R.id.account_email)).setText(accountName);
        getTokenAndStartGame();
      } else if (resultCode == RESULT_CANCELED) {
        forgetEmailAndClose();
      }
    } else if ((requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR)
            && resultCode == RESULT_OK) {
      getTokenAndStartGame();
    }else if ((requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR)
            && resultCode != RESULT_OK) {
      forgetEmailAndClose();
    }else if(requestCode == REQUEST_CODE_WITHDRAWAL_ACTIVITY && resultCode == RESULT_CANCELED) {
      reconnect();
    }
  }

  /**
   * Forget email and close app
   */
  private void forgetEmailAndClose() {
    // Removes user email
    Preferences.setEmail("");

    // Preferences.setEmail("") also clears the token and GCM settings.
    Toast.makeText(this, R.string.pick_account, Toast.LENGTH_SHORT).show();
    closeApp();
  }

  /**
   * Gets user token and starts game
   */
  private void getTokenAndStartGame() {

    // Order: a token starts the game; otherwise a missing email opens the picker; otherwise
    // offline schedules a retry; otherwise a token is fetched.
    if(Preferences.getToken().isEmpty()){
      if (Preferences.getEmail().isEmpty()) {
        pickUserAccount();
      } else {
        if (isDeviceOnline()) {
          // GoogleAuthUtil.getToken blocks and may not run on the main thread, hence the
          // AsyncTask.
          new GetTokenTask(this, Preferences.getEmail(), SCOPE).execute();
        } else {
          reconnect();
        }
      }
    }else{
      initGame();
    }
  }

  /**
   * Checks the network connection
   */
  private boolean isDeviceOnline() {
    ConnectivityManager connMgr =
            (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when there is no active network.
    return (networkInfo != null && networkInfo.isConnected());
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    // Exit skips closing the drawer because the activity finishes.
    if (id == R.id.action_exit) {
      closeApp();
    } else {
      if (id == R.id.action_settings) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
      } else if(id == R.id.action_withdraw) {
        Intent intent = new Intent(this, WithdrawalActivity.class);
        startActivityForResult(intent, REQUEST_CODE_WITHDRAWAL_ACTIVITY);
      } else if (id == R.id.action_sign_out) {
        signOut();
      }

      drawer.closeDrawer(GravityCompat.START);
    }

    return true;
  }

  /**
   * Signs out
   */
  private void signOut() {

    // Unregister gcm
    GcmInitializer.clearSettings();

    // Remove all gifts
    ((ViewGroup) findViewById(R.id.gifts_layout)).removeAllViews();

    // Removes user email
    Preferences.setEmail("");
    // -1 seconds from now stores an expiry already in the past, so the timer reads as expired.
    Preferences.setTime(-1);

    // Stops alarm
    Giftcoin.stopAlert();

    giftManager.clear();

    setBalance(0);

    // The email was just emptied, so this opens the account picker.
    pickUserAccount();

    // Overlay stays until a new token arrives and initGame removes it.
    showConnectingScreen();
  }

  /**
   * Handles exceptions on game initiation
   */
  public void handleException(final Exception e) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Called from the token task's background thread. Both branches come back through
        // onActivityResult with the recovery code; other exception types are ignored.
        if (e instanceof GooglePlayServicesAvailabilityException) {
          // The Google Play services APK is old, disabled, or not present.
          // Show a dialog created by Google Play services that allows
          // the user to update the APK
          int statusCode = ((GooglePlayServicesAvailabilityException) e).getConnectionStatusCode();
          Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
                  MainActivity.this,
                  REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
          dialog.show();
        } else if (e instanceof UserRecoverableAuthException) {
          // Unable to authenticate, such as when the user has not yet granted
          // the app access to the account, but the user can fix this.
          // Forward the user to an activity in Google Play services.
          Intent intent = ((UserRecoverableAuthException) e).getIntent();
          startActivityForResult(intent,
                  REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
        }
      }
    });
  }


  /**
   * Reconnects to the service
   */
  @Override
  public void reconnect() {
    // Posted to the UI thread because the token task calls this from its background thread; the
    // retry field and the gifts are only touched there.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Show connection screen
        showConnectingScreen();

        // Start timer
        if(reconnecting == null && !destroyed) {
          // Clearing the token forces getTokenAndStartGame to fetch a new one after the 2000 ms delay.
          Preferences.setToken("");
          giftManager.clear();
          // The field is assigned before the task can run, so the null guard above holds immediately.
          reconnectTimer.schedule(reconnecting = new ReconnectTask(), 2000);
        }
      }
    });
  }

  /**
   * Reset reconnecting task
   */
  private void resetReconnecting() {
    if(reconnecting != null) {
      // Cancel, then purge to drop the cancelled task from the timer queue.
      reconnecting.cancel();
      reconnecting = null;
      reconnectTimer.purge();
    }
  }

  /**
   * TimerTask that executes game restart
   */
  class ReconnectTask extends TimerTask {
    public void run() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Cleared before getTokenAndStartGame so a failure inside it can schedule a fresh retry.
          reconnecting =  null;
          getTokenAndStartGame();
        }
      });
    }
  }

  /**
   * AsyncTask that fetches user token
   */
  public class GetTokenTask extends AsyncTask {
    String mEmail; // Received from newChooseAccountIntent(); passed to getToken()
    String mScope; // Passed to getToken()
    Activity mActivity;

    /**
     * Fetches user token
     * @param activity current activity
     * @param email user email
     * @param scope auth scope
     */
    GetTokenTask(Activity activity, String email, String scope) {
      this.mActivity = activity;
      this.mScope = scope;
      this.mEmail = email;
    }

    /**
     * Executes fetch
     */
    @Override
    protected Object doInBackground(Object[] objects) {
      try {
        String token = fetchToken();
        // A null token means fetchToken already started recovery or a reconnect, so nothing more
        // is done here.
        if (token != null) {
          Preferences.setToken(token);

          // initGame touches views, so it goes back to the UI thread.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              initGame();
            }
          });
        }
      } catch (IOException e) {
        // Network errors (IOException) retry through reconnect.
        reconnect();
      }
      return null;
    }

    /**
     * Gets an authentication token from Google and handles any GoogleAuthException that may occur
     */
    protected String fetchToken() throws IOException {
      try {
        return GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
      } catch (UserRecoverableAuthException userRecoverableException) {
        handleException(userRecoverableException);
      } catch (GoogleAuthException e) {
        // GoogleAuthException is not recoverable
        reconnect();
      }
      // Reached only after a handled GoogleAuthException.
      return null;
    }

  }
}
