/*
 * Shows a minutes:seconds countdown to the expiry in Preferences as four animated digits. It tells
 * a Listener when the view is tapped and when the count reaches zero. The layout's visibility
 * doubles as the running flag. start schedules a one-second TickTimerTask on one reused Timer and
 * makes the view visible, stop cancels the task and hides the view, and refresh recomputes only
 * while the view is visible. Each tick moves to the main thread, then either counts the kept
 * seconds down and updates only the digits that change, or at zero calls timeOut and stops.
 */
package in.co.melranix.giftcoin;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ExpirationTimer {

    private Listener listener;

    private Timer timer;
    private TickTimerTask task;
    private LinearLayout timerLayout;
    private TextSwitcher minutesHighSwitcher;
    private TextSwitcher minutesLowSwitcher;
    private TextSwitcher secondsHighSwitcher;
    private TextSwitcher secondsLowSwitcher;

    /**
     * Seconds left, clamped at zero by refresh and counted down by the ticks.
     */
    private int time;

    /**
     * click fires on a tap of the timer, timeOut once the count reaches zero; both run on the main
     * thread.
     */
    public interface Listener {
        public void click();

        public void timeOut();
    }

    public ExpirationTimer(Context context, Listener _listener) {
        timer = new Timer();
        listener = _listener;
        create(context);
    }

    public void start() {
        // A visible layout means a task is already scheduled, so a second start does nothing.
        if (timerLayout.getVisibility() == View.INVISIBLE) {
            task = new TickTimerTask();
            // The first tick runs at once, then one every second.
            timer.schedule(task, 0, 1000);
            timerLayout.setVisibility(View.VISIBLE);
            // Comes after making the layout visible because refresh does nothing while stopped.
            refresh();
        }
    }

    public void refresh() {
        if (!stopped()) {
            // The expiry is in seconds, so the clock is divided to match; a past expiry clamps to
            // 0.
            time = (int) (Preferences.getTime() - System.currentTimeMillis() / 1000);
            if (time < 0) {
                time = 0;
            }

            initValues();
        }
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
        // Only the task is cancelled; purge drops it from the Timer's queue and the Timer stays
        // usable for the next start.
        timer.purge();
        timerLayout.setVisibility(View.INVISIBLE);
    }

    public boolean stopped() {
        return timerLayout.getVisibility() == View.INVISIBLE;
    }

    public void draw(ViewGroup layout) {
        refresh();
        Helpers.setView(timerLayout, layout);
    }

    private void create(Context context) {
        timerLayout = new LinearLayout(context);
        timerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        timerLayout.setOrientation(LinearLayout.HORIZONTAL);
        timerLayout.setGravity(Gravity.CENTER);
        timerLayout.setClickable(true);
        timerLayout.setVisibility(View.INVISIBLE);

        timerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.click();
            }
        });

        LinearLayout timerBackLayout = new LinearLayout(context);
        timerBackLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        timerBackLayout.setOrientation(LinearLayout.HORIZONTAL);
        timerBackLayout.setBackgroundResource(R.drawable.timer_background);

        minutesHighSwitcher = createTextSwitcher(context, Color.GREEN);
        minutesLowSwitcher = createTextSwitcher(context, Color.BLUE);
        timerBackLayout.addView(minutesHighSwitcher);
        timerBackLayout.addView(minutesLowSwitcher);
        timerBackLayout.addView(createTextView(context, Color.BLACK, ":"));

        secondsHighSwitcher = createTextSwitcher(context, Color.RED);
        secondsLowSwitcher = createTextSwitcher(context, Color.YELLOW);
        timerBackLayout.addView(secondsHighSwitcher);
        timerBackLayout.addView(secondsLowSwitcher);

        timerLayout.addView(timerBackLayout);
    }

    private TextSwitcher createTextSwitcher(Context context, int color) {
        TextSwitcher minutesHighSwitcher = new TextSwitcher(context);
        minutesHighSwitcher.setInAnimation(context, R.anim.abc_slide_in_bottom);
        minutesHighSwitcher.setOutAnimation(context, R.anim.abc_slide_out_top);
        // A TextSwitcher flips between two children, so each digit gets two views for the slide
        // animation.
        minutesHighSwitcher.addView(createTextView(context, color, "0"));
        minutesHighSwitcher.addView(createTextView(context, color, "0"));
        return minutesHighSwitcher;
    }

    private TextView createTextView(Context context, int color, String text) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        view.setTextSize(50);
        view.setText(text);
        return view;
    }

    private void initValues() {
        // Splits seconds into digits: 754 gives 754/600=1, 754/60%10=2, 754%60/10=3 and 754%10=4,
        // shown as 12:34.
        minutesHighSwitcher.setText(String.format("%01d", time / 600));
        minutesLowSwitcher.setText(String.format("%01d", time / 60 % 10));
        secondsHighSwitcher.setText(String.format("%01d", time % 60 / 10));
        secondsLowSwitcher.setText(String.format("%01d", time % 10));
    }

    private void visualize(int time) {
        // Takes the digits of the value before this tick and subtracts one second with borrows,
        // calling setText only on digits that change so the others do not animate. For 600
        // (10:00), seconds low 0 becomes 9 and borrows, seconds high 0 becomes 5 and borrows, and
        // minutes low 0 becomes 9 and borrows. Minutes high 1 then becomes 0, giving 09:59.
        int secondsHigh = time % 60 / 10;
        int secondsLow = time % 10;
        int minutesHigh = time / 600;
        int minutesLow = time / 60 % 10;

        secondsLow--;
        if (secondsLow < 0) {
            //seconds low
            secondsLow = 9;
            secondsHigh--;
            if (secondsHigh < 0) {
                //seconds high
                secondsHigh = 5;
                minutesLow--;
                if (minutesLow < 0) {
                    //minutes low
                    minutesLow = 9;
                    minutesHigh--;
                    minutesHighSwitcher.setText(String.format("%01d", minutesHigh));
                }
                minutesLowSwitcher.setText(String.format("%01d", minutesLow));
            }
            secondsHighSwitcher.setText(String.format("%01d", secondsHigh));
        }

        secondsLowSwitcher.setText(String.format("%01d", secondsLow));
    }

    class TickTimerTask extends TimerTask {
        @Override
        public void run() {
            // The Timer runs on its own thread, so views are touched only after posting to the
            // main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (time <= 0) {
                        listener.timeOut();
                        stop();
                    } else {
                        // Passes the current value and then decrements the field, so the display
                        // shows one second less.
                        visualize(time--);
                    }
                }
            });
        }
    }
}
