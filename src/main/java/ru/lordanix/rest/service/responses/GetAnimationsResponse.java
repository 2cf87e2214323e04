/*
 * Gson binding for a reply whose animation_packs array is read into AnimationPack models.
 */
package ru.lordanix.rest.service.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.lordanix.anims.model.AnimationPack;

public class GetAnimationsResponse {

  @SerializedName("animation_packs")
  public List<AnimationPack> animationPacks;
}
