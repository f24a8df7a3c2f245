package tech.torvotec.securityapp.api;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

/**
 * ----- ApiClient holds the Retrofit instance. -----
 * Retrofit is an HTTP client library that lets you turn an API into a Java interface.
 * Here we create ONE Retrofit object that every API call will use.
 */
public class ApiClient {

    /**
     * Shared by every caller and built on the first call to getRetrofit; null until then.
     */
    private static Retrofit retrofit = null;

    /**
     * Returns the single Retrofit instance, building it with its HTTP client and Gson converter
     * when none exists yet.
     */
    public static Retrofit getRetrofit() {

        // Build the Retrofit object only once.
        // After the first call, we reuse the same object every time.
        if (retrofit == null) {

            // Each timeout is 30 seconds, so a stalled connect, read or write fails the call after
            // half a minute.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            retrofit = new Retrofit.Builder()
                    .baseUrl("https://visitors-api.example/api/v1/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                     // tells Retrofit: "when you get a JSON response, convert it to Java object using Gson"
                    .build();
        }
        return retrofit;
    }
}
