/*
 * Shows dishes, given as a list of id strings, in rows of three network images, optionally with ad
 * banner rows mixed in. Each id is looked up in Realm at bind time to get the dish's HD image URL,
 * which is loaded through the activity's image loader, and a tap opens DishActivity with the id
 * held in the tile's tag. When DataService enables ads, getCount adds ad rows and getItemViewType
 * marks rows whose position modulo 10 equals the configured ad position. getView then shifts a
 * content row's position back past the ad rows above it before computing dish indexes.
 */
package com.telsanex.foodreporter.ui.adapters;

import android.content.Intent;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.android.ui.view.image.FadeInNetworkImageView;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.ui.activity.DishActivity;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import io.realm.Realm;

import java.util.List;

public class GridDishAdapter extends ArrayAdapter<String> {
    private final VolleyBaseActivity context;
    private final List<String> dishes;
    private int imgWidth;
    /**
     * Row height, starting equal to imgWidth; the first content row adds the top padding to it.
     */
    private int height;
    /**
     * Two density-independent pixels converted to pixels and rounded, used as top padding on the
     * first content row only.
     */
    private int padding;
    private boolean showAds = false;
    /**
     * Row index within each block of ten rows at which an ad row appears, read from an integer
     * resource.
     */
    private int adPosition;
    private Realm realm;
    public SASBannerView banner;
    /**
     * Cleared when a banner ad loads and set again when loading fails, so after one success later
     * ad rows reuse their view without requesting another ad.
     */
    private boolean shouldLoad = true;

    public GridDishAdapter(VolleyBaseActivity context, List<String> dishes, final int imgWidth) {
        super(context, R.layout.grid_row_view, dishes);
        this.dishes = dishes;
        this.context = context;
        this.imgWidth = imgWidth;
        this.height = imgWidth;
        padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics()));
        showAds = DataService.get().showAds();
        adPosition = context.getResources().getInteger(R.integer.ad_grid_position);
        realm = Realm.getInstance(context);
    }

    @Override
    public int getCount() {
        int count = (int) Math.ceil(super.getCount() / 3.);
        // Content rows are the dish count / 3 rounded up; with ads and more than one row, 1 +
        // (rows + rows/10)/10 ad rows are added using integer division. For 30 dishes: 10 rows,
        // adsCount = (10 + 1) / 10 = 1, total 12; 3 dishes give one row and no ad.
        if(count > 1 && showAds) {
            int adsCount = (count + (count / 10)) / 10;
            count += 1 + adsCount;
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return showAds ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is an ad row; with adPosition 3, rows 3, 13, 23 and so on are ads.
        return showAds && (position % 10) == adPosition ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // Each view type inflates its own layout; ListView hands back recycled views of the same
        // type only, because getViewTypeCount reports two types when ads are shown.
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();

            LayoutInflater inflater = context.getLayoutInflater();

            if (type == 0) {
                convertView = inflater.inflate(R.layout.grid_row_view, null);
                convertView.setTag(holder);

                holder.image1 = (FadeInNetworkImageView) convertView.findViewById(R.id.iv_1);
                holder.image2 = (FadeInNetworkImageView) convertView.findViewById(R.id.iv_2);
                holder.image3 = (FadeInNetworkImageView) convertView.findViewById(R.id.iv_3);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.lay_container);

                holder.layout.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        imgWidth));

                // One listener serves all three tiles: it reads the dish id from the clicked
                // view's tag, which getView sets on every bind, dims the view to 0.6 alpha and
                // restores it 100 ms later.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        v.setAlpha(0.6f);

                        Intent intent = new Intent(context, DishActivity.class);
                        intent.putExtra("dish", v.getTag().toString());
                        context.startActivity(intent);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setAlpha(1.f);
                            }
                        }, 100);
                    }
                };

                holder.image1.setOnClickListener(listener);

                holder.image2.setOnClickListener(listener);

                holder.image3.setOnClickListener(listener);
            } else {
                convertView = inflater.inflate(R.layout.ad_row_view, null);
                holder.banner = (SASBannerView) convertView.findViewById(R.id.banner);
            }

            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();

        if(type == 0) {

            // With adPosition 3, row 5 becomes content row 4, and row 14 becomes 12 because (14 -
            // 3) / 10 + 1 = 2 ads precede it; rows before adPosition keep their index.
            if(showAds) {
                // Skip the ad rows placed before this one
                position -= (position < adPosition ? 0 : (((position - adPosition) / 10) + 1));
            }

            // Only content row 0 gets the top padding, and its height grows by the same amount so
            // the images keep their size; every other row resets both, since a recycled view may
            // have been row 0.
            if (position == 0) {
                holder.layout.setPadding(0, padding, 0, 0);
                ((AbsListView.LayoutParams) holder.layout.getLayoutParams()).height = height + padding;
            } else {
                holder.layout.setPadding(0, 0, 0, 0);
                ((AbsListView.LayoutParams) holder.layout.getLayoutParams()).height = height;
            }

            // Each tile's tag holds the dish id that the shared click listener sends to
            // DishActivity.
            if ((position * 3) < super.getCount()) {
                holder.image1.setTag(getItem((position * 3) + 0));
            }

            if ((position * 3) + 1 < super.getCount()) {
                holder.image2.setTag(getItem((position * 3) + 1));
            }

            if ((position * 3) + 2 < super.getCount()) {
                holder.image3.setTag(getItem((position * 3) + 2));
            }

            if ((position * 3) < super.getCount()) {
                // Each id in the list is expected to match a stored RealmDish; the lookup runs on
                // every bind, recycled rows included.
                RealmDish dish = realm.where(RealmDish.class).equalTo("id", dishes.get((position * 3) + 0)).findFirst();
                holder.image1.setImageUrl(dish.getImageHD(), context.getImageLoader());
                holder.image1.setVisibility(View.VISIBLE);
            } else {
                holder.image1.setVisibility(View.INVISIBLE);
            }

            if ((position * 3) + 1 < super.getCount()) {
                RealmDish dish = realm.where(RealmDish.class).equalTo("id", dishes.get((position * 3) + 1)).findFirst();
                holder.image2.setImageUrl(dish.getImageHD(), context.getImageLoader());
                holder.image2.setVisibility(View.VISIBLE);
            } else {
                holder.image2.setVisibility(View.INVISIBLE);
            }

            if ((position * 3) + 2 < super.getCount()) {
                RealmDish dish = realm.where(RealmDish.class).equalTo("id", dishes.get((position * 3) + 2)).findFirst();
                holder.image3.setImageUrl(dish.getImageHD(), context.getImageLoader());
                holder.image3.setVisibility(View.VISIBLE);
            } else {
                holder.image3.setVisibility(View.INVISIBLE);
            }
        } else {
            // An ad is requested only while shouldLoad is set; the callbacks update the flag and
            // post the banner visibility change through runOnUiThread.
            if(shouldLoad) {
                holder.banner.loadAd(context.getResources().getInteger(R.integer.ad_site_id),
                        context.getString(R.string.ad_page_id),
                        context.getResources().getInteger(R.integer.ad_format_id),
                        "", new SASAdView.AdResponseHandler() {
                            @Override
                            public void adLoadingCompleted(SASAdElement adResponse) {
                                shouldLoad = false;
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.banner.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            @Override
                            public void adLoadingFailed(Exception e) {
                                shouldLoad = true;
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.banner.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });
            }

            // Exposes the banner view of the most recently bound ad row to the adapter's owner.
            banner = holder.banner;
        }

        return convertView;
    }

    /**
     * Content rows fill the three images and the layout; ad rows fill only the banner.
     */
    static class ViewHolder {
        public FadeInNetworkImageView image1;
        public FadeInNetworkImageView image2;
        public FadeInNetworkImageView image3;
        public LinearLayout layout;
        public SASBannerView banner;
    }
}
