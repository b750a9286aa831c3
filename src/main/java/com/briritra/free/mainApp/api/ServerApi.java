/*
 * Fetches JSON text over HTTP with OkHttp and hands the result to an
 * ApiRepository.ResponseListener on the main thread. The two URL builders join a base URL, a
 * folder and a file name with a .json suffix. fetchConfig queues a GET, reads the body on OkHttp's
 * worker thread and posts either the body string or a failure through a Handler bound to the
 * context's main looper.
 */
package com.briritra.free.mainApp.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import util.TextDecoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class ServerApi {

    private final OkHttpClient client;

    private final Context context;

    public ServerApi(Context context) {
        this.context = context;
        // Connect and read each time out after 10 seconds. retryOnConnectionFailure lets OkHttp
        // retry a failed connection attempt on its own.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true).build();
    }

    public String buildServersUrl(String baseUrl, String fileName) {
        // No slashes are trimmed: base "b" and file "list" give "b/servers/list.json", and a base
        // ending in "/" gives a double slash.
        return baseUrl + "/servers/" + fileName + ".json";
    }

    public String buildConfigUrl(String baseUrl, String fileName) {
        return baseUrl + "/" + TextDecoder.decode(">@3@") + "/" + fileName + ".json";
    }

    public Context getContext() {
        return context;
    }

    public void fetchConfig(String url, final ApiRepository.ResponseListener responseListener) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            // The Handler is bound to the main looper, so both listener methods run on the main
            // thread whichever thread OkHttp calls back on.
            private final Handler handler = new Handler(getContext().getMainLooper());

            @Override
            public void onResponse(Call call, Response response) {
                Log.d("myapi", "got result from api ");
                String responseBody;
                try {
                    // The body is read here, off the main thread; a read that fails is a failure.
                    responseBody = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // Any HTTP response lands here, including error status codes, and its body is
                // delivered as a success. Only transport errors and failed body reads go to
                // onFailure.
                handler.post(() -> deliverSuccess(responseListener, responseBody));
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d("myapi", "got error  from api ");
                handler.post(() -> deliverFailure(responseListener));
            }

            private void deliverSuccess(ApiRepository.ResponseListener responseListener, String responseBody) {
                responseListener.onResponse(responseBody);
            }

            private void deliverFailure(ApiRepository.ResponseListener responseListener) {
                responseListener.onFailure();
            }
        });
    }
}
