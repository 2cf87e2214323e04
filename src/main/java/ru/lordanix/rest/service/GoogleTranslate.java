/*
 * Retrofit interface for the Google Translate v2 endpoint: one async GET that passes the source
 * and target languages, the text and the API key as query parameters and returns the raw response.
 */
package ru.lordanix.rest.service;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public interface GoogleTranslate {
    @GET("/language/translate/v2")
    void translate(@Query("source") String source, @Query("target") String target, @Query("q") String text, @Query("key") String key, Callback<Response> callback);
}
