package in.co.melranix.giftcoin;

/**
 * Connector appends "/" plus a path to HOST, so HOST must not end with a slash.
 */
public class Constants {
    public final static String LOG_TAG = "GiftCoin";
    public static final String HOST = "https://service.example";
    public static final String PREFS_NAME = "GiftCoinPrefs";
}
