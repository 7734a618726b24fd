/*
 * Shows restaurants from a list of id strings and loads each row on demand from a Realm instance.
 * The adapter opens that instance in its constructor and holds it until close() is called. For
 * each position, getView looks up the RealmPlace with that id and every RealmDish whose place id
 * matches. It then binds the name, address, phone, a star-rating image and up to three dish
 * photos. Tapping a row's container starts RestaurantActivity with the id read back from the
 * container's tag.
 */
package com.telsanex.foodreporter.ui.adapters;

import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.android.ui.view.image.FadeInNetworkImageView;
import com.telsanex.android.utils.StringUtils;
import com.telsanex.android.utils.UiUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.datas.beans.RealmPlace;
import com.telsanex.foodreporter.ui.activity.RestaurantActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

import org.json.JSONObject;

public class ListRestoAdapter extends ArrayAdapter<String> {

	private final VolleyBaseActivity context;
	private final Realm realm;

	public ListRestoAdapter(VolleyBaseActivity context, List<String> items) {

		super(context, R.layout.resto_row_view, items);
		this.context = context;
		// The instance is opened once per adapter rather than once per row. The queries in getView
		// need it to stay open, so close() must run only after the list no longer draws rows.
		this.realm = Realm.getInstance(context);
	}

	/** Closes the Realm opened for this adapter; its host calls it when its views go. */
	public void close() {
		realm.close();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.resto_row_view, null);

			final ViewHolder viewHolder = new ViewHolder();
			convertView.setTag(viewHolder);
			
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.location = (TextView) convertView.findViewById(R.id.btn_location);
			viewHolder.phone = (TextView) convertView.findViewById(R.id.btn_phone);
			viewHolder.rating = (ImageView) convertView.findViewById(R.id.iv_rating);
			viewHolder.image1 = (FadeInNetworkImageView) convertView.findViewById(R.id.iv_1);
			viewHolder.image2 = (FadeInNetworkImageView) convertView.findViewById(R.id.iv_2);
			viewHolder.image3 = (FadeInNetworkImageView) convertView.findViewById(R.id.iv_3);
			viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.lay_container);

			// One listener is attached per inflated row and kept through recycling. It reads the
			// id from the tapped view's tag at click time, not from the position the row was built
			// for.
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is dimmed for feedback, and after the activity has been started a
					// Handler on the current thread's looper restores full opacity 100 ms later.
					v.setAlpha(0.6f);
					
					Intent intent = new Intent(context, RestaurantActivity.class);
					intent.putExtra("resto", v.getTag().toString());
					context.startActivity(intent);
					
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							v.setAlpha(1f);
						}
					}, 100);
				}
			};
        	viewHolder.layout.setOnClickListener(listener);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		// This must be set on every bind, not only on inflate, because a recycled row would
		// otherwise keep the id of the item it showed before and open the wrong restaurant.
		holder.layout.setTag(getItem(position));

		RealmPlace place = realm.where(RealmPlace.class).equalTo("id", getItem(position)).findFirst();  
		// Dishes are matched through the linked place's id field, and the first three results, in
		// query order, fill the thumbnails.
		RealmResults<RealmDish> dishes = realm.where(RealmDish.class).equalTo("place.id", getItem(position)).findAll();
		
		String phone = place.getPhone();
		
		String address = place.getAddress();
		String city = place.getCity();
		
		if (!StringUtils.isEmpty(address)) {
			if (!StringUtils.isEmpty(city)) {
				address = address+ ", "+city;
			} 
		} else {
			address = city;
		}

		holder.name.setText(place.getName());
		holder.location.setText(address);

		// The phone text is still set when empty, so a recycled row never keeps an old number,
		// even while the view is GONE.
		holder.phone.setVisibility(StringUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
		holder.phone.setText(phone); 

		// Only ratings 1 to 5 map to a drawable, looked up by name: a rate of 4 uses the resource
		// named "rating_4". A rate of 0, any negative value or anything above 5 clears the image,
		// so a recycled row shows no stale stars.
		int rating = place.getRate();
		if (rating > 0 && rating <= 5) {
			holder.rating.setImageDrawable(context.getResources().getDrawable(UiUtils.getDrawableId(context, "rating_"+rating)));
		} else {
			holder.rating.setImageDrawable(null);
		}
		
		// Each image slot is shown only if a dish exists for it and is set to GONE otherwise, so
		// every branch sets all three views. For example, two dishes show image1 and image2 and
		// hide image3.
		if (dishes.size() > 0) {
			holder.image1.setImageUrl(dishes.get(0).getImageHD(), context.getImageLoader());
			holder.image1.setVisibility(View.VISIBLE);
			if (dishes.size() > 1) {
				holder.image2.setImageUrl(dishes.get(1).getImageHD(), context.getImageLoader());
				holder.image2.setVisibility(View.VISIBLE);
				if (dishes.size() > 2) {
					holder.image3.setImageUrl(dishes.get(2).getImageHD(), context.getImageLoader());
					holder.image3.setVisibility(View.VISIBLE);
				} else {
					holder.image3.setVisibility(View.GONE);
				}
			} else {
				holder.image2.setVisibility(View.GONE);
				holder.image3.setVisibility(View.GONE);
			}
		} else {
			holder.image1.setVisibility(View.GONE);
			holder.image2.setVisibility(View.GONE);
			holder.image3.setVisibility(View.GONE);
		}
		return convertView;
	}


	static class ViewHolder {
		public TextView name;
		public TextView location;
		public TextView phone;
		public ImageView rating;
		public FadeInNetworkImageView image1;
		public FadeInNetworkImageView image2;
		public FadeInNetworkImageView image3;
		public LinearLayout layout;
		public JSONObject object;
	}
}
