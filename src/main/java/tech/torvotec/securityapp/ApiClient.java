package tech.torvotec.securityapp;

import android.content.Context;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * This class works as API manager to create network calls using . {@link ApiClient}.
 *
 * @category Common.
 */
public class ApiClient {
    /**
     * The charset is written "UTF8" without a hyphen in this media type.
     */
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=UTF8");
    OkHttpClient httpClient;

    public ApiClient() {
        httpClient = new OkHttpClient();
        // Every new client gets 30000 ms timeouts.
        setTimeout(30000);
    }

    /**
     * This method makes get network call using .{@link Request}
     * @param context
     * @param url
     * @return
     * @throws IOException
     */
    public String get(Context context, String url) throws IOException {
        // Sends the stored key as X-Auth-Token. After logout clears it, the value is empty.
        Request request = new Request.Builder()
                .header("X-Auth-Token", PreferenceStore.getInstance(context).getString("apikey"))
                .url(url)
                .build();

        // Returns the body text for any HTTP status. Only I/O failures throw.
        return httpClient.newCall(request).execute().body().string();
    }

    /**
     * This method makes post network call using . {@link Request}
     * @param context
     * @param url
     * @param json
     * @return
     * @throws IOException
     */
    public String post(Context context, String url, String json) throws IOException
    {

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request request = new Request.Builder()
                .header("X-Auth-Token", PreferenceStore.getInstance(context).getString("apikey"))
                .url(url)
                .post(body)
                .build();
        return httpClient.newCall(request).execute().body().string();

    }

    /**
     * This method makes post network call with an empty JSON body.
     */
    public String post(Context context, String url) throws IOException
    {
        return post(context, url, "{}");
    }

    /**
     * This method makes post in network call without authentication parameters.
     * @param url
     * @param json
     * @return
     * @throws IOException
     */
    public String postWithoutAuth(String url, String json) throws IOException
    {

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        return httpClient.newCall(request).execute().body().string();

    }

    /**
     * This method sets timeout of every network call.
     * @param timeout
     */
    public void setTimeout(long timeout)
    {
        httpClient.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
        httpClient.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
        httpClient.setWriteTimeout(timeout, TimeUnit.MILLISECONDS);
    }
}
