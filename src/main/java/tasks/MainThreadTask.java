/*
 * Main-thread step that applies a background result to the splash views, with kind choosing how
 * value is cast. Kind 6 shows a downloaded Bitmap and ends the preloader. Any other kind reads a
 * preloader config JSON and either loads an ad page, queues the image download or ends the
 * preloader at once.
 */
package tasks;

import android.graphics.Bitmap;
import android.view.View;

import app.splash.PreloaderTask;

import com.apk.app13.presentation.SplashActivity;

import org.json.JSONObject;

public final class MainThreadTask implements Runnable {
    public final int kind;
    public final SplashActivity activity;
    public final Object value;

    public MainThreadTask(int kind, SplashActivity activity, Object value) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6: {
                // Картинка прелоадера остаётся под прогрессбаром до открытия сайта
                activity.preloaderImage.setImageBitmap((Bitmap) value);
                activity.preloaderImage.setVisibility(View.VISIBLE);
                // The picture stays visible, but the preloader ends right away instead of waiting
                // on a timer.
                activity.proceed(null, null, null);
                break;
            }
            default: {
                // Конфигурация прелоадера: рекламная страница, картинка или ничего
                JSONObject config = (JSONObject) value;
                // optString returns "" for a missing key, so a config of {} falls through to
                // proceed.
                String url = config.optString("url");
                String image = config.optString("image");
                // url wins when both keys are present. In this branch proceed is not called here,
                // so the page flow has to end the preloader.
                if (!url.isEmpty()) {
                    activity.preloaderWebView.setVisibility(View.VISIBLE);
                    activity.preloaderWebView.loadUrl(url);
                } else if (!image.isEmpty()) {
                    // The download runs on the same single executor, after any work already queued
                    // there.
                    activity.executor.execute(new PreloaderTask(activity, image, 1));
                } else {
                    activity.proceed(null, null, null);
                }
            }
        }
    }
}
