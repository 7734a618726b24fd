/*
 * Lists users, each item being a JSON string that is parsed on every bind for its display name and
 * picture URL. The name is drawn with a Raleway extra-light typeface span, and the picture loads
 * through the activity's image loader. The follow button is hidden on every inflated row.
 */
package com.telsanex.foodreporter.ui.adapters;

import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsanex.android.ui.TypefaceSpan;
import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.android.ui.view.image.CircularFadeInNetworkImageView;
import com.telsanex.foodreporter.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListLikerAdapter extends ArrayAdapter<String> {

	private final VolleyBaseActivity	context;
	private boolean hideFollowButtons = false;
	
	public ListLikerAdapter(VolleyBaseActivity context, List<String> jArray, boolean hideButtons) {
		super(context, R.layout.user_row_view, jArray);
		this.context = context;
		hideFollowButtons = hideButtons;
	}
	public ListLikerAdapter(VolleyBaseActivity context, List<String> jArray) {
		this(context, jArray, false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.user_row_view, null);
			ViewHolder viewHolder = new ViewHolder();
			rowView.setTag(viewHolder);
			viewHolder.avatar = (CircularFadeInNetworkImageView) rowView.findViewById(R.id.iv_avatar);
			viewHolder.userName = (TextView) rowView.findViewById(R.id.tv_name);
			viewHolder.button = (Button) rowView.findViewById(R.id.btn_follow);
			viewHolder.layout = (RelativeLayout) rowView.findViewById(R.id.lay_container);
			// The button is hidden once at inflation, so recycled rows keep it hidden.
			viewHolder.button.setVisibility(View.GONE);
		}
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
		JSONObject object = null;
		try {
			// optString yields an empty string for a missing key, so an absent name or picture
			// still binds. Only a string that is not valid JSON reaches the catch, which prints
			// the trace and leaves the recycled row's previous contents.
			object = new JSONObject(getItem(position));
			holder.userName.setText(getUserNameTypeface(object.optString("displayname")));
			holder.avatar.setImageUrl(object.optString("picture_url"), context.getImageLoader());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return rowView;
	}

	/**
	 * getFollowTypeface and getUserNameTypeface differ only in the font file they pass to
	 * getTypeface.
	 */
	private SpannableString getFollowTypeface(String text) {
		return getTypeface(text, "Raleway-SemiBold.ttf");
	}
	
	private SpannableString getUserNameTypeface(String text) {
		return getTypeface(text, "Raleway-ExtraLight.ttf");
	}
	
	/**
	 * Applies one typeface span over the whole text; an empty text gets a zero-length span.
	 */
	private SpannableString getTypeface(String text, String typeface) {
		SpannableString spannableString = new SpannableString(text);
		spannableString.setSpan( new TypefaceSpan(context, typeface), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}
	
	/**
	 * Caches the row's child views so binds skip findViewById.
	 */
	static class ViewHolder {
		public RelativeLayout layout;
		public TextView userName;
		public Button button;
		public CircularFadeInNetworkImageView avatar;
	}
}
