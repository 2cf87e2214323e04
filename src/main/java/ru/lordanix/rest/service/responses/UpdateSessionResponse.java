/*
 * Gson binding for a session reply: the key field arrives as token, device_token as
 * registrationId, plus a platform string.
 */
package ru.lordanix.rest.service.responses;

import com.google.gson.annotations.SerializedName;

public class UpdateSessionResponse {

  @SerializedName("key")
  public String token;
  @SerializedName("device_token")
  public String registrationId;
  @SerializedName("platform")
  public String platform;
}
