/*
 * Keeps an OkHttp client builder, preset by three builder calls including two 25000-millisecond
 * durations, next to a Retrofit builder; the one-argument createService forwards to the
 * two-argument overload with a null converter factory.
 */
package ua.in.citybus.networking;

import a.u;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import java.util.concurrent.TimeUnit;

public class ApiClientFactory {
    private OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
            .a(false)
            .b(25000L, TimeUnit.MILLISECONDS)
            .a(25000L, TimeUnit.MILLISECONDS);
    private Retrofit.Builder retrofitBuilder;

    public ApiClientFactory(String url) {
    }

    public <S> S createService(Class<S> serviceClass) {
        return createService(serviceClass, null);
    }

    public <S> S createService(Class<S> serviceClass, u converterFactory) {
        return null;
    }
}
