/*
 * Each item string is a key into DataCache's user feed. Each row shows the notification user's
 * avatar, that user's first name followed by the notification text, and the formatted date. Rows
 * are recycled through a view holder stored as the row tag.
 */
package com.telsanex.foodreporter.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.android.ui.view.image.CircularFadeInNetworkImageView;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.RealmNotification;

import java.util.List;

// Rows of the user feed
public class ListFeedAdapter extends ArrayAdapter<String> {

	private final VolleyBaseActivity	context;

	public ListFeedAdapter(VolleyBaseActivity context, List<String> jArray) {
		super(context, R.layout.feed_row_view, jArray);
		this.context = context;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		// Inflation and child lookups happen only for new rows; recycled rows keep their holder.
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.feed_row_view, null);
			ViewHolder viewHolder = new ViewHolder();
			rowView.setTag(viewHolder);
			viewHolder.avatar = (CircularFadeInNetworkImageView) rowView.findViewById(R.id.iv_avatar);
			viewHolder.date = (TextView) rowView.findViewById(R.id.tv_date);
			viewHolder.text = (TextView) rowView.findViewById(R.id.tv_msg);
		}
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
		// The notification is fetched from DataCache on every bind; it and its user must be
		// present, as both are used without null checks.
		RealmNotification feed = DataCache.getUserFeed(getItem(position)); 
		holder.avatar.setImageUrl(DataService.resizeProfileImages(feed.getUser().getImage()), context.getImageLoader());
		holder.text.setText(feed.getUser().getFirstname() + " " + feed.getText());
		holder.date.setText(DataService.get().formatDishDate(feed.getDate(), true));
		return rowView;
	}
	
	static class ViewHolder {
		public TextView text;
		public TextView date;
		public CircularFadeInNetworkImageView avatar;
	}
}
