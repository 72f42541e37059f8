/*
 * Builds Retrofit services that return RxJava 2 observables and map JSON with Gson, reading only
 * @Expose fields with snake_case names. One Retrofit builder and one OkHttp builder are shared by
 * every createService call.
 */
package ua.in.citybus.networking;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;

public class ApiClient {
    private Retrofit.Builder retrofitBuilder;
    private OkHttpClient.Builder httpClientBuilder;
    private String baseUrl;

    public ApiClient(String baseUrl) {
        this.retrofitBuilder = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create()));
        this.httpClientBuilder = new OkHttpClient.Builder();
        this.baseUrl = baseUrl;
        this.retrofitBuilder.baseUrl(baseUrl);
    }

    /**
     * Services created this way get the header-adding interceptor.
     */
    public <S> S createService(Class<S> serviceClass) {
        return createService(serviceClass, new AddHeadersInterceptor());
    }

    public <S> S createService(
            Class<S> serviceClass, Interceptor interceptor) {
        // The shared OkHttp builder is reset on each call, so each service's freshly built client
        // carries only the interceptor passed here, or none for null.
        httpClientBuilder.interceptors().clear();
        if (interceptor != null) {
            httpClientBuilder.addInterceptor(interceptor);
        }
        OkHttpClient client = httpClientBuilder.build();
        return retrofitBuilder.client(client).build().create(serviceClass);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Takes effect on the next createService call, since that builds a new Retrofit from this
     * builder.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        this.retrofitBuilder.baseUrl(baseUrl);
    }
}
