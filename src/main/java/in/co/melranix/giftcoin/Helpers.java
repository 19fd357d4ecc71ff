package in.co.melranix.giftcoin;

import android.view.View;
import android.view.ViewGroup;

public class Helpers {

    /**
     * Adds the view to the layout with the given params. draw() adds the same views again on every
     * resume, so the view first leaves any parent it still has.
     */
    public static void setView(View view, ViewGroup.LayoutParams params, ViewGroup layout) {
        detach(view);
        layout.addView(view, params);
    }

    public static void setView(View view, ViewGroup layout) {
        detach(view);
        layout.addView(view);
    }

    private static void detach(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
