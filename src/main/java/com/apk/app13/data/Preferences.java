/*
 * Wraps the private "app13" SharedPreferences as string-only storage. save uses apply, which
 * updates the in-memory copy at once and writes to disk later, so an immediate getString already
 * sees the value.
 */
package com.apk.app13.data;

import android.content.Context;
import android.content.SharedPreferences;

// Настройки приложения: отсутствующий ключ читается как ""
public final class Preferences {
    public final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("app13", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void save(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
