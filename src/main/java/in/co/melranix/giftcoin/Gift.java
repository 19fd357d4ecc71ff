/*
 * Represents one tappable gift tile: an ImageView with an amount TextView laid over it, placed
 * inside one cell of a 4-column by 3-row grid. A first tap vibrates, plays a jump and requests
 * gain/<id>.json. The reply either sets this tile's amount or passes an array to the listener;
 * openGift() then reveals the amount and swaps the click handler, so a second tap takes the gift.
 * The listener receives onOpen, onTake and reconnect, so it must be set before any tap. A static
 * reference to the last opened gift is shared by every instance, so opening one gift cancels the
 * one opened before it.
 */
package in.co.melranix.giftcoin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gift extends ImageAnimator {

    /**
     * Must be set before the first click or open, since the click and open paths call it without a
     * null check.
     */
    private Gift.GiftListener giftListener;

    public void setGiftListener(Gift.GiftListener listener) {
        giftListener = listener;
    }

    public interface GiftListener {
        public void onOpen(Gift gift);
        public void onTake(Gift gift);
        public void setGiftsAmounts(JSONArray data) throws JSONException;
        public void reconnect();
    }

    private TextView text;
    /**
     * Shared by every Gift; openGift() cancels the gift held here before storing itself.
     */
    private static Gift previouslyOpenedGift = null;
    private RelativeLayout.LayoutParams geometry;

    /**
     * Grid slot index: id % COLS picks the column and id / COLS the row, so ids 0 to 11 fill the
     * 4x3 grid.
     */
    private int id;
    /**
     * Zero-based; getGiftImage() adds one to form the drawable name, so 0 becomes gift1.
     */
    private int imageId;
    /**
     * These three fractions are drawn once in the constructor, so the gift keeps the same size and
     * offset within its cell every time it is drawn.
     */
    private double sizePercent;
    private double leftPercent;
    private double topPercent;

    final int COLS = 4;
    final int ROWS = 3;

    final double SIZE_MIN = 0.6;
    final double SIZE_MAX = 0.8;

    Context context;

    public Gift(Context context, int id, int imageId) {
        this.context = context;
        this.id = id;
        this.imageId = imageId;

        Random rnd = new Random();
        // Uniform in [0.6, 0.8), so the tile takes 60 to 80 percent of the smaller side of its
        // cell.
        sizePercent = SIZE_MIN + (SIZE_MAX - SIZE_MIN) * rnd.nextDouble();
        leftPercent = rnd.nextDouble();
        topPercent = rnd.nextDouble();

        createImage();
        createText();
    }

    public TextView getText() {
        return text;
    }

    private void createImage() {
        image = new ImageView(context);
        image.setTag(this);
        image.setImageResource(getGiftImage());
        image.setOnClickListener(new OnGiftClickListener());
    }

    class OnGiftClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Feedback plays at once, before the network reply arrives.
            response();
            new JsonGetTask(new JsonRequestCallback() {
                @Override
                public void onReceivedData(JSONObject data) {
                    if (data != null) {
                        try {
                            // A reply with "gain" sets only this gift's amount; otherwise its
                            // "data" array goes to the listener, which sets amounts for gifts by
                            // position. In both cases the gift is then opened.
                            if(data.has("gain")) {
                                Gift.this.setAmount(data.getInt("gain"));
                            } else {
                                Gift.this.giftListener.setGiftsAmounts(data.getJSONArray("data"));
                            }
                            Gift.this.openGift();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            giftListener.reconnect();
                        }
                    } else {
                        giftListener.reconnect();
                    }
                }
            }).execute("gain/" + id + ".json");
        }
    }

    private int getGiftImage() {
        String name = "gift" + (imageId + 1);
        // Resolved by name at runtime; returns 0 when the package has no drawable of that name.
        return context.getResources().getIdentifier(name, "drawable", "in.co.melranix.giftcoin");
    }

    private void createText() {
        text = new TextView(context);
        text.setTextSize(17f);
        text.setGravity(Gravity.CENTER);
        // Hidden until the gift is opened or cancelled; opened() uses this visibility as its
        // state.
        text.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("SetTextI18n")
    public void setAmount(int amount) {
        text.setText("" + amount);
    }

    /**
     * Only detaches the click handler; it does not take the views out of a layout.
     */
    public void remove()
    {
        image.setOnClickListener(null);
    }

    /**
     * True once openGift() has run, and also after cancelGift() has revealed the text, since both
     * make it visible.
     */
    public boolean opened() {
        return text.getVisibility() == View.VISIBLE;
    }

    private void response() {
        Vibrator.vibrate(50);
        jump();
    }

    public void openGift() {
        // Stops any running attract or jump animation before the tile is dimmed.
        image.clearAnimation();
        image.setAlpha(0.35f);
        if (previouslyOpenedGift != null) {
            previouslyOpenedGift.cancelGift();
        }
        Gift.previouslyOpenedGift = this;
        text.setVisibility(View.VISIBLE);
        text.setTextColor(Color.argb(0xFF, 0x00, 0x7D, 0x00));
        text.setTypeface(null, Typeface.BOLD);
        // Replaces the first-tap handler, so the next tap takes the gift instead of requesting it
        // again.
        image.setOnClickListener(new OnOpenedGiftClickListener());

        // Called last so the listener sees the gift fully opened; GiftManager's listener may take
        // the gift straight from here.
        giftListener.onOpen(this);
    }

    class OnOpenedGiftClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            takeGift();
        }
    }

    public void takeGift() {
        // Detaching first keeps further taps from sending a second take.
        image.setOnClickListener(null);
        giftListener.onTake(this);
    }

    /**
     * A gift that was never opened shows its amount in red, and an opened one keeps its colour;
     * both lose their handler and get normal, struck-through text.
     */
    public void cancelGift() {
        image.setAlpha(0.35f);
        if (text.getVisibility() == View.INVISIBLE) {
            text.setTextColor(Color.RED);
            text.setVisibility(View.VISIBLE);
        }
        image.setOnClickListener(null);
        text.setTypeface(null, Typeface.NORMAL);
        // ORs the flag into the existing paint flags so the other flags are kept.
        text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Positions come from the layout's current width and height, so the parent must already be
     * measured; a zero-size layout gives every tile size zero.
     */
    public void draw(ViewGroup layout) {
        generatePosition(layout);
        Helpers.setView(image, geometry, layout);
        // Top padding of a third of the box height pushes the amount text down over the lower part
        // of the image.
        text.setPadding(0, geometry.height/3, 0, 0);
        Helpers.setView(text, geometry, layout);
    }

    /**
     * Example: an 800x600 layout gives cells of w=200 and h=200. With sizePercent 0.7 the size is
     * 140. For id 5 with leftPercent 0.5, the left margin is (int)(0.5*60) + 1*200 = 230, and the
     * top is (int)(topPercent*60) + 1*200.
     */
    private void generatePosition(ViewGroup layout) {
        int w = layout.getWidth() / COLS;
        int h = layout.getHeight() / ROWS;

        int size = (int) (sizePercent * Math.min(w, h));

        int left = (int) (leftPercent * (w - size)) + (id % COLS) * w;
        int top  = (int) (topPercent  * (h - size)) + (id / COLS) * h;

        // The view box is 1.2 times size, so it can reach past its cell by up to a fifth of size.
        geometry = new RelativeLayout.LayoutParams((int)(size*1.2), (int)(size*1.2));
        geometry.leftMargin = left;
        geometry.topMargin  = top;
    }
}
