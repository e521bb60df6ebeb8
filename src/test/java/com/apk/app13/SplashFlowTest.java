/*
 * Robolectric tests of the splash flow against a local HTTP server that serves canned bodies by
 * path and logs every request with its Proxy-Authorization header. Each test seeds preferences,
 * launches SplashActivity and flushes the app's executor and main looper with settle. It then
 * checks the saved preferences, the URL in the main WebView, dialogs and started services. The
 * same server also acts as an HTTP proxy that refuses absolute request URIs with 407 until
 * authorization arrives.
 */
package com.apk.app13;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Looper;
import android.webkit.WebView;

import app.splash.AdJsBridge;

import com.apk.app13.data.Preferences;
import com.apk.app13.presentation.SplashActivity;
import com.apk.app13.service.CheckUpdateService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashFlowTest {
    /**
     * Loopback port 1 normally has nothing listening, so connecting fails quickly; the tests use
     * it as a host that does not answer.
     */
    static final String DEAD = "http://127.0.0.1:1";
    /**
     * The ad-page check result as JavaScript hands it back: a JSON object encoded again as a JSON
     * string, with %s for hasAccept and timerValue. For example, format(CHECK, "true", "2000")
     * gives hasAccept true and timerValue 2000.
     */
    static final String CHECK = "\"{\\\"hasAccept\\\":%s,\\\"hasReject\\\":false,\\\"hasForm\\\":false,\\\"timerValue\\\":%s}\"";
    /**
     * Maps each path to its body; concurrent because the server thread reads it while tests change
     * it.
     */
    final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * Each entry is the request URI, a space, then the auth header or null.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer server;
    String host;
    /**
     * Uses the application's storage, the same storage onCreate reads, so values saved here shape
     * the launch.
     */
    Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());

    // Сервер API на этой машине: отвечает по пути и записывает запросы; он же прокси
    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            // Recorded before the 407 check, so refused proxy attempts appear in the log too.
            requests.add(exchange.getRequestURI() + " " + auth);
            // Как прокси (запрос с полным адресом) сначала просит авторизацию
            if (exchange.getRequestURI().isAbsolute() && auth == null) {
                exchange.sendResponseHeaders(407, -1);
                exchange.close();
                return;
            }
            String body = answers.get(exchange.getRequestURI().getPath());
            // ISO-8859-1 maps each char to one byte, so binary bodies stored as strings, such as
            // the PNG, arrive unchanged.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.ISO_8859_1);
            // A length of -1 declares no body, so an unknown path gets a bodiless 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        preferences.save("api_current_host", host);
        // The default preloader config has neither url nor image, so the preloader ends at once.
        answers.put("/get-preloader-config", "{}");
        // Default config: status ok, one fallback host and both links.
        answers.put("/get-config", config(""));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static String config(String extra) {
        // extra must begin with a comma, because it is appended after default_link inside the
        // object.
        return "{\"status\":\"ok\",\"api_host1\":\"http://h1\",\"tracking_url\":\"http://track/\","
                + "\"default_link\":\"http://default/\"" + extra + "}";
    }

    // Ждём фоновый поток приложения и прокручиваем главный, пока поток работ не встанет
    public static void settle(SplashActivity activity) throws Exception {
        // Ten rounds because each step can queue work on the other thread. submit().get returns
        // only after every earlier executor task has run, since there is one worker.
        for (int i = 0; i < 10; i++) {
            activity.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
            // idle runs main-looper tasks that are due now, not delayed ones.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    SplashActivity launch() throws Exception {
        // setup drives create, start and resume, so onCreate starts the preloader request.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    static String site(SplashActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    // Рекламная страница загружена и проверена скриптом; ответ страницы даёт тест
    SplashActivity adPage(String checkAnswer) throws Exception {
        answers.put("/get-preloader-config", "{\"url\":\"http://ad/\"}");
        SplashActivity activity = launch();
        WebView page = activity.preloaderWebView;
        assertEquals("http://ad/", shadowOf(page).getLastLoadedUrl());
        // Finishing the page load makes the client evaluate its check script, and the next line
        // answers that script's callback as the page would.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://ad/");
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(checkAnswer);
        return activity;
    }

    static AdJsBridge bridge(SplashActivity activity) {
        // The same object onCreate registered under the name Android.
        return (AdJsBridge) shadowOf(activity.preloaderWebView).getJavascriptInterface("Android");
    }

    @Test
    public void firstRunSavesConfigAndOpensTrackingUrl() throws Exception {
        SplashActivity activity = launch();
        // The first request must be the preloader config, with app_id and uid in the query.
        assertTrue(requests.get(0).startsWith("/get-preloader-config?app_id=com.apk.app13&uid="));
        assertEquals(host, preferences.getString("api_current_host"));
        assertEquals("http://h1", preferences.getString("api_host1"));
        assertEquals("http://default/", preferences.getString("default_link"));
        // With no uid saved, the expected site is tracking_url.
        assertEquals("http://track/", site(activity));
        // Progress is expected to reach 100 by the time the site opens.
        assertEquals(100, activity.progressBar.getProgress());
    }

    @Test
    public void acceptOnAdPageOpensItsUrlAndStartsUpdateService() throws Exception {
        preferences.save("uid", "u1");
        SplashActivity activity = adPage(String.format(CHECK, "true", "null"));
        // A check answer with hasAccept true must make the app inject a script that calls back
        // through the bridge.
        assertTrue(shadowOf(activity.preloaderWebView).getLastEvaluatedJavascript().contains("Android.onAcceptClicked"));
        // Called directly, as the page's JavaScript would.
        bridge(activity).onAcceptClicked("http://accepted/");
        settle(activity);
        assertEquals("http://accepted/", site(activity));
        // With a uid saved, opening the site must also start the update service.
        assertEquals(CheckUpdateService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void submittedFormIsPostedToItsAction() throws Exception {
        preferences.save("uid", "u1");
        SplashActivity activity = adPage(String.format(CHECK, "true", "null"));
        // The method arrives in lowercase and is expected to be stored as POST.
        bridge(activity).onFormSubmitted("http://form/", "post", "{\"a\":\"1\"}");
        settle(activity);
        assertEquals("http://form/", activity.targetUrl);
        assertEquals("POST", activity.method);
        assertEquals("{\"a\":\"1\"}", activity.formData);
        // No URL is recorded, because openSite posts instead of loading and the shadow records
        // only loadUrl.
        assertNull(site(activity));
    }

    @Test
    public void preloaderPictureIsShownAndMissingOneIsSkipped() throws Exception {
        answers.put("/get-preloader-config", "{\"image\":\"" + host + "/img.png\"}");
        // ISO-8859-1 keeps the PNG's bytes intact as it passes through the String map.
        answers.put("/img.png", new String(Files.readAllBytes(Paths.get("stubs/api/preloader.png")), StandardCharsets.ISO_8859_1));
        SplashActivity activity = launch();
        assertNotNull(activity.preloaderImage.getDrawable());
        assertEquals("http://track/", site(activity));

        // The image path now gets a 404, so the flow must continue without a picture.
        answers.remove("/img.png");
        // A fresh activity, since the first one is already showing the site.
        activity = launch();
        assertNull(activity.preloaderImage.getDrawable());
        assertEquals("http://track/", site(activity));
    }

    @Test
    public void deadAndErrorHostsArePassedOver() throws Exception {
        // Hosts are tried in order: the current one is dead, host1 answers status error and host2
        // answers ok. The good one must become the current host.
        preferences.save("api_current_host", DEAD);
        preferences.save("api_host1", host + "/bad");
        preferences.save("api_host2", host + "/good");
        answers.put("/bad/get-config", "{\"status\":\"error\",\"tracking_url\":\"http://bad/\"}");
        answers.put("/good/get-config", config(""));
        SplashActivity activity = launch();
        assertEquals(host + "/good", preferences.getString("api_current_host"));
        assertEquals("http://track/", site(activity));
    }

    @Test
    public void allHostsDeadFallsBackToProxy() throws Exception {
        preferences.save("api_current_host", DEAD);
        // The proxy is given as host:port and points at the test server itself.
        preferences.save("proxy", "127.0.0.1:" + server.getAddress().getPort());
        // The stored header value is sent as-is; the test only checks that it arrives.
        preferences.save("proxy_auth", "Basic dTpw");
        launch();
        // Shows that the request went through the proxy: an absolute URL to the dead host,
        // carrying the saved header after the 407 challenge.
        assertTrue(requests.stream().anyMatch(r -> r.startsWith(DEAD + "/get-config?app_id=") && r.endsWith(" Basic dTpw")));
        assertEquals("http://h1", preferences.getString("api_host1"));
        assertEquals("http://track/", preferences.getString("tracking_url"));
    }

    @Test
    public void technicalWorkShowsDialogThatClosesApp() throws Exception {
        // time is a JSON number of Unix seconds, and {time} in msg is expected to be replaced.
        answers.put("/get-config", config(",\"technical_work\":{\"msg\":\"Back at {time}\",\"time\":1600000000,\"button\":\"Close\"}"));
        SplashActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The expected text formats the same instant, in milliseconds, with the default locale and
        // time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(1600000000000L));
        assertEquals("Back at " + time, shadowOf(dialog).getMessage().toString());
        // Not cancelable, so the button is the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        // Nothing is saved and no site is loaded while technical work is shown.
        assertEquals("", preferences.getString("tracking_url"));
        assertNull(site(activity));
        // Clicking the positive button must finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uidRoutesToRedirectElseDefaultLink() throws Exception {
        preferences.save("uid", "u1");
        answers.put("/get-config", config(",\"redirect_to_host\":\"http://redirect/\""));
        // With a uid, redirect_to_host is expected to win; when the config lacks it, default_link
        // is used.
        assertEquals("http://redirect/", site(launch()));
        answers.put("/get-config", config(""));
        assertEquals("http://default/", site(launch()));
    }

    @Test
    public void adPageEndsByTimerOrAtOnce() throws Exception {
        // Without accept and with a null timer, the page must stay until 5000 ms: still up at 4900
        // ms, gone 100 ms later.
        SplashActivity activity = adPage(String.format(CHECK, "false", "null"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(activity.preloaderDone);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle(activity);
        assertEquals("http://track/", site(activity));

        // timerValue 2000 must end the page after 2000 ms.
        activity = adPage(String.format(CHECK, "true", "2000"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(activity.preloaderDone);
        // proceed has already run, so a late click is ignored and presetUrl stays null.
        bridge(activity).onAcceptClicked("http://late/");
        assertNull(activity.presetUrl);

        // An answer that cannot be parsed must end the preloader at once.
        activity = adPage("not json");
        assertTrue(activity.preloaderDone);
    }

    @Test
    public void updateServiceRunsOnceAndSavesFreshHosts() throws Exception {
        preferences.save("uid", "u1");
        // Reports CheckUpdateService as already running, so the launch must not start it a second
        // time.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), CheckUpdateService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService("activity")).setServices(List.of(running));
        assertEquals("http://default/", site(launch()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        answers.put("/get-config", config(",\"api_host2\":\"http://fresh/\""));
        // Starts the service directly. Its work runs on its own thread, so the test polls for the
        // result.
        Robolectric.buildService(CheckUpdateService.class).create().startCommand(0, 1);
        // Polls up to 100 times at 50 ms each, about 5 seconds, until api_host2 is written.
        for (int i = 0; i < 100 && preferences.getString("api_host2").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("http://fresh/", preferences.getString("api_host2"));
    }
}
