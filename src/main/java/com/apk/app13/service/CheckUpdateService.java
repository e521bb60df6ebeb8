/*
 * Started service that refreshes saved settings off the main thread. It builds the same config URL
 * the activity uses, from the stored host and token, parses the reply and writes back the hosts
 * and links. Each start spawns its own thread, and that thread stops the service when it is done,
 * whether the request worked or not.
 */
package com.apk.app13.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import json.JsonParser;
import logging.ErrorLogger;
import network.HttpClientFactory;

import com.apk.app13.data.Preferences;
import com.apk.app13.model.ConfigResponse;
import com.apk.app13.presentation.SplashActivity;

import okhttp3.Request;

// Сервис обновления: в своём потоке заново берёт конфигурацию с текущего хоста и сохраняет хосты и ссылки
public final class CheckUpdateService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            Preferences preferences = new Preferences(this);
            try {
                Request.Builder builder = new Request.Builder();
                // If api_current_host is empty, the URL has no scheme, so building the request
                // throws and ends in the catch below.
                builder.url(SplashActivity.configUrl(preferences.getString("api_current_host"), getPackageName(),
                        preferences.getString("token"), SplashActivity.versionName(this)));
                ConfigResponse resp = new JsonParser().parse(HttpClientFactory.createClient().newCall(builder.build()).execute().body().string());
                // A missing status counts as success; only the exact value "error" skips saving.
                if (!"error".equals(resp.getStatus())) {
                    preferences.save("api_host1", resp.getApiHost1());
                    preferences.save("api_host2", resp.getApiHost2());
                    preferences.save("api_host3", resp.getApiHost3());
                    preferences.save("tracking_url", resp.getTrackingUrl());
                    preferences.save("default_link", resp.getDefaultLink());
                }
            } catch (Exception e) {
                // Network, parse and null-body failures are only logged, and they happen before
                // any save, so the stored values stay as they were.
                ErrorLogger.INSTANCE.log(e);
            }
            // Reached on both paths, so the service is stopped after every attempt.
            stopSelf();
        }).start();
        // If the process is killed, the system does not restart the service to repeat the refresh.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
