// Заглушка HTTP-клиента библиотеки (в сборке под обфусцированным именем a5.v_2): работает через java.net
package a5;

import com.google.firebase.database.android.a_2;

import java.net.Proxy;

public final class v_2 {
    public final Proxy proxy;
    public final a_2 proxyAuthenticator;

    public v_2(Proxy proxy, a_2 proxyAuthenticator) {
        this.proxy = proxy;
        this.proxyAuthenticator = proxyAuthenticator;
    }

    // Вызов для запроса
    public Call a(x_2 request) {
        return new Call(this, request.url);
    }
}
