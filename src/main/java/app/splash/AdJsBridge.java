/*
 * Lets page JavaScript, through the Android object the injected scripts call, hand accept, reject
 * and form-submit events to SplashActivity.proceed.
 */
package app.splash;

import android.webkit.JavascriptInterface;

import com.apk.app13.presentation.SplashActivity;

public final class AdJsBridge {
    public final SplashActivity activity;

    public AdJsBridge(SplashActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void onAcceptClicked(String url) {
        activity.proceed(url, null, null);
    }

    @JavascriptInterface
    public void onRejectClicked() {
        activity.proceed(null, null, null);
    }

    @JavascriptInterface
    public void onFormSubmitted(String action, String method, String formData) {
        // The DOM reports form.method in lower case, so "post" arrives as POST.
        activity.proceed(action, method.toUpperCase(), formData);
    }


}
