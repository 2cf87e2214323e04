/*
 * Describes an animation as a set of atlas images plus frames placed on them. It is built from a
 * parsed plist dictionary and passed between components as a Parcelable. fromPlist reads each
 * entry of "images" as one atlas and that entry's "subimages" as frames, then sorts all frames by
 * frame number. writeToParcel and the Parcel constructor write and read the same fields in the
 * same order.
 */
package ru.lordanix.anim;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.lordanix.plist.PlistArrayValue;
import ru.lordanix.plist.PlistBooleanValue;
import ru.lordanix.plist.PlistDictionaryValue;

public class AnimationSprite implements Parcelable {

	public List<AnimationFrame> frames;
	public List<AnimationAtlas> atlases;

	public AnimationSprite() {
		atlases = new ArrayList<>();
		frames = new ArrayList<>();
	}

	/**
	 * Must read in exactly the order writeToParcel writes: atlas count, each atlas, frame count,
	 * then nine ints per frame.
	 */
	protected AnimationSprite(Parcel in) {
		atlases = new ArrayList<>();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			AnimationAtlas atlas = new AnimationAtlas();
			atlas.fileName = in.readString();
			atlas.width = in.readInt();
			atlas.height = in.readInt();

			atlases.add(atlas);
		}

		frames = new ArrayList<>();
		count = in.readInt();
		for (int i = 0; i < count; i++) {
			AnimationFrame frame = new AnimationFrame();
			frame.atlasIdx = in.readInt();
			frame.frame = in.readInt();
			frame.isRotated = in.readInt() != 0;

			frame.spriteOffset = new Point();
			frame.spriteOffset.x = in.readInt();
			frame.spriteOffset.y = in.readInt();

			frame.textureRect = new Rect();
			frame.textureRect.left = in.readInt();
			frame.textureRect.top = in.readInt();
			frame.textureRect.right = in.readInt();
			frame.textureRect.bottom = in.readInt();

			frames.add(frame);
		}
	}

	public static AnimationSprite fromPlist(PlistDictionaryValue plistData) {
		if (plistData == null) {
			return null;
		}

		AnimationSprite sprite = new AnimationSprite();

		// Without an "images" array, the sprite is returned with empty lists.
		PlistArrayValue imagesArray = (PlistArrayValue)plistData.getValue("images");

		if (imagesArray != null) {

			for (int i = 0; i < imagesArray.getValuesCount(); i++) {

				PlistDictionaryValue atlasData = (PlistDictionaryValue) imagesArray.getValue(i);
				AnimationAtlas atlas = new AnimationAtlas();

				atlas.fileName = atlasData.getValue("path").toString();

				String sizeStr = atlasData.getValue("size").toString();
				Point size = parsePoint(sizeStr);
				atlas.width = size.x;
				atlas.height = size.y;

				List<AnimationFrame> animationFrames = new ArrayList<>();
				// The index is taken before this atlas is added at the end of the loop, so it
				// equals the position the atlas will occupy.
				int currAtlasIdx = sprite.atlases.size();
				PlistArrayValue subimagesArray = (PlistArrayValue)atlasData.getValue("subimages");

				for (int j = 0; j < subimagesArray.getValuesCount(); j++) {
					PlistDictionaryValue frameData = (PlistDictionaryValue)subimagesArray.getValue(j);

					AnimationFrame frame = new AnimationFrame();

					String name = frameData.getValue("name").toString();

					// The frame number sits between the last '_' and the first '@', so
					// "walk_07@2x" gives 7; a name lacking either character makes substring or
					// parseInt throw.
					int fIdx = name.lastIndexOf('_');
					int eIdx = name.indexOf('@');
					frame.frame = Integer.parseInt(name.substring(fIdx+1, eIdx));
					frame.atlasIdx = currAtlasIdx;
					frame.spriteOffset = parsePoint(frameData.getValue("spriteOffset").toString());
					frame.textureRect = parseRect(frameData.getValue("textureRect").toString());
					frame.isRotated = ((PlistBooleanValue)frameData.getValue("textureRotated")).getValue();

					animationFrames.add(frame);
				}

				sprite.atlases.add(atlas);
				sprite.frames.addAll(animationFrames);
			}

			// Frames are ordered by frame number across all atlases, using
			// AnimationFrame.compareTo.
			Collections.sort(sprite.frames);
		}

		return sprite;
	}

	/**
	 * Parses "{x,y}", so "{3,-4}" gives (3,-4); spaces inside the braces make parseInt throw.
	 */
	private static Point parsePoint(String str) {
		String xStr = str.substring(str.indexOf('{')+1, str.indexOf(','));
		String yStr = str.substring(str.indexOf(',')+1, str.indexOf('}'));

		return new Point(Integer.parseInt(xStr), Integer.parseInt(yStr));
	}

	/**
	 * Parses "{{x,y},{w,h}}" into a Rect whose right and bottom come from the size, so
	 * "{{10,20},{30,40}}" gives left 10, top 20, right 40, bottom 60.
	 */
	private static Rect parseRect(String str) {
		String posStr = str.substring(0, str.indexOf('}'));
		String sizeStr = str.substring(str.indexOf('}')+1, str.lastIndexOf('}'));

		int x = Integer.parseInt(posStr.substring(posStr.lastIndexOf('{')+1, posStr.lastIndexOf(',')));
		int y = Integer.parseInt(posStr.substring(posStr.indexOf(',')+1));

		int w = Integer.parseInt(sizeStr.substring(sizeStr.indexOf('{')+1, sizeStr.lastIndexOf(',')));
		int h = Integer.parseInt(sizeStr.substring(sizeStr.lastIndexOf(',')+1, sizeStr.indexOf('}')));

		return new Rect(x, y, x+w, y+h);
	}

	public static final Creator<AnimationSprite> CREATOR = new Creator<AnimationSprite>() {
		@Override
		public AnimationSprite createFromParcel(Parcel in) {
			return new AnimationSprite(in);
		}

		@Override
		public AnimationSprite[] newArray(int size) {
			return new AnimationSprite[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(atlases.size());
		for (AnimationAtlas atlas : atlases) {
			dest.writeString(atlas.fileName);
			dest.writeInt(atlas.width);
			dest.writeInt(atlas.height);
		}

		dest.writeInt(frames.size());
		for (AnimationFrame frame : frames) {
			dest.writeInt(frame.atlasIdx);
			dest.writeInt(frame.frame);
			// Booleans travel as 1 or 0 and are read back by comparing with 0.
			dest.writeInt(frame.isRotated ? 1 : 0);

			dest.writeInt(frame.spriteOffset.x);
			dest.writeInt(frame.spriteOffset.y);

			dest.writeInt(frame.textureRect.left);
			dest.writeInt(frame.textureRect.top);
			dest.writeInt(frame.textureRect.right);
			dest.writeInt(frame.textureRect.bottom);
		}
	}
}
