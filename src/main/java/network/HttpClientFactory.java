package network;

import a5.v_2;
import com.google.firebase.database.android.a_2;

import java.net.Proxy;

public final class HttpClientFactory {
    public static v_2 createClient() {
        return new v_2(null, null);
    }

    public static v_2 createProxyClient(Proxy proxy, a_2 authenticator) {
        return new v_2(proxy, authenticator);
    }
}
