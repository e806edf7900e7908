/*
 * Builds the Retrofit ApiService instances that the app makes its calls through. getService sets
 * the shared static baseUrl, and on its first call builds an OkHttp client with 80-second
 * timeouts, an interceptor that adds the stored cookie and a logging interceptor; it caches the
 * result for all later calls. getUnversionedService strips "/v1" from that same baseUrl and builds
 * a fresh client without the cookie header on every call, so it relies on getService having set
 * baseUrl first. Both parse responses with a lenient Gson.
 */
package com.altevo.network;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.altevo.BoteApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class ApiClient {

    /**
     * Built on the first getService call and reused afterwards, so later changes to baseUrl do not
     * affect it.
     */
    private static ApiService service;
    /**
     * Replaced by a newly built instance on every getUnversionedService call.
     */
    private static ApiService unversionedService;
    /**
     * Written by getService on each call and rewritten by getUnversionedService, so its value
     * depends on which of the two ran last.
     */
    public static String baseUrl = "";
    public static String localBaseUrl = "http://172.16.18.53:8090/bote/api/v1/";
    public static String productionBaseUrl = "https://admin.carpool.example/api/v1/";
    public static String s3BaseUrl = "https://media.carpool.example/";
    public static String mapsBaseUrl = "https://maps.googleapis.com/";

    /**
     * Initializes and returns apiservice for versioned apis
     */
    public static ApiService getService(final Context context) {

        // baseUrl is reassigned here, before the cache check, on each call, so calling getService
        // after getUnversionedService restores the versioned URL.
        if (BoteApp.debugMode) {
            baseUrl = productionBaseUrl;
        } else {
            baseUrl = productionBaseUrl;
        }

        if (service == null) {

            OkHttpClient.Builder httpClient = new OkHttpClient().newBuilder();

            // connection, read and write timeouts of 80 seconds, then the cookie interceptor
            httpClient.readTimeout(80, TimeUnit.SECONDS)
                    .writeTimeout(80, TimeUnit.SECONDS)
                    .connectTimeout(80, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request original = chain.request();

                            // Copies the request with its method and body unchanged, so only the
                            // added header differs.
                            Request.Builder requestBuilder = original.newBuilder()
                                    .method(original.method(), original.body());

                            // The cookie is read from prefs on every request, so a newly stored
                            // cookie is used without rebuilding the cached client; when none is
                            // stored, no header is added.
                            String cookie = BoteApp.getInstance().getPrefs().getString("app_cookie");
                            if (cookie != null) {
                                requestBuilder.addHeader("Cookie", cookie);
                            }
                            Request request = requestBuilder.build();
                            return chain.proceed(request);
                        }
                    });

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // full bodies and headers (including the session cookie) are logged in debug builds only
            interceptor.setLevel(BoteApp.debugMode ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
            httpClient.addInterceptor(interceptor);

            OkHttpClient client = httpClient.build();

            // Lenient mode lets Gson accept JSON that strict parsing would reject, such as
            // unquoted names.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            // Relative endpoint paths from ApiService are resolved against this base, which
            // Retrofit requires to end with "/".
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build();

            service = retrofit.create(ApiService.class);

            return service;

        } else {
            return service;
        }
    }


    /**
     * Initializes and returns apiservice for unversioned apis
     */
    public static ApiService getUnversionedService(final Context context) {

        // Example: a base ending in "api/v1/" becomes "api/"; replace removes every "/v1" in the
        // string, and the change stays in the shared field.
        baseUrl = baseUrl.replace("/v1", "");

        OkHttpClient.Builder httpClient = new OkHttpClient().newBuilder();

        // connection, read and write timeouts of 80 seconds
        httpClient.readTimeout(80, TimeUnit.SECONDS)
                .writeTimeout(80, TimeUnit.SECONDS)
                .connectTimeout(80, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    // Passes each request through unchanged, so unversioned calls send no Cookie
                    // header.
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();

                        Request.Builder requestBuilder = original.newBuilder()
                                .method(original.method(), original.body());

                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                });

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // full bodies and headers are logged in debug builds only
        interceptor.setLevel(BoteApp.debugMode ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        httpClient.addInterceptor(interceptor);

        OkHttpClient client = httpClient.build();

        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build();

        unversionedService = retrofit.create(ApiService.class);

        return unversionedService;
    }
}
