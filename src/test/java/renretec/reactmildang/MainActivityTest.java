/*
 * Robolectric tests of MainActivity's start and page handling. Each test starts a VersionServer
 * with chosen versions on the app's own address and launches the activity. It runs the main looper
 * until the version check is answered, then checks the dialog, the loaded URL, started intents,
 * toasts or analytics calls. The SSL handler, the fullscreen callback and the analytics shadow all
 * write into the shared calls list. After each test the list is cleared and the server stopped,
 * since every server binds the same port.
 */
package renretec.reactmildang;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import renretec.reactmildang.data.Constant;
import renretec.reactmildang.firebase.AnalyticsWebInterface;
import renretec.reactmildang.util.MildangPreferences;
import server.VersionServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static so the shadow instances that Robolectric creates can reach it; tests assert the order
     * of its entries.
     */
    private static final List<String> calls = new ArrayList<>();
    /**
     * Stays null in tests that launch without a server; stopServer then skips it.
     */
    private VersionServer server;

    @After
    public void stopServer() {
        calls.clear();
        if (server != null) {
            server.stop();
        }
    }

    // Starts MainActivity as the launcher does, or with the given intent, and waits for the version check's answer
    static MainActivity launch(Intent intent) throws InterruptedException {
        // The host's part at process start: Robolectric creates no content providers
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "renretec.reactmildang.firebaseinitprovider");
        // With no intent, the launcher's intent for the package is used, so the start matches a
        // tap on the app icon.
        if (intent == null) {
            intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("renretec.reactmildang");
        }
        // setup drives the activity through create, start and resume, so the version check has
        // been sent by now. Its answer comes back on an HTTP thread and is posted to the main
        // looper, which waitFor runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Done when either a dialog shows (update or server failure) or the WebView was told to
        // load a page. At the time limit waitFor returns without failing, and the test's own
        // asserts then decide.
        waitFor(() -> ShadowDialog.getLatestDialog() != null || loadedUrl(activity) != null);
        return activity;
    }

    // Runs the main thread until done, as answers from other threads arrive, for 5 s at most
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms make the 5 s limit; each round runs whatever other threads posted to
        // the main looper meanwhile.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private MainActivity launch(String newestAppVersion, String webVersion) throws Exception {
        // Started before launch so the check gets an answer; kept in the field so stopServer can
        // stop it.
        server = new VersionServer(newestAppVersion, webVersion);
        return launch(null);
    }

    static String loadedUrl(MainActivity activity) {
        // The last URL given to loadUrl on the main WebView, or null if none; Robolectric only
        // records it.
        return shadowOf((WebView) activity.findViewById(R.id.wv_main)).getLastLoadedUrl();
    }

    private static void answer(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks that the latest dialog shows exactly this message. The click and the idle after
        // it let the button's handler finish before the test goes on.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startPageIsOnboardingFirstThenTheSiteAndAPushUrlWins() throws Exception {
        // Equal versions give no dialog, so the first start of the app data goes straight to
        // onboarding.
        assertEquals(Constant.ONBOARDING_URL, loadedUrl(launch("1.0.0", "1.0.0")));
        // Without Google Play services the push token is null
        assertEquals("androidStudentToken=null", CookieManager.getInstance().getCookie(Constant.URL));
        // The server from the first launch still answers, as it is stopped only after the test;
        // this second start on the same app data loads the site itself.
        assertEquals(Constant.URL, loadedUrl(launch(null)));
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pushUrl", Constant.URL + "a");
        assertEquals(Constant.URL + "a", loadedUrl(launch(push)));
        // Another app's address is not loaded: the site is
        assertEquals(Constant.URL, loadedUrl(launch(push.putExtra("pushUrl", "http://example.com/"))));
        // The device token: without Google Play services the instance ID fails, and says so
        waitFor(() -> !ShadowLog.getLogsForTag("pcy").isEmpty());
        assertEquals("getInstanceId failed", ShadowLog.getLogsForTag("pcy").get(0).msg);
    }

    @Test
    public void olderAppIsSentToTheStore() throws Exception {
        // Only the newest app version differs from the passing tests' 1.0.0, so the update dialog
        // comes from needToUpdateApp alone.
        MainActivity activity = launch("1.0.1", "1.0.0");
        answer(activity.getString(R.string.fail_version_check), AlertDialog.BUTTON_POSITIVE);
        // The positive button starts the store page for the package; the app then finishes without
        // loading any page.
        assertEquals(Uri.parse(Constant.MARKET_URL), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
        assertNull(loadedUrl(activity));
    }

    @Test
    public void newWebVersionClearsTheCacheAndIsStored() throws Exception {
        // A file put in the app's cache dir before launch; its removal shows the cache was
        // cleared.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page");
        assertTrue(cached.createNewFile());
        // Any sent web version other than 2.0.0 makes the server answer needToUpdateWeb true. The
        // new version is then stored, and onboarding still loads.
        MainActivity activity = launch("1.0.0", "2.0.0");
        assertEquals("2.0.0", MildangPreferences.getMySharedPreferences(activity, Constant.PREFS_VERSION_KEY, null));
        assertFalse(cached.exists());
        assertEquals(Constant.ONBOARDING_URL, loadedUrl(activity));
    }

    @Test
    public void noServerShowsTheAlarmAndClosesTheApp() throws Exception {
        // No server listens on BASE_URL's port, since the previous test's server was stopped, so
        // the connection fails and the failure dialog shows.
        MainActivity activity = launch(null);
        answer(activity.getString(R.string.fail_server_connect), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(loadedUrl(activity));
    }

    @Test
    public void sslErrorIsProceededOrCancelledAsTheUserChooses() throws Exception {
        MainActivity activity = launch("1.0.0", "1.0.0");
        WebView webView = activity.findViewById(R.id.wv_main);
        // Records which of proceed or cancel the activity calls.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        };
        // The expected dialog text is the mismatch message and the continue question, joined by a
        // newline.
        SslError error = new SslError(SslError.SSL_IDMISMATCH, new SslCertificate("a", "b", "c", "d"), Constant.URL);
        // The same error is raised twice: positive must lead to proceed and negative to cancel,
        // giving that order in calls.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, error);
            answer(activity.getString(R.string.ssl_error_idmismatch) + "\n" + activity.getString(R.string.ssl_error_continue), button);
        }
        assertEquals(List.of("proceed", "cancel"), calls);
    }

    @Test
    public void siteLinksStayInTheWebViewAndOthersOpenOutside() throws Exception {
        MainActivity activity = launch("1.0.0", "1.0.0");
        WebView webView = activity.findViewById(R.id.wv_main);
        // false leaves the navigation to the WebView; the recorded URL shows the page was loaded
        // there.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, Constant.URL + "b"));
        assertEquals(Constant.URL + "b", loadedUrl(activity));
        // true means the client handled it, here by starting an ACTION_VIEW intent for the foreign
        // address.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/", outside.getDataString());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        MainActivity activity = launch("1.0.0", "1.0.0");
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.twice_back), ShadowToast.getTextOfLatestToast());
        // Moves the looper's clock on 2 s, so the next press counts as a first press again and
        // must not finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Second press inside the window: the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenVideoIsShownAndClosedByBack() throws Exception {
        MainActivity activity = launch("1.0.0", "1.0.0");
        View video = new View(activity);
        WebView webView = activity.findViewById(R.id.wv_main);
        // Acts as the WebView asking for fullscreen; the callback records when the view is told it
        // is hidden.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> calls.add("hidden"));
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        // Back with a fullscreen view only hides it: the view leaves the decor view, the callback
        // runs once, and no twice-back toast shows.
        activity.onBackPressed();
        assertNull(video.getParent());
        assertEquals(List.of("hidden"), calls);
        assertNull(ShadowToast.getLatestToast());
    }

    @Implements(FirebaseAnalytics.class)
    public static class ShadowFirebaseAnalytics {
        @Implementation
        protected void logEvent(String name, Bundle params) {
            // A missing key reads as null from getString and 0 from getLong, which is how an empty
            // Bundle shows.
            calls.add(name + " " + params.getString("item") + " " + params.getLong("count"));
        }

        @Implementation
        protected void setUserProperty(String name, String value) {
            calls.add(name + "=" + value);
        }
    }

    @Test
    @Config(shadows = ShadowFirebaseAnalytics.class)
    public void pageCallsReachFirebaseAnalytics() throws Exception {
        WebView webView = launch("1.0.0", "1.0.0").findViewById(R.id.wv_main);
        // The activity registers the bridge under this name; the test calls it directly, as the
        // page would.
        AnalyticsWebInterface bridge = (AnalyticsWebInterface) shadowOf(webView).getJavascriptInterface("AnalyticsWebInterface");
        bridge.logEvent("buy", "{\"item\":\"book\",\"count\":2}");
        bridge.logEvent("open", "not json");
        bridge.setUserProperty("grade", "3");
        // "buy book 2" shows count read as a long; "open null 0" shows that bad JSON still logs,
        // with an empty Bundle.
        assertEquals(List.of("buy book 2", "open null 0", "grade=3"), calls);
    }
}
