package ua.in.citybus.networking;

import ab.h_2;

import bb.GsonConverterFactory;

import ia.Interceptor;
import ia.OkHttpClient;

import j7.FieldNamingPolicy;
import j7.GsonBuilder;

import za.Retrofit;

/**
 * Holds one Retrofit builder and one OkHttp builder, reused by every createService call.
 */
public class ApiClient {
    private Retrofit.Builder retrofit;
    private OkHttpClient.Builder headersBuilder;
    private String baseUrl;

    public ApiClient(String baseUrl) {
        this.retrofit = new Retrofit.Builder()
                .a(h_2.d())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .c()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create()));
        this.headersBuilder = new OkHttpClient.Builder();
        this.baseUrl = baseUrl;
        this.retrofit.baseUrl(baseUrl);
    }

    public <S> S createService(Class<S> serviceClass) {
        return createService(serviceClass, new AddHeadersInterceptor());
    }

    /**
     * Each call builds a new client from the shared builder with only the given interceptor. null
     * adds none. Services made earlier keep their own client.
     */
    public <S> S createService(
            Class<S> serviceClass, Interceptor interceptor) {
        headersBuilder.c().clear();
        if (interceptor != null) {
            headersBuilder.a(interceptor);
        }
        OkHttpClient client = headersBuilder.build();
        Retrofit r = retrofit.client(client).build();
        return r.create(serviceClass);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Only services created after this call use the new base URL.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        this.retrofit.baseUrl(baseUrl);
    }
}
