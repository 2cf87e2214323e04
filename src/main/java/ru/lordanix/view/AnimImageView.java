/*
 * Plays a sprite-sheet animation inside an ImageView by drawing one frame at a time from atlas
 * bitmaps. Callers give the animation's size with setAnimation, the frame list with
 * setAnimationSprite and the atlas images with setBitmaps, then call startAnimations(true). A
 * Timer then posts a frame step to the UI thread every 60 ms, and onDraw clips and shifts the
 * current frame's part of its atlas into place. Width comes from the parent and height follows the
 * animation's aspect ratio, which also sets the draw scale. Detaching stops the timer and records
 * whether to restart it on reattach.
 */
package ru.lordanix.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.lordanix.anim.AnimationAtlas;
import ru.lordanix.anim.AnimationFrame;
import ru.lordanix.anim.AnimationSprite;
import ru.lordanix.anims.model.Animation;

public class AnimImageView extends ImageView {

    private static final String TAG = AnimImageView.class.getSimpleName();

    /**
     * When set, playback stops on the last frame and this is notified; when null the frames loop.
     */
    private AnimationListener listener;

    /**
     * While null, onDraw falls back to plain ImageView drawing.
     */
    private AnimationSprite sprite;
    private Map<String, Bitmap> bitmaps = new HashMap<>();
    private Animation animation;
    /**
     * Index into sprite.frames, changed only by the runnable posted to the UI thread and reset to
     * 0 by resetAnimation.
     */
    private int frameNum;
    private Timer timer;
    private Matrix matrix;
    private Rect destRect;
    /**
     * Written only in onDetachedFromWindow: true means a timer was running at detach, so
     * onAttachedToWindow restarts playback.
     */
    private boolean isAnimating = false;
    /**
     * Set in onMeasure only when an animation is present; onDraw scales the canvas by it.
     */
    private float scale;

    @SuppressWarnings("unused")
    public AnimImageView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public AnimImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("unused")
    public AnimImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (this.animation == null) {
            // Without an animation the height is a fixed fraction of the width.
            height = (int) (width * 0.71428573f);
        } else {
            // Example: 700 px width with a 350x250 animation gives height 500 and scale 2.0, so
            // onDraw can work in animation units.
            height = (int) ((float) width * this.animation.height / this.animation.width);
            scale = (float)width / this.animation.width;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null){
            isAnimating = true;
            timer.cancel();
            timer = null;
        } else {
            isAnimating = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isAnimating) {
            startAnimations(true);
        }
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
        requestLayout();
    }

    public void setAnimationSprite(AnimationSprite sprite) {
        this.sprite = sprite;
        // onDraw uses these whenever sprite is non-null, so they are created together with the
        // sprite.
        this.matrix = new Matrix();
        this.destRect = new Rect();
    }

    public void setBitmaps(Map<String, Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    /**
     * Does not stop the timer; the posted step does nothing while sprite or animation is null.
     */
    public void resetAnimation() {
        this.bitmaps = null;
        this.sprite = null;
        this.animation = null;
        this.frameNum = 0;
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (sprite == null) {
            super.onDraw(canvas);
            return;
        }
        final AnimationFrame currentFrame = sprite.frames.get(frameNum);
        AnimationAtlas atlas = sprite.atlases.get(currentFrame.atlasIdx);
        String bitmapFileName = atlas.fileName;
        // A missing atlas bitmap stops playback and drops the sprite, so later draws use
        // ImageView's own drawing.
        Bitmap bitmap = bitmaps.get(bitmapFileName);
        if (bitmap == null) {
            startAnimations(false);
            return;
        }

        // After scaling, every coordinate below is in animation units.
        canvas.scale(scale, scale);
        matrix.reset();
        // A rotated frame is stored sideways in the atlas, so on screen its width is the texture
        // height and its height the texture width.
        if (currentFrame.isRotated) {
            destRect.left = currentFrame.spriteOffset.x;
            // Offsets count up from the bottom; subtracting from the animation height turns them
            // into a top edge.
            destRect.top = animation.height - currentFrame.spriteOffset.y - currentFrame.textureRect.width();
            destRect.right = destRect.left + currentFrame.textureRect.height();
            destRect.bottom = destRect.top + currentFrame.textureRect.width();
            canvas.clipRect(destRect);
            // Rotating by -90 turns the sideways texture upright; the translation lands the
            // texture rect on destRect, and the clip hides the rest of the atlas.
            matrix.postRotate(-90);
            matrix.postTranslate(-currentFrame.textureRect.top + currentFrame.spriteOffset.x,
                    currentFrame.textureRect.right + destRect.top);
            canvas.drawBitmap(bitmap, matrix, null);
        } else {
            destRect.left = currentFrame.spriteOffset.x;
            // Example: animation height 250, offset y 10, texture height 40 gives top 200 and
            // bottom 240.
            destRect.top = animation.height - currentFrame.spriteOffset.y - currentFrame.textureRect.height();
            destRect.right = destRect.left + currentFrame.textureRect.width();
            destRect.bottom = destRect.top + currentFrame.textureRect.height();
            canvas.clipRect(destRect);
            matrix.postTranslate(-currentFrame.textureRect.left + currentFrame.spriteOffset.x,
                    -currentFrame.textureRect.top + destRect.top);
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    /**
     * Synchronized, and it starts only when no timer exists, so repeated start calls never stack
     * timers; false cancels the timer and drops the sprite.
     */
    public synchronized void startAnimations(boolean isStart) {
        if (isStart) {
            if (animation != null && sprite != null && timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {

                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's own thread; post moves the frame
                        // change and invalidate onto the UI thread, where onDraw reads frameNum.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (sprite != null && animation != null) {
                                    frameNum++;
                                    // Example with 10 frames: 9 becomes 10, then with a listener
                                    // it is told and frameNum returns to 9, holding the last
                                    // frame; without one it wraps to 0.
                                    if (frameNum >= sprite.frames.size()) {
                                        if (listener != null) {
                                            listener.onAnimationFinished();
                                            frameNum--;
                                        } else {
                                            frameNum = 0;
                                        }
                                    }
                                    invalidate();
                                }
                            }
                        });
                    }

                }, 0, 60);
            }
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            sprite = null;
            invalidate();
        }
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    public Animation getCurrentAnimation() {
        return animation;
    }

    public interface AnimationListener {
        void onAnimationFinished();
    }
}
