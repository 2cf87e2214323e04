package ru.lordanix.anim;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;

public class AnimationFrame implements Comparable <AnimationFrame>{

	public int atlasIdx;			// индекс атласа анимации, на котором расположен фрейм
	public Rect textureRect;		// прямоугольник с изображением фрейма на спрайте анимации
	public boolean isRotated;		// картинка повернута на 90 градусов?
	public Point spriteOffset;		// смещение фрейма относительно центра спрайта
	public int frame;				// номер фрейма

	@Override
	public int compareTo(@NonNull AnimationFrame another) {
		return this.frame == another.frame ? 0 : this.frame > another.frame ? 1 : -1;
	}
}
