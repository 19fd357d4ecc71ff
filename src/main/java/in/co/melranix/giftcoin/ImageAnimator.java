/*
 * Base class that gives a subclass's image view its motion effects. attract() picks one of three
 * effects at random with equal chance, and jump() is a single hop. Each effect starts a new
 * animation on the same view, replacing any that is running. The subclass must assign image before
 * any effect is called.
 */
package in.co.melranix.giftcoin;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.Random;

public class ImageAnimator {

    protected ImageView image;
    private Random rnd = new Random();

    public void attract() {
        switch(rnd.nextInt(3)) {
            case 0:
                turning();
                break;
            case 1:
                swing();
                break;
            case 2:
                jumping();
                break;
        }
    }

    public void turning() {
        AnimationSet anSet = new AnimationSet(true);

        // The pivot is the view's centre, read when the call is made; before layout the width and
        // height are zero and the pivot sits at the top-left corner.
        Animation an = new RotateAnimation(0, -60, image.getWidth()/2, image.getHeight()/2);
        an.setDuration(60);
        // Both rotations start together: a 60 ms tilt to -60 degrees that reverses once, and a 400
        // ms full turn.
        an.setRepeatCount(1);
        an.setRepeatMode(Animation.REVERSE);
        anSet.addAnimation(an);

        an = new RotateAnimation(0, 360, image.getWidth()/2, image.getHeight()/2);
        an.setDuration(400);
        an.setInterpolator(new AccelerateInterpolator());
        an.setFillAfter(true);
        anSet.addAnimation(an);

        image.startAnimation(anSet);
    }

    public void swing() {
        swing(60, 100);
    }

    private void swing(final float angle, final int time) {
        Animation an = new RotateAnimation(0, angle, image.getWidth()/2, image.getHeight()/2);
        an.setDuration(time);
        an.setInterpolator(new AccelerateInterpolator());
        an.setRepeatCount(1);
        an.setRepeatMode(Animation.REVERSE);
        an.setFillAfter(true);
        an.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each follow-up swings the other way at 0.6 of the angle and duration: 60/100,
                // -36/60, 21.6/36, then -12.96/21, which is the last because 21 isn't above 30.
                if (time > 30) {
                    swing(-angle * 0.6f, (int) (time * 0.6));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        image.startAnimation(an);
    }

    public void jump() {
        // Moves up 35 pixels and back, 250 ms each way; with fillAfter false the view ends where
        // it started.
        Animation an = new TranslateAnimation(0, 0, 0, -35);
        an.setDuration(250);
        an.setInterpolator(new AccelerateInterpolator());
        an.setRepeatCount(1);
        an.setRepeatMode(Animation.REVERSE);
        an.setFillAfter(false);
        image.startAnimation(an);
    }

    public void jumping() {
        Animation an = new TranslateAnimation(0, 0, 0, -20);
        an.setDuration(100);
        an.setInterpolator(new AccelerateInterpolator());
        // A repeat count of 5 gives six 100 ms passes, which is three up-and-down hops of 20
        // pixels.
        an.setRepeatCount(5);
        an.setRepeatMode(Animation.REVERSE);
        an.setFillAfter(false);
        image.startAnimation(an);
    }
}
