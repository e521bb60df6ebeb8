// Заглушка аутентификатора прокси (в сборке под именем a_2): строка уходит заголовком Proxy-Authorization
package com.google.firebase.database.android;

public final class a_2 {
    public final String credentials;
    public final int kind;

    public a_2(String credentials, int kind) {
        this.credentials = credentials;
        this.kind = kind;
    }
}
