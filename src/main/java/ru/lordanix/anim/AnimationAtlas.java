package ru.lordanix.anim;

public class AnimationAtlas {

	public String fileName;		// имя атласа
	public int width;			// ширина атласа
	public int height;			// высота атласа
}
