/*
 * Lets JavaScript in a WebView send analytics. Only the methods marked @JavascriptInterface can be
 * called from the page, and they forward to the FirebaseAnalytics instance taken once in the
 * constructor. Event parameters arrive as a JSON string and are turned into a Bundle first.
 */
package renretec.reactmildang.firebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

// The page's bridge to Firebase Analytics
public class AnalyticsWebInterface {
    private static final String TAG = "AnalyticsWebInterface";
    private final FirebaseAnalytics analytics;

    public AnalyticsWebInterface(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        analytics.logEvent(name, bundleFromJson(jsonParams));
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        analytics.setUserProperty(name, value);
    }

    private Bundle bundleFromJson(String json) {
        Bundle result = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                // Whole numbers go in as longs and other numbers as doubles; strings, booleans and
                // nested objects or arrays go in as their text. For example, {"count":2} gives the
                // long 2, and {"ok":true} gives the string "true".
                if (value instanceof Integer || value instanceof Long) {
                    result.putLong(key, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    result.putDouble(key, ((Number) value).doubleValue());
                } else {
                    result.putString(key, value.toString());
                }
            }
        } catch (JSONException e) {
            // The event is still logged, with an empty Bundle; for example, "not json" fails in
            // the constructor, so no key is read.
            Log.w(TAG, "Bad event parameters: " + json, e);
        }
        return result;
    }
}
