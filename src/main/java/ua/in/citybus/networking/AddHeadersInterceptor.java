package ua.in.citybus.networking;

import ia.Interceptor;
import ia.Request;
import ia.Response;

import java.io.IOException;

import app.settings.UiUtils;

/**
 * Signs every request. Timestamp and hash are both derived from the same URL string, and the hash
 * covers URL + "&" + timestamp.
 */
public class AddHeadersInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        String timestamp = String.valueOf(UiUtils.getTimestamp(original.url().z()));
        return chain.proceed(
                original.newBuilder()
                        .c("App", "lviv")
                        .c("Timestamp", timestamp)
                        .c("Hash", UiUtils.hash(original.url().z() + "&" + timestamp))
                        .e(original.f(), original.a())
                        .build());
    }
}
