/*
 * Shop screen that lists animation packs in three categories, new, free and top. The user picks a
 * category with tabs, and packs are fetched page by page from the server. Each category keeps its
 * own accumulated list in animations and a flag in allLoaded, and every onResume rebuilds both
 * along with a fresh adapter. Switching tabs hands the adapter that category's list and fetches
 * more only if the category is not fully loaded. isRunningRequest allows one request at a time and
 * also blocks tab switches, so processResponse files a page under the category that was selected
 * when its request started.
 */
package ru.lordanix.fragment.shop;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.R;
import ru.lordanix.activity.shop.AnimPackDownloadActivity;
import ru.lordanix.activity.shop.ShopSettingsActivity;
import ru.lordanix.adapter.AbsPagingAdapter;
import ru.lordanix.anims.AnimCache;
import ru.lordanix.anims.model.AnimationPack;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.rest.RestClient;
import ru.lordanix.rest.service.responses.GetAnimationsResponse;

public class ShopFragment extends AbsFragment implements AdapterView.OnItemClickListener,
        AbsPagingAdapter.OnPageLoadListener {

    // views
    @Bind(R.id.list_view) ListView listView;
    @Bind({R.id.new_container, R.id.free_container, R.id.top_container}) List<ViewGroup> topContainers;
    @Bind({R.id.new_text, R.id.free_text, R.id.top_text}) List<TextView> topTexts;

    // fields
    private int selectedCategory; // 0 - new, 1 - free, 2 - top
    /**
     * Per category, true once the server has returned an empty page, or after the single top
     * response.
     */
    private boolean[] allLoaded;
    /**
     * Three lists indexed by category, holding every pack received so far; a regular request uses
     * the list's size as its offset.
     */
    private List<List<AnimationPack>> animations;
    private AnimationPacksAdapter adapter;

    /**
     * True while a request is in flight; both the success and the failure callbacks clear it.
     */
    private boolean isRunningRequest;


    public static ShopFragment newInstance() {
        return new ShopFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shop, container, false);
        ButterKnife.bind(this, v);
        initNavBar(v);
        setNavBarCaption(R.string.fragment_shop_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);
        setNavBarRightButtonIcon(R.drawable.nav_bar_icon_settings);
        // On first creation the adapter is still null, so this only styles the tabs; loading
        // starts in onResume.
        updateTopBar();

        listView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // All state is rebuilt on each resume, so coming back from another screen reloads the
        // current category from offset 0 and rereads the installed packs in the adapter
        // constructor.
        adapter = new AnimationPacksAdapter(getActivity(), new ArrayList<AnimationPack>());
        adapter.setPageLoadListener(this);
        adapter.shouldShowPageLoading(true);
        listView.setAdapter(adapter);
        allLoaded = new boolean[3];
        animations = new ArrayList<>();
        for (int i = 0; i < 3; ++i) {
            animations.add(new ArrayList<AnimationPack>());
        }
        getAnimationsFromServer();
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        getActivity().finish();
    }

    @Override
    protected void onNavBarRightButtonClick() {
        ShopSettingsActivity.startActivity(getActivity());
    }

    @OnClick(R.id.new_container)
    public void onNewClicked() {
        // Ignored when this tab is already selected or a request is running; the second check
        // keeps a late page from being filed under a newly chosen category.
        if (selectedCategory != 0 && !isRunningRequest) {
            selectedCategory = 0;
            updateTopBar();
        }
    }

    @OnClick(R.id.free_container)
    public void onFreeClicked() {
        if (selectedCategory != 1 && !isRunningRequest) {
            selectedCategory = 1;
            updateTopBar();
        }
    }

    @OnClick(R.id.top_container)
    public void onTopClicked() {
        if (selectedCategory != 2 && !isRunningRequest) {
            selectedCategory = 2;
            updateTopBar();
        }
    }

    /**
     * The selected tab gets blue text on white, with its left, right and top lines shown and its
     * bottom line hidden; the others get gray text on gray with the reverse. A line missing from a
     * container is skipped.
     */
    private void updateTopBar() {
        for (int idx = 0; idx < 3; ++idx) {
            ViewGroup topContainer = topContainers.get(idx);
            if (idx == selectedCategory) {
                topTexts.get(idx).setTextColor(getResources().getColor(R.color.default_blue));
                topContainer.setBackgroundColor(getResources().getColor(android.R.color.white));
            } else {
                topTexts.get(idx).setTextColor(getResources().getColor(R.color.fragment_shop_text_gray_color));
                topContainer.setBackgroundColor(getResources().getColor(R.color.fragment_shop_text_gray_background));
            }

            View v = topContainer.findViewById(R.id.line_left);
            if (v != null) {
                v.setVisibility(idx == selectedCategory ? View.VISIBLE : View.GONE);
            }

            v = topContainer.findViewById(R.id.line_right);
            if (v != null) {
                v.setVisibility(idx == selectedCategory ? View.VISIBLE : View.GONE);
            }

            v = topContainer.findViewById(R.id.line_top);
            if (v != null) {
                v.setVisibility(idx == selectedCategory ? View.VISIBLE : View.GONE);
            }

            v = topContainer.findViewById(R.id.line_bottom);
            if (v != null) {
                v.setVisibility(idx == selectedCategory ? View.GONE : View.VISIBLE);
            }
        }

        if (adapter != null) {
            // Shows the cached packs of the chosen category, with the loading row only while more
            // can come, then fetches if it is not fully loaded. For example, switching to free
            // with 20 packs cached and more available shows those 20 and requests offset 20.
            adapter.reset(animations.get(selectedCategory), !allLoaded[selectedCategory]);
            if (!allLoaded[selectedCategory]) {
                getAnimationsFromServer();
            }
            listView.scrollTo(0, 0);
        }
    }

    private void getAnimationsFromServer() {
        if (!isRunningRequest) {
            isRunningRequest = true;
            // Top has no offset and is fetched in one request. New and free page by the number of
            // packs already held, with scope "all" for new and "free" for free.
            if (selectedCategory == 2) {
                runTopRequest();
            } else {
                int offset = animations.get(selectedCategory).size();
                runRegularRequest(offset, selectedCategory == 0 ? "all" : "free");
            }
        }
    }

    private void runTopRequest() {
        RestClient.getApiService().getTopAnimations(new Callback<GetAnimationsResponse>() {
            @Override
            public void success(GetAnimationsResponse getAnimationsResponse, Response response) {
                processResponse(getAnimationsResponse);
                isRunningRequest = false;
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure only clears the flag; allLoaded stays false, so the next page load or
                // switch back to this category tries again.
                isRunningRequest = false;
            }
        });
    }

    private void runRegularRequest(int offset, String scope) {
        RestClient.getApiService().getAnimations(offset, scope, new Callback<GetAnimationsResponse>() {
            @Override
            public void success(GetAnimationsResponse getAnimationsResponse, Response response) {
                processResponse(getAnimationsResponse);
                isRunningRequest = false;
            }

            @Override
            public void failure(RetrofitError error) {
                isRunningRequest = false;
            }
        });
    }

    private void processResponse(GetAnimationsResponse getAnimationsResponse) {
        // An empty page marks the category as fully loaded and passes null to the adapter instead
        // of a list.
        if (getAnimationsResponse.animationPacks.size() == 0) {
            allLoaded[selectedCategory] = true;
            adapter.addPageData(null);
        } else {
            // Each page is appended to the category cache as well as the adapter, so switching
            // back to this tab later shows it without refetching.
            animations.get(selectedCategory).addAll(getAnimationsResponse.animationPacks);
            adapter.addPageData(getAnimationsResponse.animationPacks);

            if (selectedCategory == 2) {
                // top is loaded in a single request, so there are no more animations to load
                allLoaded[2] = true;
                adapter.shouldShowPageLoading(false);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AnimationPack pack = adapter.getItem(position);
        // Positions with no pack are ignored.
        if (pack != null) {
            AnimPackDownloadActivity.startActivity(getActivity(), pack);
        }
    }

    @Override
    public void onLoadPage() {
        getAnimationsFromServer();
    }

    public static class AnimationPacksAdapter extends AbsPagingAdapter<AnimationPack> {

        /**
         * Locally installed packs keyed by pack id, read once when the adapter is built.
         */
        private SparseArray<AnimationPack> installedPacks;

        public AnimationPacksAdapter(@NonNull Context context, List<AnimationPack> items) {
            super(context, items);

            List<AnimationPack> packs = AnimCache.getInstance().loadPacks(true);
            // A null or empty result leaves an empty map, so every row is treated as not installed
            // and shows its price.
            if (packs != null && !packs.isEmpty()) {
                installedPacks = new SparseArray<>(packs.size());
                for (AnimationPack pack : packs) {
                    installedPacks.put(pack.id, pack);
                }
            } else {
                installedPacks = new SparseArray<>();
            }
        }

        @Override
        protected View getItemView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            AnimationPack animationPack = getItem(position);
            // A non-null result means a pack with this id is installed locally.
            AnimationPack installedPack = installedPacks.get(animationPack.id);

            if (v == null) {
                v = inflater.inflate(R.layout.fragment_shop_list_item, parent, false);
                holder = ViewHolder.from(v);
            } else {
                // A recycled row carries its holder in the view_holder tag set by ViewHolder.from.
                holder = (ViewHolder) v.getTag(R.id.view_holder);
            }

            // The corner image shows on the first five rows only, positions 0 to 4.
            holder.cornerImage.setVisibility(position > 4 ? View.GONE : View.VISIBLE);
            Picasso.with(context).load("http://images.example/" + animationPack.previewId).into(holder.packImage);
            holder.packName.setText(animationPack.name);

            if (installedPack != null) {
                holder.packStatus.setText(R.string.fragment_shop_already_downloaded);
                // An installed pack shows the downloaded label, plus the update label when the
                // local version differs from the server's.
                if (installedPack.version != animationPack.version) {
                    holder.updateLabel.setVisibility(View.VISIBLE);
                } else {
                    holder.updateLabel.setVisibility(View.GONE);
                }
            } else {
                holder.updateLabel.setVisibility(View.GONE);
                // A pack that is not installed shows the free label when its price is 0, and
                // otherwise the price followed by $.
                if (animationPack.priceInDollars == 0) {
                    holder.packStatus.setText(R.string.fragment_shop_free);
                } else {
                    holder.packStatus.setText(String.valueOf(animationPack.priceInDollars) + "$");
                }
            }

            return v;
        }

        public void reset(List<AnimationPack> list, boolean isShouldShowLoading) {
            this.showLoadingLayout = isShouldShowLoading;
            // Copies the list so the adapter's items and the category cache stay separate lists;
            // processResponse appends each page to both.
            this.items = new ArrayList<>(list);
            notifyDataSetChanged();
        }

        public static class ViewHolder {
            @Bind(R.id.pack_image) ImageView packImage;
            @Bind(R.id.pack_name) TextView packName;
            @Bind(R.id.pack_status) TextView packStatus;
            @Bind(R.id.update_label) TextView updateLabel;
            @Bind(R.id.corner_image) ImageView cornerImage;

            /**
             * Binds a new holder to row view v and stores it in the row's view_holder tag, where
             * getItemView finds it on reuse.
             */
            public static ViewHolder from(View v) {
                ViewHolder holder = new ViewHolder();
                ButterKnife.bind(holder, v);
                v.setTag(R.id.view_holder, holder);
                return holder;
            }
        }
    }
}
