/*
 * Hands out one shared OkHttpClient, plus proxy variants derived from it. The variants share its
 * connection pool and threads but add a proxy and, when one is given, a proxy authenticator.
 */
package network;

import java.net.Proxy;

import okhttp3.Authenticator;
import okhttp3.OkHttpClient;

// Один клиент на приложение: пул соединений и потоки у всех запросов общие
public final class HttpClientFactory {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static OkHttpClient createClient() {
        return CLIENT;
    }

    public static OkHttpClient createProxyClient(Proxy proxy, Authenticator authenticator) {
        OkHttpClient.Builder builder = CLIENT.newBuilder().proxy(proxy);
        // With no authenticator, OkHttp keeps its default, which does not answer a 407 challenge.
        if (authenticator != null) {
            builder.proxyAuthenticator(authenticator);
        }
        return builder.build();
    }
}
