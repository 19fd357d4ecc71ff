package in.co.melranix.giftcoin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, with Robolectric as the phone: runs the stand-in game server on a free port of this
 * machine, points the app's server setting at it and launches the app as Android does (Giftcoin,
 * then MainActivity). As the host, it answers the account picker with an account that it puts on
 * the device (-Demail=...), lets the app run until the first round is drawn, prints the texts the
 * screen shows and saves a picture of the window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new GameServer(0, 30);
        System.setProperty("giftcoin.host", "http://127.0.0.1:" + server.getPort());
    }

    @Test
    public void start() throws Exception {
        String email = System.getProperty("email", "player@example.com");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(new Account(email, "com.google"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));

        ViewGroup gifts = activity.findViewById(R.id.gifts_layout);
        for (int i = 0; i < 1500 && gifts.getChildCount() < 2 * GameServer.GIFTS; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println("Server: " + Constants.HOST);
        System.out.println("Account: " + text(activity, R.id.account_email));
        System.out.println("Balance: " + text(activity, R.id.balance_text));
        int n = 0;
        for (int i = 0; i < gifts.getChildCount(); i++) {
            Object tag = gifts.getChildAt(i).getTag();
            if (tag instanceof Gift) {
                TextView label = ((Gift) tag).getText();
                System.out.println("Gift " + n++ + ": " + (label.getVisibility() == View.VISIBLE
                        ? label.getText() : "closed, tap to open"));
            }
        }

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
        server.stop();
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
