/*
 * Describes an animation pack as a row of animation_pack, a Gson-mapped JSON entry and a
 * Parcelable. The JSON carries the pack's animations nested in animationList, which has no column;
 * AnimCache stores them in the animation table and reads them back by parent_id. Some fields exist
 * on only one side: availableForDownload comes from JSON and parcels but has no column, while
 * isDownloaded and isUpdating have columns but are transient.
 */
package ru.lordanix.anims.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.lordanix.cache.dao.annotation.Column;
import ru.lordanix.cache.dao.annotation.Table;
import ru.lordanix.utils.parcelable.ParcelableUtils;

@Table(name = "animation_pack")
public class AnimationPack implements Parcelable {
    @SerializedName("id")
    @Column(name = "id", type = 0, primaryKey = true)
    public int id;

    @SerializedName("version")
    @Column(name = "version", type = 0)
    public int version;

    @SerializedName("price_in_dollars")
    @Column(name = "price", type = 1)
    public float priceInDollars;

    @SerializedName("purchased")
    @Column(name = "is_purchased", type = 4)
    public boolean isPurchased;

    @SerializedName("available_for_download")
    public boolean availableForDownload;

    /**
     * Because the field is transient, Gson skips it and parsed packs start with false; AnimCache
     * sets it to true for the bundled packs.
     */
    @Column(name = "is_downloaded", type = 4)
    public transient boolean isDownloaded;

    /**
     * Also transient, so it is never read from or written to JSON; only the column and the parcel
     * carry it.
     */
    @Column(name = "is_updating", type = 4)
    public transient boolean isUpdating;

    @SerializedName("name")
    @Column(name = "name", type = 3)
    public String name;

    @SerializedName("description")
    @Column(name = "description", type = 3)
    public String description;

    @SerializedName("product_id")
    @Column(name = "product_id", type = 3)
    public String productId;

    @SerializedName("icon_id")
    @Column(name = "icon_id", type = 3)
    public String iconId;

    @SerializedName("icon_active_id")
    @Column(name = "icon_active_id", type = 3)
    public String iconActiveId;

    @SerializedName("preview_id")
    @Column(name = "preview_id", type = 3)
    public String previewId;

    /**
     * Stays null after new AnimationPack() and after JSON without an "animations" key; the parcel
     * constructor always assigns a list.
     */
    @SerializedName("animations")
    public List<Animation> animationList;

    public AnimationPack() {}

    /**
     * Must mirror writeToParcel's order: two ints, a float, four booleans through ParcelableUtils,
     * six strings, then the list. readList fills a fresh ArrayList using Animation's class loader
     * so that Parcel can locate the Animation CREATOR.
     */
    protected AnimationPack(Parcel in) {
        id = in.readInt();
        version = in.readInt();
        priceInDollars = in.readFloat();
        isPurchased = ParcelableUtils.readBoolean(in);
        availableForDownload = ParcelableUtils.readBoolean(in);
        isDownloaded = ParcelableUtils.readBoolean(in);
        isUpdating = ParcelableUtils.readBoolean(in);
        name = in.readString();
        description = in.readString();
        productId = in.readString();
        iconId = in.readString();
        iconActiveId = in.readString();
        previewId = in.readString();
        animationList = new ArrayList<>();
        in.readList(animationList, Animation.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(version);
        dest.writeFloat(priceInDollars);
        ParcelableUtils.writeBoolean(dest, isPurchased);
        ParcelableUtils.writeBoolean(dest, availableForDownload);
        ParcelableUtils.writeBoolean(dest, isDownloaded);
        ParcelableUtils.writeBoolean(dest, isUpdating);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(productId);
        dest.writeString(iconId);
        dest.writeString(iconActiveId);
        dest.writeString(previewId);
        dest.writeList(animationList);
    }

    /**
     * Rebuilds packs from a parcel; the nested animations come back as Animation objects through
     * the list read in the parcel constructor.
     */
    public static final Parcelable.Creator<AnimationPack> CREATOR = new Parcelable.Creator<AnimationPack>() {
        @Override
        public AnimationPack createFromParcel(Parcel in) {
            return new AnimationPack(in);
        }

        @Override
        public AnimationPack[] newArray(int size) {
            return new AnimationPack[size];
        }
    };
}
