/*
 * Builds three Retrofit REST clients once, in a static initializer, and hands them out through
 * static getters. The main API client adds an Authorization header from the token set by setToken,
 * parses dates with DateTypeAdapter and routes errors through CustomErrorHandler. The media-store
 * and translation clients use plain defaults. Each base URL can be overridden by a JVM system
 * property, which is read only when the class first loads.
 */
package ru.lordanix.rest;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;

import java.util.Date;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

import ru.lordanix.rest.service.ApiService;
import ru.lordanix.rest.service.CustomErrorHandler;
import ru.lordanix.rest.service.DateTypeAdapter;
import ru.lordanix.rest.service.FixappService;
import ru.lordanix.rest.service.GoogleTranslate;

public class RestClient {
    private static final String TAG = RestClient.class.getSimpleName();

    /**
     * Shared by every main-API request and read on each request, so setToken takes effect for
     * later calls without rebuilding the adapter.
     */
    private static String token;
    private static ApiService apiService;
    private static FixappService fixappService;
    private static GoogleTranslate translateService;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Registers the custom Date adapter so that date fields in API JSON are parsed by it.
        gsonBuilder.registerTypeAdapter(Date.class, new DateTypeAdapter());

        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("ru.lordanix.api_url", "https://messenger-api.example"))
                .setClient(new OkClient())
                .setRequestInterceptor(new SessionRequestInterceptor())
                .setConverter(new GsonConverter(gsonBuilder.create()))
                .setErrorHandler(new CustomErrorHandler());
        RestAdapter restAdapter = builder.build();
        apiService = restAdapter.create(ApiService.class);

        // The media and translation adapters get no interceptor, converter or error handler, so
        // the token is not sent to them and a 401 there does not trigger the logout in
        // CustomErrorHandler.
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("ru.lordanix.media_store_url", "https://media-store.example/"))
                .setClient(new OkClient())
                .build();
        fixappService = restAdapter.create(FixappService.class);

        restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("ru.lordanix.translate_url", "https://www.googleapis.com"))
                .setClient(new OkClient())
                .build();
        translateService = restAdapter.create(GoogleTranslate.class);
    }

    public static void setToken(String token) {
        RestClient.token = token;
    }

    private static class SessionRequestInterceptor implements RequestInterceptor {
        @Override
        public void intercept(RequestFacade request) {
            // A null or empty token adds no header at all.
            if (!TextUtils.isEmpty(token)) {
                // The header value is the literal word Token, a space, then the token.
                request.addHeader("Authorization", "Token " + token);
            }
        }
    }

    /**
     * Private constructor, because only the static members are used.
     */
    private RestClient() {}

    public static ApiService getApiService() {
        return apiService;
    }

    public static FixappService getFixappService() {
        return fixappService;
    }

    public static GoogleTranslate getTranslateService() {
        return translateService;
    }
}
