/*
 * After the preloader page finishes loading, runs a probe script in preloaderWebView. The script
 * reports whether the accept button, reject button and form exist, and reads the adv-timer value.
 * The resulting JSON string goes to a new AdCheckCallback, which decides what happens next.
 */
package app.splash;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apk.app13.presentation.SplashActivity;

public final class AdWebViewClient extends WebViewClient {
    public final SplashActivity activity;

    public AdWebViewClient(SplashActivity activity) {
        this.activity = activity;
    }

    // После загрузки страницы проверяем наличие кнопок, формы и таймера
    @Override
    public final void onPageFinished(WebView view, String url) {
        SplashActivity splashActivity = activity;
        // The script returns JSON.stringify output, so the callback receives a single string. A
        // timer with data-value="3000" yields timerValue 3000, later used as milliseconds.
        splashActivity.preloaderWebView.evaluateJavascript(
                "(function() {" +
                        "   var hasAccept = document.getElementById('adv-button-accept') !== null;" +
                        "   var hasReject = document.getElementById('adv-button-reject') !== null;" +
                        "   var hasForm = document.getElementById('adv-form') !== null;" +
                        "   var timerEl = document.getElementById('adv-timer');" +
                        "   var timerValue = timerEl ? parseInt(timerEl.dataset.value) : null;" +
                        "   return JSON.stringify({ hasAccept: hasAccept, hasReject: hasReject, hasForm: hasForm, timerValue: timerValue });" +
                        "})();",
                new AdCheckCallback(splashActivity)
        );
    }
}
