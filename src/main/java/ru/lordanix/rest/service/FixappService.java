/*
 * Retrofit interface for the media store: a multipart image upload that returns the raw response,
 * and a blocking download of a file by name.
 */
package ru.lordanix.rest.service;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

public interface FixappService {
    @Multipart
    @POST("/api/v1/upload")
    void uploadImage(@Part("file") TypedFile photoFile, Callback<Response> callback);

    /**
     * encode=false keeps slashes in name, so it can be a nested path under the base URL.
     */
    @GET("/{name}")
    Response downloadFile(@Path(value="name", encode=false) String name);
}
