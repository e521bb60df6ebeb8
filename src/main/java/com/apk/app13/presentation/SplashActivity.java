/*
 * Launch screen that restores the saved host list, shows a progress bar and starts the preloader
 * request on a single background thread. Background results come back to the main thread through
 * the handlers. The preloader ends exactly once, through proceed, which records an optional preset
 * URL, method and form data and then posts the next step. openSite then swaps the preloader views
 * for the main WebView and loads targetUrl, which must be set before it is called.
 */
package com.apk.app13.presentation;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.splash.AdJsBridge;
import app.splash.AdWebViewClient;
import app.splash.PreloaderTask;
import app.splash.SplashTask;

import com.apk.app13.R;
import com.apk.app13.data.Preferences;
import com.apk.app13.model.ConfigResponse;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SplashActivity extends Activity {
    public ProgressBar progressBar;
    public ImageView preloaderImage;
    public WebView preloaderWebView;
    public WebView webView;
    public Preferences preferences;
    public String appId;
    public String uid;
    public String ownerId;
    public String token;
    public String version;
    public String currentHost;
    /**
     * Ordered candidates: the current host first, then the three saved fallbacks. Unset fallbacks
     * are empty strings, not null, because Preferences reads missing keys as "".
     */
    public String[] apiHosts;
    public ActivityManager activityManager;
    public ExecutorService executor;
    public Handler handler;
    /**
     * Kept apart from handler so that proceed can clear everything pending here, the preloader
     * timeout included, without dropping other posted work.
     */
    public Handler preloaderHandler;
    public Runnable preloaderTimeout;
    public boolean technicalWorkActive;
    public ConfigResponse.TechnicalWork technicalWork;
    /**
     * Read and written under the activity's monitor in proceed. Once it is true, later proceed
     * calls do nothing.
     */
    public boolean preloaderDone;
    public String presetUrl;
    public String method;
    public String formData;
    public String targetUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressBar = findViewById(R.id.progress_bar);
        preloaderImage = findViewById(R.id.preloader_image);
        preloaderWebView = findViewById(R.id.preloader_web_view);
        webView = findViewById(R.id.web_view);
        preferences = new Preferences(this);
        appId = getPackageName();
        uid = preferences.getString("uid");
        token = preferences.getString("token");
        version = versionName(this);
        currentHost = preferences.getString("api_current_host");
        // Empty means nothing has been saved yet, as on first run, so the host from the string
        // resources is used.
        if (currentHost.isEmpty()) {
            currentHost = getString(R.string.api_host);
        }
        apiHosts = new String[]{currentHost, preferences.getString("api_host1"),
                preferences.getString("api_host2"), preferences.getString("api_host3")};
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // A single worker, so background tasks run one at a time in submission order; the tests
        // rely on this when they flush it with an empty task.
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        preloaderHandler = new Handler(Looper.getMainLooper());
        // proceed cancels this runnable, together with anything else pending on preloaderHandler.
        preloaderTimeout = new SplashTask(this, 0);
        preloaderWebView.getSettings().setJavaScriptEnabled(true);
        preloaderWebView.setWebViewClient(new AdWebViewClient(this));
        // Скрипты рекламной страницы обращаются к мосту по имени Android
        preloaderWebView.addJavascriptInterface(new AdJsBridge(this), "Android");
        progressBar.setVisibility(View.VISIBLE);
        // Kind 0 is given the API host; MainThreadTask later reuses PreloaderTask with kind 1 and
        // an image URL.
        executor.execute(new PreloaderTask(this, currentHost, 0));
    }

    public static String versionName(Context context) {
        try {
            // Any failure, such as the package not being found, gives an empty version instead of
            // an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // Тот же запрос, что и в ветке прокси SplashTask
    public static String configUrl(String host, String appId, String token, String version) {
        // lng comes from Locale.toString(), so with no token saved a result looks like
        // host/get-config?app_id=com.apk.app13&token=&lng=en_US&version=1.0.
        return host + "/get-config?app_id=" + appId + "&token=" + token + "&lng=" + Locale.getDefault() + "&version=" + version;
    }

    public String buildConfigUrl(String host) {
        return configUrl(host, appId, token, version);
    }

    public void savePreference(String key, String value) {
        preferences.save(key, value);
    }

    // Уход с прелоадера, один раз; вызывается и из потока JavaScript, поэтому вьюх не трогает
    public synchronized void proceed(String url, String method, String formData) {
        // A second call, whether from the timer, the JavaScript bridge or a failure path, returns
        // here, so only the first URL, method and form data count.
        if (preloaderDone) {
            return;
        }
        preloaderDone = true;
        // Stops a pending timeout from firing after the preloader is already over.
        preloaderHandler.removeCallbacksAndMessages(null);
        presetUrl = url;
        this.method = method;
        this.formData = formData;
        // The next step runs on the main thread, because this method may be called from another
        // thread.
        handler.post(new SplashTask(this, 2));
    }

    public void onPreloaderFailed() {
        // A null URL means no preset target, so openSite will use a plain load.
        proceed(null, null, null);
    }

    public void openSite() {
        progressBar.setVisibility(View.GONE);
        preloaderImage.setVisibility(View.GONE);
        preloaderWebView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        if (targetUrl != null && targetUrl.equals(presetUrl) && "POST".equals(method)) {
            webView.postUrl(targetUrl, formData.getBytes());
        } else {
            webView.loadUrl(targetUrl);
        }
    }
}
