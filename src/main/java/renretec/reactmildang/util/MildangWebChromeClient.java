/*
 * Lets the WebView's fullscreen content cover the window. onShowCustomView adds the given view to
 * the activity's decor view and keeps the view and its callback. onHideCustomView removes the view
 * and tells the WebView it is hidden. getFullscreenContainer is non-null only while such a view is
 * shown.
 */
package renretec.reactmildang.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

// Shows the page's fullscreen view (a video) over the activity
public class MildangWebChromeClient extends WebChromeClient {
    private final Activity activity;
    private View fullscreenContainer;
    private CustomViewCallback customViewCallback;

    public MildangWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        fullscreenContainer = view;
        customViewCallback = callback;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view);
    }

    @Override
    public void onHideCustomView() {
        // Returning early when nothing is shown means a second hide neither removes a view nor
        // runs the callback again.
        if (fullscreenContainer == null) {
            return;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(fullscreenContainer);
        // Cleared before the callback, so a hide triggered from inside the callback finds nothing
        // to remove.
        fullscreenContainer = null;
        customViewCallback.onCustomViewHidden();
    }

    public View getFullscreenContainer() {
        return fullscreenContainer;
    }
}
