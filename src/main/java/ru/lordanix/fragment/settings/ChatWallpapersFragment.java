/*
 * Shows the wallpapers from the chat_backgrounds array in a grid and stores the tapped one's
 * position as CHAT_BACKGROUND. onCreateView reads the stored position, or 21 when nothing is
 * stored, and hands it to WallpapersAdapter as the selected index. onItemClick first moves the
 * marker in the adapter, then persists the same position. The array position is the only
 * identifier saved, so reordering the array changes which wallpaper a stored value selects.
 */
package ru.lordanix.fragment.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import ru.lordanix.R;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.utils.Prefs;
import ru.lordanix.view.SquareImageView;

public class ChatWallpapersFragment extends AbsFragment implements AdapterView.OnItemClickListener {

    private WallpapersAdapter adapter;

    public static ChatWallpapersFragment newInstance() {
        return new ChatWallpapersFragment();
    }

    public ChatWallpapersFragment() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_wallpapers, container, false);
        initNavBar(view);
        setNavBarCaption(R.string.fragment_chat_wallpapers_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);
        GridView gridView = ButterKnife.findById(view, R.id.grid_view);
        // The adapter only compares positions, so a stored or default value at or beyond the array
        // length leaves every cell without a marker.
        adapter = new WallpapersAdapter(getActivity(), Prefs.with(getActivity()).getInt(Prefs.CHAT_BACKGROUND, 21));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        return view;
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getActivity().finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setSelected redraws only when the position differs, so tapping the current wallpaper
        // skips the redraw but still rewrites the preference.
        adapter.setSelected(position);
        Prefs prefs = Prefs.with(getActivity(), true);
        prefs.save(Prefs.CHAT_BACKGROUND, position);
        prefs.apply();
    }

    /**
     * Resolves each chat_backgrounds entry to a drawable resource id once, in the constructor, and
     * renders every position as an image cell whose marker shows only on the selected one.
     */
    private class WallpapersAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private int[] wallpapers;
        /**
         * Grid position of the chosen wallpaper, compared against each cell's position in getView.
         */
        int selected;

        public WallpapersAdapter(Context context, int selected) {
            this.context = context;
            this.selected = selected;
            this.inflater = LayoutInflater.from(context);
            TypedArray wallpaperArray = context.getResources().obtainTypedArray(R.array.chat_backgrounds);
            int len = wallpaperArray.length();
            wallpapers = new int[len];
            for(int i = 0; i < len; i++) {
                // An entry that is not a resource reference yields 0, the fallback passed here.
                wallpapers[i] = wallpaperArray.getResourceId(i, 0);
            }
            // The TypedArray is released right after the ids are copied, since only the int array
            // is used later.
            wallpaperArray.recycle();
        }

        @Override
        public int getCount() {
            // The constructor always allocates the array, possibly with length 0, so after
            // construction the count is its length.
            return wallpapers != null ? wallpapers.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // Items carry no objects or ids; the click listener works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void setSelected(int pos) {
            if(pos != selected) {
                selected = pos;
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                // Recycled cells are reused as they are, and both the image and the marker
                // visibility are set below, so nothing carries over from the cell's previous
                // position.
                convertView = inflater.inflate(R.layout.fragment_chat_wallpaper_list_item, parent, false);
            }
            SquareImageView image = ButterKnife.findById(convertView, R.id.image);
            ImageView marker = ButterKnife.findById(convertView, R.id.select_marker);
            // The drawable is scaled to the cell's size and cropped from the centre, so the square
            // cell is filled whatever the image's shape.
            Picasso.with(context)
                    .load(wallpapers[position])
                    .fit()
                    .centerCrop()
                    .into(image);
            marker.setVisibility(position != selected ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
