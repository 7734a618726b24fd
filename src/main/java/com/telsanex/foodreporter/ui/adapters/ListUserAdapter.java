/*
 * Lists users by id, fetching each RealmUser from a Realm instance opened in the constructor and
 * binding its display name, a resized avatar and an optional follow button. Tapping a row's
 * container opens ProfileActivity with the user id. Tapping the follow button sends a follow
 * request through DataService and hides and disables the button at once. Both listeners are
 * created once per inflated row and read the user id from their view's tag, which getView sets on
 * every bind. getView also resets the button's alpha and enabled state on every bind, so a
 * recycled row does not stay hidden after a follow.
 */
package com.telsanex.foodreporter.ui.adapters;

import android.content.Intent;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsanex.android.ui.TypefaceSpan;
import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.android.ui.view.image.CircularFadeInNetworkImageView;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.UserUtils;
import com.telsanex.foodreporter.datas.beans.RealmUser;
import com.telsanex.foodreporter.ui.activity.ProfileActivity;

import io.realm.Realm;

import java.util.List;

public class ListUserAdapter extends ArrayAdapter<String> {

	private final VolleyBaseActivity context;
	/**
	 * Fixed at construction. When true, the follow button is made GONE at inflate and again on
	 * every bind, and no click listener is attached to it.
	 */
	private boolean hideFollowButtons;
	private Realm realm;
	private List<String> ids;

	/**
	 * hideFollowButtons holds for every row this adapter shows.
	 */
	public ListUserAdapter(VolleyBaseActivity context, List<String> ids, boolean hideFollowButtons) {

		super(context, R.layout.user_row_view, ids);
		this.ids = ids;
		this.context = context;
		this.hideFollowButtons = hideFollowButtons;
		this.realm = Realm.getInstance(context);
	}
	
	public ListUserAdapter(VolleyBaseActivity context, List<String> ids) {
		this(context, ids, false);
		this.ids = ids;
		this.realm = Realm.getInstance(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.user_row_view, null);

			final ViewHolder viewHolder = new ViewHolder();
			convertView.setTag(viewHolder);
			
			viewHolder.avatar = (CircularFadeInNetworkImageView) convertView.findViewById(R.id.iv_avatar);
			viewHolder.userName = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.button = (Button) convertView.findViewById(R.id.btn_follow);
			viewHolder.layout = (RelativeLayout) convertView.findViewById(R.id.lay_container);
			
			// When the buttons are hidden, no label or listener is set here. Each later bind keeps
			// the button GONE through the same flag.
			if (hideFollowButtons) {
				viewHolder.button.setVisibility(View.GONE);
			} else {
				viewHolder.button.setText(getFollowTypeface("S'abonner"));
				viewHolder.button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Setting alpha to 0 and disabling the button hides it right after the
						// tap, before the request's outcome is known. It also blocks a second tap
						// on the same row from sending another request.
						view.setAlpha(0f);
						view.setEnabled(false);
						DataService.get().makeFollowRequest(view.getTag().toString(), true, 0, null);
					}
				});
			}
			
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dims the row to 0.6, starts ProfileActivity with the tagged user id, then
					// restores full opacity 100 ms later.
					v.setAlpha(0.6f);
					
					Intent profileIntent = new Intent(context, ProfileActivity.class);
					profileIntent.putExtra("userId", v.getTag().toString());
					context.startActivity(profileIntent);
					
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
		
		// findFirst returns the single user whose id equals this row's string, and the binds below
		// read its fields directly.
		RealmUser user = realm.where(RealmUser.class).equalTo("id", getItem(position)).findFirst();

		holder.userName.setText(getUserNameTypeface(UserUtils.getDisplayName(user)));
		holder.avatar.setImageUrl(DataService.resizeProfileImages(user.getImage()), context.getImageLoader());
		
		holder.layout.setTag(user.getId());
		holder.button.setTag(user.getId());
		
		// Friends get no follow button, nor does any row when the buttons are hidden.
		if (user.isFriend() || hideFollowButtons) {
			holder.button.setVisibility(View.GONE);
		} else {
			holder.button.setVisibility(View.VISIBLE);
		}
		// Undoes the zero alpha and disabled state that a follow click leaves on the button,
		// because a recycled view may carry that state into another user's row.
		holder.button.setAlpha(1f);
		holder.button.setEnabled(true);
		
		return convertView;
	}
	
	private SpannableString getFollowTypeface(String name) {
		return getTypeface(name, "Raleway-SemiBold.ttf");
	}
	private SpannableString getUserNameTypeface(String name) {
		return getTypeface(name, "Raleway-ExtraLight.ttf");
	}

	/**
	 * Wraps the whole string, from its first to its last character, in one span that draws it with
	 * the font file named by type. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either end
	 * outside the span.
	 */
	private SpannableString getTypeface(String name, String type) {
		SpannableString s = new SpannableString(name);
		TypefaceSpan customFont = new TypefaceSpan(context, type);
		s.setSpan(customFont, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	static class ViewHolder {
		public CircularFadeInNetworkImageView avatar;
		public RelativeLayout layout;
		public TextView userName;
		public Button button;
	}
}
