package com.briritra.free.mainApp.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import util.TextDecoder;

import yb.b0_2;
import yb.e_2;
import yb.f_2;
import yb.x_2;
import yb.z_2;

/**
 * Fetches JSON over HTTP and delivers results to the listener on the main thread.
 */
public final class ServerApi {

    private final x_2 client;

    private final Context context;

    public ServerApi(Context context) {
        this.context = context;
        client = new x_2.a_2()
                .b(10, TimeUnit.SECONDS)
                .G(10, TimeUnit.SECONDS)
                .H(true).a();
    }

    public String buildServersUrl(String baseUrl, String fileName) {
        // buildServersUrl("base", "list") gives "base/servers/list.json". A trailing slash on
        // baseUrl would double the separator.
        return baseUrl + "/servers/" + fileName + ".json";
    }

    public String buildConfigUrl(String baseUrl, String fileName) {
        // The middle path segment comes from TextDecoder rather than a literal.
        return baseUrl + "/" + TextDecoder.decode(">@3@") + "/" + fileName + ".json";
    }

    public Context getContext() {
        return context;
    }

    public void fetchConfig(String url, final ApiRepository.ResponseListener responseListener) {
        z_2.a_2 builder = new z_2.a_2();
        z_2 request = builder
                .k(url)
                .a();
        client.v(request).B(new f_2() {
            private Handler handler;

            {
                // Each request builds one handler on the main looper, so both callbacks run the
                // listener on the UI thread.
                handler = new Handler(getContext().getMainLooper());
            }

            @Override
            public void a(e_2 call, b0_2 response) {
                Log.d("myapi", "got result from api ");
                handler.post(() -> deliverSuccess(responseListener, response));
            }

            @Override
            public void b(e_2 call, IOException e) {
                e.printStackTrace();
                Log.d("myapi", "got error  from api ");
                // The listener gets no error detail, only the onFailure signal.
                handler.post(() -> deliverFailure(responseListener));
            }

            private void deliverSuccess(ApiRepository.ResponseListener responseListener, b0_2 response) {
                String responseBody;
                try {
                    // The body is read on the main thread inside the posted task. An IOException
                    // is rethrown unchecked, so onResponse is not called.
                    responseBody = response.c().F();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                responseListener.onResponse(responseBody);
            }

            private void deliverFailure(ApiRepository.ResponseListener responseListener) {
                responseListener.onFailure();
            }
        });
    }
}
