/*
 * Declares the app's main REST API as a Retrofit interface, implemented in RestClient with the
 * token header and CustomErrorHandler. Methods that take a Callback run asynchronously and deliver
 * their result to it. Methods that return a value block and throw RetrofitError on failure, so
 * they must run off the main thread, as QBGetChatList and UploadGCMTokenTask do. Form fields use
 * bracketed names such as user[username] to send nested server parameters.
 */
package ru.lordanix.rest.service;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedString;

import ru.lordanix.anims.model.Animation;
import ru.lordanix.rest.service.responses.DetectContactsResponse;
import ru.lordanix.rest.service.responses.GetAnimationsResponse;
import ru.lordanix.rest.service.responses.GetPhoneNumberResponse;
import ru.lordanix.rest.service.responses.UpdateSessionResponse;
import ru.lordanix.rest.service.responses.UserResponse;
import ru.lordanix.rest.service.responses.VerifyCodeResponse;

public interface ApiService {

    @FormUrlEncoded
    @POST("/api/v1/phone_numbers")
    void sendPhoneNumber(@Field("phone_number[number]") String phoneNumber, Callback<GetPhoneNumberResponse> callback);

    /**
     * encode=false inserts the phone number into the path as given, without URL encoding.
     */
    @FormUrlEncoded
    @PUT("/api/v1/phone_numbers/{number}/verify")
    void verifyPhoneNumber(@Path(value="number", encode=false) String phoneNumber,
                           @Field("locale") String locale,
                           @Field("verification_code") int verificationCode,
                           Callback<VerifyCodeResponse> callback);

    /**
     * updateUser and updateUserPrivacy both PUT to the same users/me resource, and each sends only
     * its own fields.
     */
    @FormUrlEncoded
    @PUT("/api/v1/users/me")
    void updateUser(@Field("user[username]") String login,
                    @Field("user[quickblox_id]") int quickbloxId,
                    @Field("user[avatar_id]") String avatarId,
                    @Field("user[translate_locale]") String translateLocale,
                    @Field("user[status]") String status,
                    Callback<VerifyCodeResponse> callback);

    @FormUrlEncoded
    @PUT("/api/v1/users/me")
    void updateUserPrivacy(@Field("user[privacy_last_seen]") int privacyLastSeen,
                           @Field("user[privacy_avatar]") int privacyAvatar,
                           @Field("user[privacy_status]") int privacyStatus,
                    Callback<VerifyCodeResponse> callback);

    /**
     * QBGetChatList passes a QuickBlox user id as this path id.
     */
    @GET("/api/v1/users/{id}")
    void getUserByQBId(@Path("id") int id,
                       Callback<UserResponse> callback);
    /**
     * Blocking twin of getUserByQBId, for use on background threads.
     */
    @GET("/api/v1/users/{id}")
    UserResponse getUserByQBIdSync(@Path("id") int id);


    /**
     * Called by UploadGCMTokenTask with the push registration id and the platform string android.
     */
    @FormUrlEncoded
    @PUT("/api/v1/users/me/session")
    UpdateSessionResponse updateSession(@Field("session[device_token]") String deviceToken,
                                        @Field("session[platform]") String platform);

    /**
     * Sends the TypedString as the raw request body instead of form fields.
     */
    @POST("/api/v1/contacts/detect")
    DetectContactsResponse detectContacts(@Body TypedString file);

    @FormUrlEncoded
    @POST("/api/v1/users/notify")
    void notifyMessageSent(@Field("message") String text,
                           @Field("dialog_id") String dialogId,
                           @Field("quickblox_ids[]") String quickbloxIds,
                           Callback<Response> callback);

    // ANIMATION
    @GET("/api/v1/animation_packs")
    void getAnimations(@Query("offset") int offset, @Query("scope") String scope, Callback<GetAnimationsResponse> callback);

    /**
     * Fetches one animation by id, parsed directly into the Animation model.
     */
    @GET("/api/v1/animations/{id}")
    void getAnimation(@Path("id") int id, Callback<Animation> callback);

    /**
     * Top animation packs, in the same response type as the paged getAnimations list.
     */
    @GET("/api/v1/animation_packs/top")
    void getTopAnimations(Callback<GetAnimationsResponse> callback);
}
