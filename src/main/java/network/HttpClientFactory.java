package network;

import java.net.Proxy;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;

public final class HttpClientFactory {
    public static OkHttpClient createClient() {
        return new OkHttpClient();
    }

    public static OkHttpClient createProxyClient(Proxy proxy, Authenticator authenticator) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(proxy);
        if (authenticator != null) {
            builder.proxyAuthenticator(authenticator);
        }
        return builder.build();
    }
}
