/*
 * Drives one real launch against whatever host the app is configured with, then prints what the
 * splash screen ended up doing. It seeds uid from a system property and advances the background
 * and main threads in 100 ms steps, up to 60 times, about six simulated seconds. It stops early
 * once the main WebView is visible or a dialog appears, then prints progress, the picture, the
 * site, any form, the dialog text, started services and all preferences.
 */
package com.apk.app13;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.apk.app13.data.Preferences;
import com.apk.app13.presentation.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// Запуск приложения с Robolectric в роли хоста: mvn -q test -Dtest=Launch [-Duid=...]
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        // Without -Duid the property is null, and null is what gets saved.
        preferences.save("uid", System.getProperty("uid"));
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = null;
        // A dialog means the flow has stopped, as with technical work, so there is no point
        // waiting longer.
        for (int i = 0; i < 60 && activity.webView.getVisibility() != View.VISIBLE && dialog == null; i++) {
            SplashFlowTest.settle(activity);
            // idleFor moves the simulated clock forward, which lets delayed posts such as the
            // preloader timeout fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        System.out.println("progress: " + activity.progressBar.getProgress());
        System.out.println("preloader picture shown: " + (activity.preloaderImage.getDrawable() != null));
        // postUrl под Robolectric не записывается: форму рекламной страницы печатаем отдельно
        System.out.println("site: " + shadowOf(activity.webView).getLastLoadedUrl());
        // A non-null value means proceed received form data from the ad page.
        if (activity.formData != null) {
            System.out.println("ad form " + activity.method + ": " + activity.presetUrl + " " + activity.formData);
        }
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
        // Drains the queue of started services and prints each class name, for example
        // CheckUpdateService.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            System.out.println("service started: " + service.getComponent().getClassName());
        }
        // Dumps every stored key, showing which hosts and links the config saved.
        System.out.println("preferences: " + preferences.prefs.getAll());
    }
}
