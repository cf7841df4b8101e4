/*
 * Hosts the app's website in one WebView, loaded only after the server's version check says
 * whether to send the user to the store, wipe the web cache first, or load straight away. onCreate
 * picks the start address from a push link, the first-run onboarding page or the site root, then
 * fires the asynchronous checkAppVersion. Only its success callback calls showWebView, so the
 * WebView stays blank until the server answers, and any failure ends the activity through a
 * dialog. The static instance lets the messaging service reach the live activity to open a dialog
 * inside the page. The inner client keeps site links in the WebView and hands other links to
 * outside apps.
 */
package renretec.reactmildang;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import renretec.reactmildang.data.Constant;
import renretec.reactmildang.data.MildangData;
import renretec.reactmildang.firebase.AnalyticsWebInterface;
import renretec.reactmildang.rest.ApiManager;
import renretec.reactmildang.util.MildangPreferences;
import renretec.reactmildang.util.MildangWebChromeClient;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "pcy";
    private static final String DEFAULT_VERSION = "1.0.0";
    private WebView wv_main;
    // Set at the very start of onCreate and not reset in this class, so it stays null until the
    // first onCreate in the process.
    static MainActivity instance;
    // True during the 2000 ms window after a first back press; a second press inside that window
    // really leaves.
    private boolean isBackPressed = false;
    private MildangWebChromeClient chromeClient;
    private FrameLayout frame;
    // Fixed once in onCreate and only loaded when the version check lets the page open.
    private String url;
    // The application context, used for deleting the cache so that work is not tied to this
    // activity.
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainActivity.instance = this;
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        frame = findViewById(R.id.frame);
        wv_main = findViewById(R.id.wv_main);
        chromeClient = new MildangWebChromeClient(this);
        // getStartUrl runs before the version check, so the first-run flag is already stored even
        // if the update dialog ends the activity before the onboarding page is shown.
        url = getStartUrl();
        context = getApplicationContext();

        checkAppVersion();

        // The token is only logged here; showWebView fetches it again on its own to set the
        // cookie.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        Log.d(TAG, token);
                    }
                });
    }

    // Sends the installed app version and the stored web version to the server, and the reply
    // picks one of three paths. For example, installed 2.1.0 and no stored web version sends 2.1.0
    // and 1.0.0; the server then asks for an app update, a web update, or neither.
    private void checkAppVersion() {
        String appVersion = DEFAULT_VERSION;
        PackageManager pm = this.getPackageManager();
        PackageInfo pkgInfo;
        try {
            pkgInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // If the package lookup fails, the empty catch leaves appVersion at DEFAULT_VERSION.
            appVersion = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // On a first run nothing is stored yet, so the default "1.0.0" is reported as the web
        // version.
        String currentWebVersion = MildangPreferences.getMySharedPreferences(this, Constant.PREFS_VERSION_KEY, DEFAULT_VERSION);

        ApiManager.getInstance().retroCheckAppVersion(appVersion,
                currentWebVersion,
                Constant.CHECK_APP_TYPE).enqueue(new Callback<MildangData>() {
            @Override
            public void onResponse(Call<MildangData> call, Response<MildangData> response) {
                if (response.isSuccessful()) {
                    MildangData body = response.body();

                    // An app update wins over a web update. Its dialog never loads the page, and
                    // its only button opens the store and finishes the activity.
                    if (body.getData().isNeedToUpdateApp()) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                        dialogBuilder.setMessage(R.string.fail_version_check)
                                .setTitle(R.string.app_version_update);
                        dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Uri uri = Uri.parse(Constant.MARKET_URL);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                MainActivity.this.startActivity(intent);
                                MainActivity.this.finish();
                            }
                        });
                        AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                    } else if (body.getData().isNeedToUpdateWeb()){
                        // Both the WebView cache and the app cache directory are emptied before
                        // the new web version is stored. The next launch then reports the new
                        // version, so this branch does not run again.
                        wv_main.clearCache(true);
                        deleteCache(context);

                        MildangPreferences.setMySharedPreferences(MainActivity.this, Constant.PREFS_VERSION_KEY,
                                response.body().getData().getCurrentWebVersion());
                        showWebView(url);
                    } else {
                        showWebView(url);
                    }
                } else {
                    // A non-2xx response and a network failure (onFailure) end in the same closing
                    // dialog.
                    showFailDialog();
                }
            }

            @Override
            public void onFailure(Call<MildangData> call, Throwable t) {
                showFailDialog();
            }
        });
    }

    // The only button finishes the activity; nothing here retries the check.
    private void showFailDialog() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.alarm)
                .setMessage(R.string.fail_server_connect)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    // Puts the push token in an androidStudentToken cookie for Constant.URL, so pages on that
    // address can read it. CookieSyncManager.sync writes the cookie to storage. showWebView calls
    // this before loadUrl, so the first request already carries the cookie.
    private void storeFirebaseRegToken(String regId) {
        CookieSyncManager.createInstance(wv_main.getContext());
        CookieManager.getInstance().setCookie(Constant.URL, "androidStudentToken=" + regId);
        CookieSyncManager.getInstance().sync();
    }

    // Any exception is swallowed, so a partial delete leaves the rest of the cache in place.
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    // Deletes depth-first, because File.delete only removes empty directories. It stops at the
    // first child that fails and returns false, so later siblings stay. A null or missing path
    // returns false. Called on the cache directory, it removes that directory too.
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    // Runs once per successful version check. It sets the WebView client, the settings and the
    // chrome client, then adds the token cookie and the JavaScript bridge before the page starts
    // loading.
    public void showWebView(final String url) {
        WebSettings settings;
        wv_main.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wv_main.setWebViewClient(new SSLTolerentWebViewClient());
        settings = wv_main.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        wv_main.setWebChromeClient(chromeClient);

        // If the token lookup throws, the page loads without the cookie.
        try {
            storeFirebaseRegToken(FirebaseInstanceId.getInstance().getToken());
        } catch (Exception e) {
        }

        // On API 17 and up the bridge is exposed to page scripts as window.AnalyticsWebInterface;
        // older versions only log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wv_main.addJavascriptInterface(
                    new AnalyticsWebInterface(MainActivity.this),
                    "AnalyticsWebInterface"
            );
        } else {
            Log.w(TAG, "Not adding JavaScriptInterface, API Version: " + Build.VERSION.SDK_INT);
        }

        wv_main.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a fullscreen custom view if the chrome client is showing one.
        if (chromeClient.getFullscreenContainer() != null) {
            chromeClient.onHideCustomView();
        } else if (!isBackPressed) {
            isBackPressed = true;
            Toast.makeText(this, getString(R.string.twice_back), Toast.LENGTH_SHORT).show();

            // The Handler is made on the main thread, so the reset runs there after 2000 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBackPressed = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }

    // Returns null before any MainActivity has been created in this process.
    public static MainActivity getInstance() {
        return instance;
    }

    // Called from the messaging service's thread, so the page call is posted to the UI thread.
    // Each value becomes a quoted JS string: a name He said "hi" arrives as "He said \"hi\"". The
    // call runs in whatever page is loaded at that moment.
    public void sendMessage(final String name, final String message) {
        Log.w(TAG, "Name: " + name +" Message: " + message);

        if(wv_main != null) {
            try {
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Quote the values as JS string literals so quotes in the text cannot break out
                        wv_main.loadUrl("javascript:showMessageDialog(" + JSONObject.quote(name) + ", "
                                + JSONObject.quote(message) + ")");
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    // Order of choice: a pushUrl extra, then the onboarding page on the very first launch, then
    // Constant.URL. If an exception is thrown, the value held at that point is returned.
    private String getStartUrl() {
        String startUrl = Constant.URL;

        try {
            if(getIntent().hasExtra("pushUrl")){
                // Bundle.getString with a default also returns Constant.URL when the key is
                // present but null, which is what a notification without pushUrl data sends.
                // startsWith therefore never sees null.
                startUrl = getIntent().getExtras().getString("pushUrl", Constant.URL);
                // Only the site's pages: any app may start this activity with any address
                if (!startUrl.startsWith(Constant.URL)) {
                    startUrl = Constant.URL;
                }
            } else {
                if(!MildangPreferences.getBoolean(this, Constant.PREFS_NOT_FIRST_TIME)) {
                    startUrl = Constant.ONBOARDING_URL;
                    MildangPreferences.setBoolean(this, Constant.PREFS_NOT_FIRST_TIME, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return startUrl;
    }

    // WebView client for this activity: it asks the user about certificate errors and sends
    // off-site links to other apps.
    private class SSLTolerentWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            StringBuilder errStr = new StringBuilder();
            if (error != null) {
                switch (error.getPrimaryError()) {
                    case SslError.SSL_NOTYETVALID:
                        errStr.append(getString(R.string.ssl_error_notyetvalid));
                        break;
                    case SslError.SSL_EXPIRED:
                        errStr.append(getString(R.string.ssl_error_expire));
                        break;
                    case SslError.SSL_IDMISMATCH:
                        errStr.append(getString(R.string.ssl_error_idmismatch));
                        break;
                    case SslError.SSL_UNTRUSTED:
                        errStr.append(getString(R.string.ssl_error_untrusted));
                        break;
                    default:
                        errStr.append(getString(R.string.ssl_error_expire));
                        break;
                }
            }
            errStr.append("\n").append(getString(R.string.ssl_error_continue));
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(errStr.toString());
            builder.setPositiveButton(getString(R.string.ssl_error_proceed), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton(getString(R.string.ssl_error_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.create().show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains(Constant.BASE_URL)) {
                wv_main.loadUrl(url);
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }
    }
}
