package in.co.melranix.giftcoin;

/**
 * Connector appends "/" plus a path to HOST, so HOST must not end with a slash. The system property
 * giftcoin.host, read at start, points it at another server.
 */
public class Constants {
    public final static String LOG_TAG = "GiftCoin";
    public static final String HOST = System.getProperty("giftcoin.host", "https://service.example");
    public static final String PREFS_NAME = "GiftCoinPrefs";
}
