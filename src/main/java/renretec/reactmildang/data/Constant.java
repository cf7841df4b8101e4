/*
 * Fixed addresses and preference keys shared by the app: every server address is built from
 * BASE_URL, so URL, API_URL and ONBOARDING_URL all follow it.
 */
package renretec.reactmildang.data;

public class Constant {
    // The site's host as its links contain it: the one setting that points the app at its server
    public static final String BASE_URL = "localhost:8765";
    public static final String URL = "http://" + BASE_URL + "/";
    /**
     * Ends in a slash, which Retrofit's baseUrl requires; checkAppVersion is resolved against it.
     */
    public static final String API_URL = URL + "api/";
    public static final String ONBOARDING_URL = URL + "onboarding";
    public static final String MARKET_URL = "market://details?id=renretec.reactmildang";
    public static final String CHECK_APP_TYPE = "android";
    public static final String PREFS_VERSION_KEY = "webVersion";
    public static final String PREFS_NOT_FIRST_TIME = "notFirstTime";
}
