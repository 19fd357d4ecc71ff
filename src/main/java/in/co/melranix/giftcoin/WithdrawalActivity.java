/*
 * Shows the user's withdrawal history and lets them request a new withdrawal. On creation getData
 * loads "reward.json", and the floating button posts an empty object to "withdraw.json". Both
 * responses go through processRewardData, which renders the "transactions" array as rows or as an
 * empty-list message. A null response, a missing "transactions" key or a JSON error all end in
 * reconnect, which finishes with RESULT_CANCELED so that MainActivity starts its reconnect
 * procedure.
 */
package in.co.melranix.giftcoin;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawalActivity extends AppCompatActivity {

  private NestedScrollView activityLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_withdrawal);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    CollapsingToolbarLayout toolBarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
    toolBarLayout.setTitle(getTitle());

    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        withdrawCoins(view);
      }
    });
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    activityLayout =  (NestedScrollView) findViewById(R.id.content_withdrawal);

    getData();
  }

  /**
   * A response with an "error" key only shows its message and leaves the list as it is; any other
   * response re-renders the list from its own "transactions" before reporting success.
   */
  private void withdrawCoins(final View view) {

    new JsonPostTask(new JSONObject(), new JsonRequestCallback() {
      @Override
      public void onReceivedData(JSONObject data) {
        if(data != null) {
          try {
            if (!data.has("error")) {
              processRewardData(data);
              Snackbar.make(view, "Withdrawal complete!", Snackbar.LENGTH_LONG)
                      .setAction("Action", null).show();
            }else{
              Snackbar.make(view, data.getString("error"), Snackbar.LENGTH_LONG)
                      .setAction("Action", null).show();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            reconnect();
          }
        }else
          reconnect();
      }
    }).execute("withdraw.json");
    Snackbar.make(view, "connecting...", Snackbar.LENGTH_LONG)
            .setAction("Action", null).show();
  }

  private void getData() {

    // Load withdrawals
    new JsonGetTask(new JsonRequestCallback() {
      @Override
      public void onReceivedData(JSONObject data) {

        // A null response means the request failed and is handled like any other connection
        // failure.
        if(data != null) {
          processRewardData(data);
        }else
          reconnect();
      }
    }).execute("reward.json");
  }

  /**
   * A response without "transactions" counts as a failed connection, the same as a parse error.
   */
  private void processRewardData(JSONObject data) {
    try {
      if (data.has("transactions"))
        renderWithdrawals(data.getJSONArray("transactions"));
      else {
        reconnect();
      }
    } catch (JSONException e) {
      e.printStackTrace();
      reconnect();
    }
  }

  private void renderWithdrawals(JSONArray withdrawals) throws JSONException {

    // A NestedScrollView takes a single direct child, so the old content is cleared and all rows
    // go into one vertical LinearLayout.
    activityLayout.removeAllViews();

    if(withdrawals.length() > 0) {

      Context applicationContext = getApplicationContext();

      LinearLayout linearLayout = new LinearLayout(applicationContext);
      linearLayout.setPadding(0, dpToPixel(10), 0, 0);
      linearLayout.setOrientation(LinearLayout.VERTICAL);
      activityLayout.addView(linearLayout);

      for (int i = 0; i < withdrawals.length(); i++) {
        JSONObject withdrawal = withdrawals.getJSONObject(i);
        // A row missing any of these keys throws JSONException, which processRewardData turns into
        // reconnect.
        String createdAt = withdrawal.getString("created_at");
        String status = withdrawal.getString("processed");
        double amount = withdrawal.getDouble("amount");

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.withdrawal_item, null);

        ((TextView) item.findViewById(R.id.text_status)).setText(status);
        ((TextView) item.findViewById(R.id.text_date)).setText(utcDateToLocal(createdAt));
        ((TextView) item.findViewById(R.id.text_amount)).setText(amountToString(amount));

        linearLayout.addView(item);
      }
    }else{
      renderNoWithdrawals();
    }
  }

  /**
   * Converts dp to pixels, rounded to nearest: 10 dp at density 2.75 gives (int)(27.5 + 0.5) = 28.
   */
  private int dpToPixel(int n){
    final float scale = getResources().getDisplayMetrics().density;
    return (int) (n * scale + 0.5f);
  }

  /**
   * Parses a UTC timestamp with milliseconds and a literal Z, then formats it with the device's
   * date and time formats in the default time zone; text that does not parse gives "unknown".
   */
  private String utcDateToLocal(String utcDate){

    String localDate = "unknown";

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    // Server dates are in UTC
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    Date date;

    try {
      date = sdf.parse(utcDate);
    } catch (ParseException e) {
      return localDate;
    }

    java.text.DateFormat dateFormat = android.text.format.DateFormat
            .getDateFormat(getApplicationContext());
    java.text.DateFormat timeFormat = android.text.format.DateFormat
            .getTimeFormat(getApplicationContext());

    localDate =  dateFormat.format(date) + " " + timeFormat.format(date);
    return localDate;
  }

  /**
   * Prints eight decimals, then strips trailing zeros, so 0.5 becomes "0.50000000" and then "0.5".
   */
  private String amountToString(Double amount) {

    String amountStr = String.format("%.8f",amount);

    while(amountStr.endsWith("0"))
      amountStr = amountStr.substring(0, amountStr.length() - 1);
    return amountStr;
  }

  /**
   * Replaces the list with a single centered gray message, with 40 dp of space above it.
   */
  private void renderNoWithdrawals() {
    activityLayout.removeAllViews();
    TextView text = new TextView(getApplicationContext());
    text.setText(R.string.no_withdrawals);
    text.setTextSize(16);
    text.setPadding(dpToPixel(10), dpToPixel(40), dpToPixel(10), dpToPixel(10));
    text.setGravity(Gravity.CENTER);
    text.setTextColor(0xff888888);
    activityLayout.addView(text);
  }

  /**
   * RESULT_CANCELED is the result that MainActivity's onActivityResult answers with reconnect for
   * this screen.
   */
  private void reconnect() {
    setResult(RESULT_CANCELED);
    finish();
  }
}
