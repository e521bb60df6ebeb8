/*
 * Does blocking network work for the splash preloader and hands each outcome back to the main
 * thread through activity.handler. With kind 0 it fetches the preloader config JSON from url and
 * posts MainThreadTask 7 with the parsed object. With any other kind, url is an image address; the
 * image is decoded to a Bitmap and passed on in MainThreadTask 6. On any exception, both paths
 * post SplashTask kind 6, which calls onPreloaderFailed.
 */
package app.splash;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import tasks.MainThreadTask;

import com.apk.app13.presentation.SplashActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public final class PreloaderTask implements Runnable {
    public final SplashActivity activity;
    public final String url;
    /**
     * 0 selects the config request; every other value selects the image download.
     */
    public final int kind;

    public PreloaderTask(SplashActivity activity, String url, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                SplashActivity splashActivity = this.activity;
                Handler h = splashActivity.handler;
                try {
                    splashActivity.ownerId = splashActivity.preferences.getString("owner_id");
                    // The stored owner_id decides the query: uid is added only when it is empty.
                    // For example, appId 5 with uid abc gives url +
                    // "/get-preloader-config?app_id=5&uid=abc".
                    boolean noOwnerId = splashActivity.ownerId.isEmpty();
                    String link;
                    if (!noOwnerId) {
                        link = url + "/get-preloader-config?app_id=" + splashActivity.appId;
                    } else {
                        link = url + "/get-preloader-config?app_id=" + splashActivity.appId + "&uid=" + splashActivity.uid;
                    }
                    // This local shadows the url field, which has already been used to build link.
                    URL url = new URL(link);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream is = connection.getInputStream();
                    String response;
                    // The \A delimiter makes next() return the whole stream as one token. An empty
                    // body gives "", which JSONObject rejects, so kind 6 is posted.
                    try (Scanner scanner = new Scanner(is).useDelimiter("\\A")) {
                        response = scanner.hasNext() ? scanner.next() : "";
                        JSONObject resp = new JSONObject(response);
                        // The post happens inside the try, so the config is queued for the main
                        // thread only after parsing succeeds.
                        h.post(new MainThreadTask(7, splashActivity, resp));
                    } catch (Throwable throwable) {
                        // On failure the stream is closed before the exception is rethrown to the
                        // outer catch; a failure during close is attached as suppressed instead of
                        // replacing the original.
                        try { is.close(); }
                        catch (Throwable throwable2) { throwable.addSuppressed(throwable2); }
                        throw throwable;
                    }
                    is.close();
                } catch (Exception e) {
                    h.post(new SplashTask(splashActivity, 6));
                }
                break;
            }
            default: {
                String imageUrl = this.url;
                SplashActivity splashActivity = this.activity;
                Handler h = splashActivity.handler;
                try {
                    // Progress moves to 30 before the download starts; MainThreadTask 6 takes over
                    // once the bitmap arrives.
                    splashActivity.progressBar.setProgress(30);
                    // Загрузка изображения из сети
                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream returns null rather than throwing when the bytes are not a
                    // decodable image, so MainThreadTask 6 can receive a null bitmap.
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    // Обновление UI передаётся в главный поток через Handler
                    h.post(new MainThreadTask(6, splashActivity, bitmap));
                } catch (Exception e) {
                    h.post(new SplashTask(splashActivity, 6));
                }
            }
        }
    }
}
