/*
 * Adds App, Timestamp and Hash headers to every request before it is sent. The timestamp is
 * derived from the full URL, and the hash covers the URL joined to that timestamp with "&".
 */
package ua.in.citybus.networking;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import app.settings.UiUtils;

public class AddHeadersInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        String timestamp = String.valueOf(UiUtils.getTimestamp(original.url().toString()));
        // Keeps the original method and body, while header() replaces any existing headers of the
        // same names.
        return chain.proceed(
                original.newBuilder()
                        .header("App", "lviv")
                        .header("Timestamp", timestamp)
                        .header("Hash", UiUtils.hash(original.url().toString() + "&" + timestamp))
                        .method(original.method(), original.body())
                        .build());
    }
}
