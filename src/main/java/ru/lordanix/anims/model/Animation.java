/*
 * Describes one animation as a row of the animation table, a Gson-mapped JSON entry and a
 * Parcelable. parentId links it to its pack's id in animation_pack and has no JSON name, so
 * AnimCache fills it in after parsing; archiveId names the archive looked up in assets and in the
 * cache folder.
 */
package ru.lordanix.anims.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import ru.lordanix.cache.dao.annotation.Column;
import ru.lordanix.cache.dao.annotation.ForeignKey;
import ru.lordanix.cache.dao.annotation.Table;

@Table(name = "animation")
public class Animation implements Parcelable {
    @Column(name = "parent_id", type = 0)
    @ForeignKey(tableName = "animation_pack", columnName = "id")
    public int parentId;

    @SerializedName("id")
    @Column(name = "id", type = 0, primaryKey = true)
    public int id;

    @SerializedName("width")
    @Column(name = "width", type = 0)
    public int width;

    @SerializedName("height")
    @Column(name = "height", type = 0)
    public int height;

    @SerializedName("name")
    @Column(name = "name", type = 3)
    public String name;

    @SerializedName("preview_id")
    @Column(name = "preview_id", type = 3)
    public String previewId;

    @SerializedName("archive_id")
    @Column(name = "archive_id", type = 3)
    public String archiveId;

    public Animation() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them: four ints, then three strings.
     * Reordering either side garbles every field after the change.
     */
    protected Animation(Parcel in) {
        parentId = in.readInt();
        id = in.readInt();
        width = in.readInt();
        height = in.readInt();
        name = in.readString();
        previewId = in.readString();
        archiveId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(parentId);
        dest.writeInt(id);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(name);
        dest.writeString(previewId);
        dest.writeString(archiveId);
    }

    /**
     * Used by Parcel to rebuild instances, including the nested animation list that AnimationPack
     * reads back.
     */
    public static final Parcelable.Creator<Animation> CREATOR = new Parcelable.Creator<Animation>() {
        @Override
        public Animation createFromParcel(Parcel in) {
            return new Animation(in);
        }

        @Override
        public Animation[] newArray(int size) {
            return new Animation[size];
        }
    };
}
