/*
 * Shows a popup over the soft keyboard area at the bottom of a parent view, holding a horizontal
 * strip of animation packs above a four-column grid of that pack's animations. Choosing a pack
 * reloads the grid from AnimCache, and taps, long presses and the more button are forwarded to one
 * OnAnimationClicked listener. The popup height starts from a saved keyboard height, or a third of
 * the display height when none is saved. A global layout listener on the parent measures the
 * hidden area, saves it as the new height and tracks whether the keyboard is open.
 * setSizeForSoftKeyboard must be called first for isKeyboardOpen and showAtBottomPending to see
 * the keyboard at all.
 */
package ru.lordanix.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.util.List;

import ru.lordanix.R;
import ru.lordanix.anims.AnimCache;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.anims.model.AnimationPack;
import ru.lordanix.utils.Prefs;
import ru.lordanix.utils.Utils;

public class KeyboardPopupOverlay extends PopupWindow {

    @Bind(R.id.recycler_view_anims)
    RecyclerView animations;

    @Bind(R.id.recycler_view_packs)
    RecyclerView packs;

    private Context context;
    /**
     * The view the popup is anchored to; its window's visible frame is measured to detect the
     * keyboard.
     */
    private View parent;

    /**
     * Set when a show was requested before the keyboard was seen open; the layout listener shows
     * the popup and clears it once the keyboard appears.
     */
    private boolean pendingOpen;
    /**
     * Last measured keyboard height in pixels; 0 means none is known yet, and then
     * defaultKeyboardHeight is used instead.
     */
    private int keyboardHeight;
    private int defaultKeyboardHeight;
    /**
     * Only the layout listener from setSizeForSoftKeyboard updates this, so it stays false until
     * that listener has run.
     */
    private boolean isOpened;
    private OnSoftKeyboardOpenCloseListener keyboardOpenListener;

    private OnAnimationClicked listener;
    private PacksAdapter packsAdapter;
    private AnimationsAdapter animationsAdapter;

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);
        void onKeyboardClose();
    }

    public interface OnAnimationClicked {
        void onAnimationClicked(Animation animation);
        void onAnimationLongClicked(Animation animation);
        void onAnimationLongClickedEnd();
        void onMoreAnimationsClicked();
    }

    public KeyboardPopupOverlay(View parent, Activity context) {
        super(context);
        this.context = context;
        this.parent = parent;
        keyboardHeight = Prefs.with(context).getInt(Prefs.KEYBOARD_HEIGHT, 0);
        // With no saved height the default is a third of the display height, e.g. a 1920 px tall
        // display gives 640 px.
        if (keyboardHeight == 0) {
            Point size = Utils.getDisplayResolution(context);
            defaultKeyboardHeight = size.y / 3;
        }

        createView();
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Runs after the heights above are settled, so the popup gets its first height here.
        setSize();
        setAnimationStyle(0);
    }

    public void setOnAnimationClickedListener(OnAnimationClicked listener) {
        this.listener = listener;
        // The listener is kept for the more button and also handed to the grid adapter, so cell
        // taps reach the same listener.
        if (animationsAdapter != null) animationsAdapter.setOnAnimationClickedListener(listener);
    }

    private void createView() {
        final View view = LayoutInflater.from(context).inflate(R.layout.chat_keyboard_overlay, null);
        // Binding must happen before the RecyclerView fields below are touched.
        ButterKnife.bind(this, view);
        setContentView(view);
        setBackgroundDrawable(null);

        packs.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        packs.setHasFixedSize(true);
        packsAdapter = new PacksAdapter(context);
        packsAdapter.setListener(new PacksAdapter.OnPackSelected() {
            @Override
            public void onPackSelected(int packId) {
                // Selecting a pack replaces the whole grid with that pack's animations from the
                // cache.
                animationsAdapter.setItems(AnimCache.getInstance().loadAnimations(packId));
            }
        });
        packs.setAdapter(packsAdapter);

        animations.setLayoutManager(new GridLayoutManager(context, 4));
        animations.setHasFixedSize(true);
        animations.setAdapter(new AnimationsAdapter(context));
        animationsAdapter = new AnimationsAdapter(context);
        animations.setAdapter(animationsAdapter);
        // Fills the grid for the initially selected pack; with no packs the id passed to the cache
        // is -1.
        animationsAdapter.setItems(AnimCache.getInstance().loadAnimations(packsAdapter.getSelectedPackId()));

        ImageView moreAnimations = ButterKnife.findById(view, R.id.more_animations);
        moreAnimations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after construction still receives
                // this.
                if (listener != null) listener.onMoreAnimationsClicked();
            }
        });
    }

    private void setSize() {
        // Width spans the parent; the height is the measured keyboard height, or the default while
        // none is known.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(keyboardHeight == 0 ? defaultKeyboardHeight : keyboardHeight);
    }

    public void setKeyboardOpenListener(OnSoftKeyboardOpenCloseListener listener) {
        keyboardOpenListener = listener;
    }

    public Boolean isKeyboardOpen() {
        return isOpened;
    }

    public void setSizeForSoftKeyboard() {
        // Adds a listener that runs on every layout pass of the parent's tree; each call adds
        // another one.
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                parent.getWindowVisibleDisplayFrame(r);
                int screenHeight = getUsableScreenHeight();
                // Hidden height is the screen height minus the visible frame, less the status bar:
                // screen 1920, frame 1000 tall and status bar 75 give 845.
                int heightDifference = screenHeight - (r.bottom - r.top);
                // The status bar height comes from the platform dimension resource; if it is not
                // found, the difference keeps that height in it.
                int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    heightDifference -= context.getResources().getDimensionPixelSize(resourceId);
                }
                // A hidden area taller than 100px is taken as the soft keyboard
                if (heightDifference > 100) {
                    // The measured height is saved so later overlays start at this size without
                    // waiting for the keyboard to open.
                    keyboardHeight = heightDifference;
                    Prefs prefs = Prefs.with(context, true);
                    prefs.save(Prefs.KEYBOARD_HEIGHT, keyboardHeight);
                    prefs.apply();
                    setSize();
                    // The open callback fires only on the change from closed to open, while the
                    // close branch below fires on every pass without a keyboard.
                    if (!isOpened && keyboardOpenListener!= null) keyboardOpenListener.onKeyboardOpen(keyboardHeight);
                    isOpened = true;
                    // A show deferred by showAtBottomPending is carried out here, once the height
                    // is known.
                    if (pendingOpen) {
                        showAtBottom();
                        pendingOpen = false;
                    }
                }
                else {
                    isOpened = false;
                    if (keyboardOpenListener != null) keyboardOpenListener.onKeyboardClose();
                }
            }
        });
    }

    private int getUsableScreenHeight() {
        int heightPixels;
        // From API 17 the height comes from the default display's metrics; older versions use the
        // height of the parent's root view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            heightPixels = metrics.heightPixels;
        }
        else {
            heightPixels = parent.getRootView().getHeight();
        }
        return heightPixels;
    }


    public void showAtBottom() {
        // Places the popup at the bottom of the parent's window with no offset, at the current
        // size.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    public void showAtBottomPending() {
        // Shows at once if the keyboard is already open, otherwise waits for the layout listener
        // to see it.
        if (isKeyboardOpen()) showAtBottom();
        else pendingOpen = true;
    }

    public void reloadAnimPacks() {
        if (packsAdapter != null) packsAdapter.reloadAnimPacks();
    }

    /**
     * Grid adapter for one pack's animations; it reports taps, long presses and the release after
     * a long press to OnAnimationClicked.
     */
    public static class AnimationsAdapter extends RecyclerView.Adapter<KeyboardPopupOverlay.AnimationsAdapter.ViewHolder> {

        private Context context;
        private LayoutInflater inflater;
        private List<Animation> items;
        private OnAnimationClicked listener;
        /**
         * Shared by all cells: a long click sets it, and the next ACTION_UP clears it and fires
         * the long-press end callback.
         */
        private boolean isLongPressed = false;

        public AnimationsAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces the list and redraws every cell; a null list shows an empty grid.
         */
        public void setItems(List<Animation> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public KeyboardPopupOverlay.AnimationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.chat_anim_pack_cell, parent, false);
            final ViewHolder holder = new ViewHolder(view);
            // Listeners are attached once per holder and look up the current adapter position on
            // each event, so they stay correct after cells are recycled.
            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        Animation animation = items.get(holder.getAdapterPosition());
                        listener.onAnimationClicked(animation);
                    }
                }
            });
            holder.iv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    isLongPressed = true;
                    Animation animation = items.get(holder.getAdapterPosition());
                    if (listener != null) listener.onAnimationLongClicked(animation);
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
            holder.iv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (isLongPressed) {
                            isLongPressed = false;
                            if (listener != null) listener.onAnimationLongClickedEnd();
                        }
                    }
                    // Passing the event on to the view keeps its own click and long-click
                    // detection working; this listener only watches for the release.
                    return v.onTouchEvent(event);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(KeyboardPopupOverlay.AnimationsAdapter.ViewHolder holder, int position) {
            Animation animation = items.get(position);
            // Loads the animation's preview image by its id with Picasso into the cell.
            Picasso.with(context).load("http://anims.example/" + animation.previewId).into(holder.iv);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        public void setOnAnimationClickedListener(OnAnimationClicked listener) {
            this.listener = listener;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            @Bind(R.id.anim_pack)
            public ImageView iv;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }

    /**
     * Horizontal strip of packs loaded from the cache; it keeps one selected position, shown with
     * its active icon, and reports a selection by pack id.
     */
    public static class PacksAdapter extends RecyclerView.Adapter<KeyboardPopupOverlay.PacksAdapter.ViewHolder> {

        private Context context;
        private LayoutInflater inflater;
        private List<AnimationPack> items;

        /**
         * Index of the selected pack, 0 until a tap changes it.
         */
        private int selectedPos;
        /**
         * The cell currently showing the active icon, kept so a new selection can switch it back;
         * null when no bound cell shows the selected pack.
         */
        private ImageView selectedView;
        private OnPackSelected listener;

        public interface OnPackSelected {
            void onPackSelected(int packId);
        }

        public PacksAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            items = AnimCache.getInstance().loadPacks(true);
        }

        public void setListener(OnPackSelected listener) {
            this.listener = listener;
        }

        @Override
        public KeyboardPopupOverlay.PacksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.chat_anim_pack_cell, parent, false);
            final ViewHolder holder = new ViewHolder(view);
            holder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int newPos = holder.getAdapterPosition();
                    // Tapping the already selected pack does nothing.
                    if (newPos != selectedPos) {
                        if (selectedView != null) {
                            // The old cell gets its plain icon back before the selection moves.
                            AnimationPack pack = items.get(selectedPos);
                            Picasso.with(context).load("http://anims.example/" + pack.iconId).into(selectedView);
                        }
                        selectedPos = newPos;
                        AnimationPack pack = items.get(selectedPos);
                        selectedView = holder.iv;
                        Picasso.with(context).load("http://anims.example/" + pack.iconActiveId).into(holder.iv);
                        if (listener != null) listener.onPackSelected(pack.id);
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(KeyboardPopupOverlay.PacksAdapter.ViewHolder holder, int position) {
            AnimationPack pack = items.get(position);
            // The icon is chosen by selection on every bind, so a recycled cell shows the right
            // state.
            Picasso.with(context).load("http://anims.example/" + (position == selectedPos ? pack.iconActiveId : pack.iconId)).into(holder.iv);
            // Keeps selectedView on the cell bound to the selected pack; a recycled cell that now
            // shows another pack is dropped, so a later tap does not repaint it.
            if (position == selectedPos) selectedView = holder.iv;
            else if (holder.iv == selectedView) selectedView = null;
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        public int getSelectedPackId() {
            // Returns -1 when the pack list is null or empty.
            return items != null && !items.isEmpty() ? items.get(selectedPos).id : -1;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            @Bind(R.id.anim_pack)
            public ImageView iv;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }

        public void reloadAnimPacks() {
            // Reloads the packs and redraws them; selectedPos keeps its old index.
            items = AnimCache.getInstance().loadPacks(true);
            notifyDataSetChanged();
        }
    }
}
