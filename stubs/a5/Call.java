// Заглушка вызова библиотеки (безымянный тип из v_2.a): выполняет GET через HttpURLConnection
package a5;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Call {
    public final v_2 client;
    public final String url;

    public Call(v_2 client, String url) {
        this.client = client;
        this.url = url;
    }

    public Response e() throws Exception {
        URL link = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) (client.proxy == null ? link.openConnection() : link.openConnection(client.proxy));
        if (client.proxyAuthenticator != null) {
            connection.setRequestProperty("Proxy-Authorization", client.proxyAuthenticator.credentials);
        }
        try (InputStream is = connection.getInputStream()) {
            return new Response(new d0_2(new String(is.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }
}
