/*
 * Animates a copy of a gift's text flying from the gift to the balance display, then removes it
 * and notifies a listener. The copy is added to the given RelativeLayout at the gift's position
 * and moved by a 600 ms accelerating TranslateAnimation. In onAnimationEnd it is removed before
 * onFinishAnimation is called; MainActivity uses that callback to show its continue button.
 */
package in.co.melranix.giftcoin;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TakeCoinsAnimator {

  private Context context;
  private Listener listener;
  private RelativeLayout layout;

  public TakeCoinsAnimator(Context context, RelativeLayout layout, Listener listener){
    this.context = context;
    this.listener = listener;
    this.layout = layout;
  }

  public void start(TextView gift, TextView balance){

    // Text view that moves from the gift to the balance
    final TextView bonus = new TextView(context);
    bonus.setText(gift.getText());
    bonus.setTextSize(36);
    bonus.setTextColor(balance.getCurrentTextColor());
    bonus.setGravity(Gravity.CENTER);

    int[] giftLocation = new int[2];
    int[] balanceLocation = new int[2];
    int[] parentLocation = new int[2];

    gift.getLocationInWindow(giftLocation);
    balance.getLocationInWindow(balanceLocation);
    layout.getLocationInWindow(parentLocation);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gift.getWidth(),
            ViewGroup.LayoutParams.WRAP_CONTENT);
    // Window coordinates minus the layout's own window position give margins inside the layout: a
    // gift at (300, 500) in a layout at (0, 80) gets margins 300 and 420.
    params.leftMargin = giftLocation[0] - parentLocation[0];
    params.topMargin = giftLocation[1] - parentLocation[1];

    layout.addView(bonus, params);

    // The deltas are relative to the copy's start at the gift, so it ends over the balance's
    // top-left corner and stays there until removed.
    Animation animation = new TranslateAnimation(0, balanceLocation[0] - giftLocation[0],
            0, balanceLocation[1] - giftLocation[1]);
    animation.setDuration(600);
    animation.setFillAfter(true);
    animation.setInterpolator(new AccelerateInterpolator());

    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {

        layout.removeView(bonus);
        listener.onFinishAnimation();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}
    });

    bonus.startAnimation(animation);
  }

  public interface Listener {
    void onFinishAnimation();
  }
}
