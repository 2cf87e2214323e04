// Stand-in for the QuickBlox SDK: its HTTP client of the chat backend, whose base address is the system property qb.api.
package com.quickblox.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.quickblox.core.exception.QBResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QBHttp {
    public static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    /** Runs the asynchronous requests and chat stanzas one after another, in the order they were made. */
    public static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /** Session token of the backend, sent as the QB-Token header. */
    public static volatile String token;

    public static String base() {
        return System.getProperty("qb.api", "https://api.quickblox.com");
    }

    public static HttpURLConnection open(String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        if (token != null) {
            c.setRequestProperty("QB-Token", token);
        }
        return c;
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while (in != null && (n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** A JSON request; the answer is read as type. An HTTP error becomes a QBResponseException with the backend's errors. */
    public static <T> T call(String method, String path, Object body, Type type) throws QBResponseException {
        try {
            HttpURLConnection c = open(method, path);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream out = c.getOutputStream();
                out.write(GSON.toJson(body).getBytes("UTF-8"));
                out.close();
            }
            int code = c.getResponseCode();
            String text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
            if (code >= 400) {
                List<String> errors = new ArrayList<>();
                try {
                    for (com.google.gson.JsonElement e : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("errors")) {
                        errors.add(e.getAsString());
                    }
                } catch (RuntimeException e) {
                    errors.add("HTTP " + code + " " + text);
                }
                throw new QBResponseException(errors);
            }
            return GSON.fromJson(text, type);
        } catch (IOException e) {
            throw new QBResponseException(String.valueOf(e));
        }
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Runs work on EXEC; then onSuccess(result, params) (or onSuccess() when withResult is false) or onError on the main thread. */
    public static <T> void async(final Callable<T> work, final QBEntityCallback<T> callback, final boolean withResult) {
        EXEC.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = work.call();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null && withResult) {
                                callback.onSuccess(result, new Bundle());
                            } else if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    });
                } catch (final Exception e) {
                    final List<String> errors = e instanceof QBResponseException ? ((QBResponseException) e).getErrors()
                            : java.util.Collections.singletonList(String.valueOf(e.getMessage()));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(errors);
                            }
                        }
                    });
                }
            }
        });
    }
}
