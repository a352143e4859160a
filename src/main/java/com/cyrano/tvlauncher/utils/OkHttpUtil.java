/*
 * Asynchronous GET and form POST through one shared OkHttpClient; results arrive on the caller's
 * okhttp3.Callback on an OkHttp worker thread.
 */
package com.cyrano.tvlauncher.utils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * All calls share one client, and with it one connection pool and dispatcher. Both methods enqueue
 * the call and return at once. The callback runs on an OkHttp thread, so UI work must be posted to
 * the main thread. Connecting may take up to 15 s, and reading and writing up to 20 s each.
 */
public class OkHttpUtil {

    /** 全局共享的客户端 */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build();

    public static void get(String url, Callback callback) {
        Request request = new Request.Builder().url(url).get().build();
        client.newCall(request).enqueue(callback);
    }

    /** 表单POST，附带请求头 */
    public static void post(String url, Callback callback, Map<String, String> formFields, Map<String, String> headers) {
        FormBody.Builder form = new FormBody.Builder();
        // Both maps are iterated directly, so callers must pass empty maps rather than null;
        // FormBody URL-encodes each name and value.
        for (Map.Entry<String, String> entry : formFields.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        Request.Builder builder = new Request.Builder().url(url).post(form.build());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        client.newCall(builder.build()).enqueue(callback);
    }
}
