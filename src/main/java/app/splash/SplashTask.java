/*
 * Runs one step of the splash flow selected by kind; steps chain by handing a new SplashTask to
 * activity.executor for background work or to activity.handler for the main thread. The main path
 * is 2 → 4 (config fetch, background) → 5 (main) → 7 (update-service check, background) → 1 (open
 * the site). Steps share state through activity fields such as technicalWorkActive, technicalWork,
 * currentHost and targetUrl. Kinds 0 and 3 leave the preloader through proceed, and 6 reports
 * preloader failure.
 */
package app.splash;

import json.JsonParser;
import logging.ErrorLogger;
import network.HttpClientFactory;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.apk.app13.model.ConfigResponse;
import com.apk.app13.presentation.SplashActivity;
import com.apk.app13.service.CheckUpdateService;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public final class SplashTask implements Runnable {
    public final SplashActivity activity;
    /**
     * Values 0 through 6 have their own case; 7 and any other value fall to the default
     * update-service step.
     */
    public final int kind;

    public SplashTask(SplashActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                activity.proceed(null, null, null);
                break;
            }
            case 1: {
                // Final step: the bar is filled before openSite navigates to targetUrl.
                activity.progressBar.setProgress(100);
                activity.openSite();
                break;
            }
            case 2: {
                // Загрузка конфигурации выполняется в фоновом потоке
                SplashTask next = new SplashTask(activity, 4);
                activity.executor.execute(next);
                break;
            }
            case 3: {
                activity.proceed(null, null, null);
                break;
            }
            case 4: {
                // Обновить прогрессбар на 50
                activity.progressBar.setProgress(50);
                // Technical-work state is cleared first, so a rerun of this step cannot keep a
                // notice from an earlier config.
                activity.technicalWorkActive = false;
                activity.technicalWork = null;
                // Whether or not apiHosts is set, this step always ends by posting kind 5 to the
                // main thread. Without hosts, kind 5 works only from preferences saved earlier.
                if (activity.apiHosts != null) {
                    // Перебираем хосты, пока один из них не вернёт конфигурацию без ошибки
                    ConfigResponse resp = null;
                    // i counts hosts consumed. A successful host breaks the loop before its ++i,
                    // so i stays below the array length and the proxy fallback is skipped. For
                    // example, with three hosts where the second succeeds, i ends at 1. Null or
                    // empty entries, failures and "error" replies all advance i.
                    int i = 0;
                    for (String s : activity.apiHosts) {
                        if (s != null && !s.isEmpty()) {
                            // Cleared per host, so a reply parsed from one host is never reused
                            // for the next.
                            resp = null;
                            try {
                                OkHttpClient client = HttpClientFactory.createClient();
                                Request.Builder builder = new Request.Builder();
                                builder.url(activity.buildConfigUrl(s));
                                String str;
                                ResponseBody body = client.newCall(builder.build()).execute().body();
                                // A missing body throws here; like a network or parse failure,
                                // this moves on to the next host.
                                Objects.requireNonNull(body);
                                str = body.string();
                                if (!str.isEmpty()) {
                                    JsonParser gson = new JsonParser();
                                    resp = gson.parse(str);
                                }
                            } catch (Exception ignored) {
                                ++i;
                                continue;
                            }
                            // Хост без разобранного ответа тоже считается
                            if (resp == null) {
                                ++i;
                                continue;
                            }
                            // Any host whose reply parsed is recorded here, even one that answers
                            // with status "error". After a full pass with no success, currentHost
                            // therefore holds the last host that parsed, and the proxy request
                            // below uses it.
                            activity.currentHost = s;
                            activity.savePreference("api_current_host", s);
                            // Only the exact status "error" counts as failure; a null status is
                            // accepted.
                            if (!"error".equals(resp.getStatus())) {
                                if (resp.getTechnicalWork() != null) {
                                    activity.technicalWorkActive = true;
                                    activity.technicalWork = resp.getTechnicalWork();
                                }
                                // During technical work the stored hosts, links and proxy settings
                                // are left as they were, but the loop still stops on this host.
                                if (!activity.technicalWorkActive) {
                                    activity.savePreference("api_host1", resp.getApiHost1());
                                    activity.savePreference("api_host2", resp.getApiHost2());
                                    activity.savePreference("api_host3", resp.getApiHost3());
                                    activity.savePreference("tracking_url", resp.getTrackingUrl());
                                    activity.savePreference("default_link", resp.getDefaultLink());
                                    activity.savePreference("redirect_to_host", resp.getRedirectToHost());
                                    activity.savePreference("proxy", resp.getProxy());
                                    activity.savePreference("proxy_auth", resp.getProxyAuth());
                                    activity.savePreference("proxy_user", resp.getProxyUser());
                                    activity.savePreference("proxy_password", resp.getProxyPassword());
                                    activity.savePreference("country", resp.getCountry());
                                }
                                break;
                            }
                        }
                        ++i;
                    }
                    // Если ни один хост не дал конфигурацию, пробуем через прокси
                    if (i >= activity.apiHosts.length && !activity.technicalWorkActive) {
                        String proxyHost = activity.preferences.getString("proxy");
                        if (!proxyHost.isEmpty()) {
                            String[] parts = proxyHost.split(":");
                            if (parts.length >= 2) {
                                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(parts[0], Integer.parseInt(parts[1])));
                                try {
                                    // The stored value is sent verbatim as the header, so it must
                                    // already hold the complete Proxy-Authorization value. An
                                    // empty value passes no authenticator.
                                    String proxyAuth = activity.preferences.getString("proxy_auth");
                                    // Прокси, запросивший авторизацию (407), получает proxy_auth заголовком Proxy-Authorization
                                    OkHttpClient client = HttpClientFactory.createProxyClient(proxy, proxyAuth.isEmpty() ? null
                                            : (route, response) -> response.request().newBuilder().header("Proxy-Authorization", proxyAuth).build());
                                    // Locale.getDefault() is appended as its toString form, e.g.
                                    // en_US.
                                    String querySuffix = "/get-config?app_id=" + activity.appId
                                            + "&token=" + activity.token
                                            + "&lng=" + Locale.getDefault()
                                            + "&version=" + activity.version;
                                    Request.Builder builder2 = new Request.Builder();
                                    builder2.url(activity.currentHost + querySuffix);
                                    String str2;
                                    ResponseBody body2 = client.newCall(builder2.build()).execute().body();
                                    Objects.requireNonNull(body2);
                                    str2 = body2.string();
                                    ConfigResponse resp2 = null;
                                    if (!str2.isEmpty()) {
                                        JsonParser gson2 = new JsonParser();
                                        resp2 = gson2.parse(str2);
                                    }
                                    if (resp2 != null) {
                                        // This path saves only the host list, tracking_url and
                                        // default_link, and does not read technical work from the
                                        // reply.
                                        if (!"error".equals(resp2.getStatus())) {
                                            activity.savePreference("api_host1", resp2.getApiHost1());
                                            activity.savePreference("api_host2", resp2.getApiHost2());
                                            activity.savePreference("api_host3", resp2.getApiHost3());
                                            activity.savePreference("tracking_url", resp2.getTrackingUrl());
                                            activity.savePreference("default_link", resp2.getDefaultLink());
                                        }
                                    }
                                } catch (Exception e) {
                                    // A proxy failure is only logged. The flow still goes on to
                                    // kind 5 with the preferences saved earlier.
                                    ErrorLogger.INSTANCE.log(e);
                                }
                            }
                        }
                    }
                }
                // Продолжаем в UI-потоке
                activity.handler.post(new SplashTask(activity, 5));
                break;
            }
            case 5: {
                // Обновить прогрессбар на 60
                activity.progressBar.setProgress(60);
                // Если технические работы
                if (activity.technicalWorkActive && activity.technicalWork != null) {
                    // Покажем сообщение
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    String message = activity.technicalWork.getMsg();
                    Locale locale = Locale.getDefault();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", locale);
                    formatter.setTimeZone(TimeZone.getDefault());
                    // getTime is Unix seconds as a string; for example "3600" becomes 3600000 ms.
                    // A null value throws from requireNonNull.
                    Date dateTime = new Date(Long.parseLong(Objects.requireNonNull(activity.technicalWork.getTime())) * 1000);
                    Objects.requireNonNull(message);
                    // Every {time} in the message becomes the local-zone "yyyy-MM-dd HH:mm" text.
                    message = message.replace("{time}", formatter.format(dateTime));
                    builder.setMessage(message);
                    // The dialog cannot be dismissed, so the positive button is the only way
                    // forward.
                    builder.setCancelable(false);
                    String button = activity.technicalWork.getButton();
                    DialogButtonListener listener = new DialogButtonListener(activity, 1);
                    builder.setPositiveButton(button, listener);
                    builder.create().show();
                } else {
                    // Если не технические работы, то продолжаем
                    // Проверяем уид
                    if (!activity.uid.equals("")) {
                        // Если ссылка уже задана, переходим по ней
                        if (activity.presetUrl != null) {
                            // A preset URL takes precedence over both stored links.
                            activity.targetUrl = activity.presetUrl;
                        } else {
                            // То тут логика такая, что если редирект урл не пуст, то
                            // отправляем по нему, а если пустой, то по default урлу
                            String redirectToHost = activity.preferences.getString("redirect_to_host");
                            String defaultLink = activity.preferences.getString("default_link");
                            // For example, an empty redirect_to_host with a non-empty default_link
                            // selects default_link.
                            activity.targetUrl = redirectToHost.isEmpty() ? defaultLink : redirectToHost;
                        }
                        SplashTask next = new SplashTask(activity, 7);
                        activity.executor.execute(next);
                    } else {
                        activity.progressBar.setProgress(100);
                        activity.targetUrl = activity.preferences.getString("tracking_url");
                        activity.openSite();
                    }
                }
                break;
            }
            case 6: {
                activity.onPreloaderFailed();
                break;
            }
            default: {
                // Обновить прогрессбар на 80
                activity.progressBar.setProgress(80);
                // Проверяем, не запущен ли уже сервис обновления
                boolean notRunning = true;
                // On Android 8.0 and later, this returns only the app's own services, which covers
                // CheckUpdateService.
                for (ActivityManager.RunningServiceInfo service : activity.activityManager.getRunningServices(Integer.MAX_VALUE)) {
                    if (CheckUpdateService.class.getName().equals(service.service.getClassName())) {
                        notRunning = false;
                        break;
                    }
                }
                // Если он не запущен, то запустим сервис обновления
                if (notRunning) {
                    Context context = activity.getApplicationContext();
                    Intent intent = new Intent(context, CheckUpdateService.class);
                    // After this check the step posts kind 1 to the main thread, whether or not
                    // the service was started.
                    activity.startService(intent);
                }
                // Откроем сайт в UI-потоке
                activity.handler.post(new SplashTask(activity, 1));
                break;
            }
        }
    }
}
