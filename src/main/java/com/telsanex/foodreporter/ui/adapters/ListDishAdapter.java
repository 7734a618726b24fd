/*
 * Backs a list of dish ids, binding each id to a dish row read from Realm. When ads are enabled at
 * construction, it also inserts banner rows, so list positions differ from data indexes. getCount,
 * getItemViewType and getItem translate between the two: ads sit at positions 1, 11, 21 and so on,
 * and each other position is shifted back by the ads before it. Each dish row's buttons carry the
 * dish id as their tag, so the shared listeners look the dish up again when pressed. Yum, favorite
 * and delete go through DataService and call notifyDataSetChanged to rebind on success, while
 * share and report leave the app through intents.
 */
package com.telsanex.foodreporter.ui.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telsanex.android.ui.TypefaceSpan;
import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.android.ui.view.image.CircularFadeInNetworkImageView;
import com.telsanex.android.ui.view.image.FadeInNetworkImageView;
import com.telsanex.android.utils.ScreenUtils;
import com.telsanex.android.utils.StatUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.ui.activity.DishActivity;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import io.realm.Realm;

import java.util.List;

import org.json.JSONObject;

public class ListDishAdapter extends ArrayAdapter<String> {

	/**
	 * Holds the banner of the ad row bound most recently; getView is the only place in this class
	 * that assigns it.
	 */
	public SASBannerView banner;
	/**
	 * Kept as a VolleyBaseActivity because binding needs its layout inflater and image loader, and
	 * the listeners start activities from it.
	 */
	private final VolleyBaseActivity context;
	/**
	 * Opened in the constructor; getView and the yum, favorite and share listeners query RealmDish
	 * by id through it.
	 */
	private Realm realm;
	/**
	 * When true, rows hide the profile image at inflation and skip loading the avatar at bind.
	 */
	private boolean hideUserInfos = false;
	/**
	 * Read once from DataService in the constructor, so an existing adapter keeps its positions if
	 * the ad setting changes later.
	 */
	private boolean showAds = false;
	
	// Dish items listeners
	View.OnLongClickListener dishLongYumListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			// Runs the same yum toggle as a tap, then returns true so the long press is consumed
			// and no click follows it.
			dishYumListener.onClick(view);
				ScaleAnimation scaleAnim = new ScaleAnimation(0.0f, 3.0f, 0.0f, 3.0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnim.setDuration(500);
				scaleAnim.setInterpolator(new BounceInterpolator());
				scaleAnim.setRepeatCount(1);
				scaleAnim.setRepeatMode(Animation.REVERSE);
			return true;
		}
	};
	
	/**
	 * Toggles the like state by sending the opposite of the dish's current isLike. The view's tag
	 * must be a dish id present in Realm, since the dish is used without a null check.
	 */
	View.OnClickListener dishYumListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final String id = v.getTag().toString();
			final RealmDish dish = realm.where(RealmDish.class).equalTo("id", id).findFirst();
			// A 700 ms pulse between full and 30% opacity that repeats until the request answers,
			// showing that the request is pending.
			final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.3f);
		    anim.setRepeatCount(Animation.INFINITE);
		    anim.setRepeatMode(Animation.REVERSE);
		    anim.setInterpolator(new LinearInterpolator());
		    anim.setDuration(700);
			
		    v.startAnimation(anim);
			// Disabled so a second tap cannot send another request before this one answers.
			v.setEnabled(false);
		    DataService.get().makeYumRequest(id, !dish.isLike(), 0, new DataService.Callback<Boolean>() {

				@Override
				public void onResponse(Boolean result) {
					// cancel stops the endless pulse and reset returns it to its start state; the
					// button is re-enabled on both outcomes.
					anim.cancel();
					anim.reset();
					v.setEnabled(true);
					// Rebinds the visible rows so the selected state and yum count are read from
					// Realm again.
					notifyDataSetChanged();
				}

				@Override
				public void onError(Boolean param) {
					anim.cancel();
					anim.reset();
					v.setEnabled(true);
				}
			});
		}
	};
	
	/**
	 * Uses the same pulse-and-disable pattern as the yum listener, but passes the dish's current
	 * isFavorite value unchanged to the request. On success it sets the button's selected state to
	 * the returned result before rebinding.
	 */
	View.OnClickListener dishFaveListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final String id = v.getTag().toString();
			final RealmDish dish = realm.where(RealmDish.class).equalTo("id", id).findFirst();
			final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.3f);
		    anim.setRepeatCount(Animation.INFINITE);
		    anim.setRepeatMode(Animation.REVERSE);
		    anim.setInterpolator(new LinearInterpolator());
		    anim.setDuration(700);
		    
		    v.startAnimation(anim);
			v.setEnabled(false);
		    
			DataService.get().makeFavoriteDishRequest(id, dish.isFavorite(), 0, new DataService.Callback<Boolean>() {

				
				@Override
				public void onResponse(Boolean result) {
					anim.cancel();
					anim.reset();
					v.setEnabled(true);
					v.setSelected(result);
					notifyDataSetChanged();
				}

				@Override
				public void onError(Boolean param) {
					anim.cancel();
					anim.reset();
					v.setEnabled(true);
				}
			});
		}
	};
	
	/**
	 * Shares the dish as plain text: the title and subject are the dish name, and the body is
	 * share_dish filled with the id and the dish URL built from that id. A chooser lets the user
	 * pick the target app.
	 */
	View.OnClickListener dishShareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String id = v.getTag().toString();
			final RealmDish dish = realm.where(RealmDish.class).equalTo("id", id).findFirst();
			String name = dish.getName();
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TITLE, name);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, name);
			sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_dish, id, context.getString(R.string.dish_url, id)));
			sendIntent.setType("text/plain");
			context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(R.string.send_to)));
		}
	};
	
	/**
	 * Asks for confirmation first; only the positive action builds and sends the report mail.
	 */
	View.OnClickListener dishReportListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					String id = v.getTag().toString();
				
					// Get the dish
					RealmDish dish = DataCache.getDish(id);
					
					// Build mail info
					String email = context.getString(R.string.mail_report_dest);
					String subject = context.getString(R.string.mail_report_subject);
					// This dish comes from DataCache rather than the adapter's Realm query; its
					// name, id and URL fill the body.
					String message = context.getString(R.string.mail_report_content, dish.getName(), id, context.getString(R.string.dish_url, id));

					// Send mail
					StringBuilder uriString = new StringBuilder();
					uriString.append("mailto:" + Uri.encode(email));
					// The body is appended only inside the subject branch because "&body=" needs
					// the "?" that the subject adds; each part is percent-encoded with Uri.encode.
					if(subject != null) {
						uriString.append("?subject=" + Uri.encode(subject));
						if ( message != null ) {
							uriString.append("&body=" + Uri.encode(message));
						}
					}
					String uri = uriString.toString();
					// ACTION_SENDTO with a mailto URI goes to mail apps, which read the subject
					// and body from the query part.
					Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
					context.startActivity(mailIntent);
					
					dialog.dismiss();
				}
			};
			
			DialogInterface.OnClickListener negativeAction = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) { dialog.dismiss(); }
			};
			
			// Confirm to send the report
			ScreenUtils.displayConfirm(context, null, context.getString(R.string.mail_report_confirm), positiveAction, negativeAction);
		}
	};

	/**
	 * Confirms, then asks DataService to delete the dish whose id is in the button's tag. getView
	 * attaches this listener only when the logged-in user owns the dish.
	 */
	View.OnClickListener dishDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			DialogInterface.OnClickListener positiveAction = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					String id = v.getTag().toString();
					
					DataService.get().deleteDish(id, 0, new DataService.Callback<RealmDish>() {

						@Override
						public void onResponse(RealmDish result) {
							// A successful delete rebinds the list and shows a short toast; a
							// failure only shows the error toast.
							notifyDataSetChanged();
							Toast.makeText(context, context.getString(R.string.delete_ok), Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onError(RealmDish param) {
							Toast.makeText(context, context.getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
						}
					});
					
					// The dialog is dismissed right after the request is sent, without waiting for
					// its callback.
					dialog.dismiss();
				}
			};
			
			DialogInterface.OnClickListener negativeAction = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) { dialog.dismiss(); }
			};
			
			// Confirm to delete the dish
			ScreenUtils.displayConfirm(context, null, context.getString(R.string.delete_confirm), positiveAction, negativeAction);
		}
	};
	
	/**
	 * List items are dish ids; the ad setting and the Realm instance are obtained here.
	 */
	public ListDishAdapter(VolleyBaseActivity context, List<String> datas, boolean hideUserInfos) {
		super(context, R.layout.dish_row_view, datas);
		this.context = context;
		this.hideUserInfos = hideUserInfos;
		this.showAds = DataService.get().showAds();
		realm = Realm.getInstance(context);
	}

	/**
	 * Shows user infos, since hideUserInfos is passed as false.
	 */
	public ListDishAdapter(VolleyBaseActivity context, List<String> datas) {
		this(context, datas, false);
		realm = Realm.getInstance(context);
	}
	
	/**
	 * Maps a list position to a data index by subtracting the ads placed before it, adNb = (p/11 +
	 * p)/11 + 1 for p > 0. Example: p = 12 gives (1 + 12)/11 + 1 = 2, so data index 10; p = 2
	 * gives 2/11 + 1 = 1, so index 1. getView calls this only for dish rows, so ad positions such
	 * as 1 and 11 are not mapped there.
	 */
	@Override
	public String getItem(int position) {
		if(showAds) {
			int adNb = (position == 0 ? 0 : (position/11 + position)/11 + 1);
			position = position - adNb;
		}
		return super.getItem(position);
	}
	
	/**
	 * Adds ad rows to the data count as count + (count/10 + count)/10 + 1. With 10 dishes this is
	 * 10 + 11/10 + 1 = 12, leaving room for ads at positions 1 and 11. Lists of zero or one dish
	 * get no ads.
	 */
	@Override
	public int getCount() {
		int count = super.getCount();
		return (count > 1 && showAds ? count + (count/10 + count)/10 + 1 : count);
	}
	
	/**
	 * Two view types let the ListView recycle dish rows and ad rows separately, so getView never
	 * receives a convertView of the other kind.
	 */
	@Override
	public int getViewTypeCount() {
		return showAds ? 2 : 1;
	}
	
	/**
	 * An ad is at every position whose last decimal digit is 1: 1, 11, 21 and so on.
	 */
	@Override
	public int getItemViewType(int position) {
		return showAds ? (position%10 == 1) ? 1 : 0 : 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		
		View rowView = convertView;
		// A row is inflated only when none is recycled; the holder caches its child views so later
		// binds skip findViewById.
		if (rowView == null) {
			ViewHolder viewHolder = new ViewHolder();
			LayoutInflater inflater = context.getLayoutInflater();
			
			if(type == 0) {
				rowView = inflater.inflate(R.layout.dish_row_view, null);
				viewHolder.image = (FadeInNetworkImageView) rowView.findViewById(R.id.iv_dish);
				viewHolder.avatar = (CircularFadeInNetworkImageView) rowView.findViewById(R.id.iv_profile);
				viewHolder.userName = (TextView) rowView.findViewById(R.id.tv_user_name);
				viewHolder.date = (TextView) rowView.findViewById(R.id.tv_date);
				viewHolder.text = (TextView) rowView.findViewById(R.id.tv_label);
				viewHolder.yums = (TextView) rowView.findViewById(R.id.tv_yums);
				viewHolder.faves = (TextView) rowView.findViewById(R.id.tv_faves);
				viewHolder.coms = (TextView) rowView.findViewById(R.id.tv_coms);
				viewHolder.layout = (LinearLayout) rowView.findViewById(R.id.lay_container);
				viewHolder.attribute = (TextView) rowView.findViewById(R.id.tv_attribute);
				viewHolder.attribute_img = (ImageView) rowView.findViewById(R.id.iv_attribute);
				viewHolder.btnFave = (ImageButton) rowView.findViewById(R.id.btn_favorite);
				viewHolder.btnYum = (ImageButton) rowView.findViewById(R.id.btn_yum);
				viewHolder.btnShare = (ImageButton) rowView.findViewById(R.id.btn_share);
				viewHolder.btnOther = (ImageButton) rowView.findViewById(R.id.btn_other);
				
				// The list row reuses the dish layout but hides the separators, comment count,
				// text and label.
				rowView.findViewById(R.id.sep_comments).setVisibility(View.GONE);
				rowView.findViewById(R.id.sep_dish_infos).setVisibility(View.GONE);
				rowView.findViewById(R.id.tv_nb_comments).setVisibility(View.GONE);
				rowView.findViewById(R.id.tv_text).setVisibility(View.GONE);
				rowView.findViewById(R.id.tv_label).setVisibility(View.GONE);
		
				// Only the profile image is hidden here; the bind step also skips loading the
				// avatar when hideUserInfos is set.
				if(hideUserInfos) {
					rowView.findViewById(R.id.iv_profile).setVisibility(View.GONE);
				}
		
				rowView.findViewById(R.id.btn_follow).setVisibility(View.GONE);
				
				// Opens DishActivity with the dish id from the container's tag. It dims the row to
				// 60% opacity and restores it 100 ms later through a Handler created on the UI
				// thread.
				View.OnClickListener dishClickListener = new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						view.setAlpha(0.6f);
						//item clicked by user, go to dish screen
						Intent intent = new Intent(context, DishActivity.class);
						intent.putExtra("dish", view.getTag().toString());
						context.startActivity(intent);
						new Handler().postDelayed(new Runnable() {
						  @Override
						  public void run() {
						    view.setAlpha(1.0f);
						  }
						}, 100);
					}
				};
				
				// Listeners are attached once per inflated row. Because they read the dish id from
				// the view tag at click time, they follow the row when it is recycled for another
				// dish.
				viewHolder.layout.setOnClickListener(dishClickListener);
				
				viewHolder.btnYum.setOnClickListener(dishYumListener);
				viewHolder.btnYum.setOnClickListener(dishYumListener);
				viewHolder.btnFave.setOnClickListener(dishFaveListener);
				viewHolder.btnShare.setOnClickListener(dishShareListener);
				
			} else {
				rowView = inflater.inflate(R.layout.ad_row_view, null);
				viewHolder.banner = (SASBannerView) rowView.findViewById(R.id.banner);
			}
			
			// The holder travels with the view as its tag, which is how recycled rows find their
			// cached children.
			rowView.setTag(viewHolder);
			convertView = rowView;
		}

		final ViewHolder holder = (ViewHolder) convertView.getTag();
		
		if (type == 0) {
			// When the id is missing from Realm, the recycled row keeps its old contents and only
			// a cache error event is logged.
			final RealmDish dish = realm.where(RealmDish.class).equalTo("id", getItem(position)).findFirst();
			if(dish != null) {
				final String dishIdentifier = dish.getId();
				
				// Every clickable child gets the id as its tag, since the shared listeners find
				// the dish through v.getTag().
				holder.layout.setTag(dishIdentifier);
				holder.btnYum.setTag(dishIdentifier);
				holder.btnFave.setTag(dishIdentifier);
				holder.btnShare.setTag(dishIdentifier);
				holder.btnOther.setTag(dishIdentifier);
				
				holder.image.setTag(dishIdentifier);
				holder.image.setImageUrl(dish.getImageHD(),context.getImageLoader());
				holder.userName.setText(dish.getName());
				holder.date.setText(DataService.get().formatDishDate(dish.getDate(), true));
		
				// Display user avatar
				if(!hideUserInfos) {
					holder.avatar.setImageUrl(DataService.resizeProfileImages(dish.getUser().getImage()), context.getImageLoader());
				}
		
				// The overflow button deletes when the logged-in user owns the dish and reports
				// otherwise. It is set on every bind because a recycled row may now show another
				// user's dish.
				if (DataService.get().isLogged() && dish.getUser().getId().equals(DataService.get().getUserId())) {
					holder.btnOther.setOnClickListener(dishDeleteListener);
				} else {
					holder.btnOther.setOnClickListener(dishReportListener);
				}

				int nbYums = dish.getNbLikes();
				// A negative count skips the update.
				if(nbYums >= 0) {
					holder.yums.setText(getYumsTypeface(R.plurals.yums, nbYums));
				}
				
				int nbComments = dish.getNbComments();
				if(nbComments >= 0) {
					holder.coms.setText(getYumsTypeface(R.plurals.comments, nbComments));
				}

				holder.btnFave.setSelected(dish.isFavorite());
				holder.btnYum.setSelected(dish.isLike());
		
				// "homemade" dishes show a fixed label and icon. Other dishes show their place as
				// "name, city", or an empty label when there is no place, which clears text left
				// by a recycled row.
				if ("homemade".equals(dish.getPlaceType())) {
					holder.attribute.setText(context.getResources().getString(R.string.attr_homemade));
					holder.attribute_img.setImageDrawable(context.getResources().getDrawable(R.drawable.homemade));
				} else {
					if(dish.getPlace() != null) {
						holder.attribute.setText(dish.getPlace().getName() + ", " + dish.getPlace().getCity());
					} else {
						holder.attribute.setText("");
					}
					holder.attribute_img.setImageDrawable(context.getResources().getDrawable(R.drawable.localisation));
				}
			} else {
				StatUtils.tagEvent("Cache", "Error", null);
			}
		} else { // display ad
			// shouldLoad is one flag for the whole adapter: after any banner loads, later ad rows
			// skip loadAd until a load fails and sets the flag back to true.
			if(shouldLoad) {
				// The site, page and format ids come from resources, with an empty string as the
				// target argument.
				holder.banner.loadAd(context.getResources().getInteger(R.integer.ad_site_id), context.getString(R.string.ad_page_id), context.getResources().getInteger(R.integer.ad_format_id), "", new SASAdView.AdResponseHandler() {
					
					@Override
					public void adLoadingFailed(Exception arg0) {
						shouldLoad = true;
						// Visibility changes go through runOnUiThread so they run on the UI thread
						// whichever thread calls the handler; a failed load hides the banner.
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								holder.banner.setVisibility(View.GONE);
							}
						});
					}
					
					@Override
					public void adLoadingCompleted(SASAdElement arg0) {
						shouldLoad = false;
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								holder.banner.setVisibility(View.VISIBLE);
							}
						});
					}
				});
			}
			// Exposes the most recently bound banner through the public field.
			banner = holder.banner;
		}

		return convertView;
	}
	
	/**
	 * Builds the uppercase plural text for nb and styles it in two parts. The start through the
	 * first occurrence of the number is bold at full size, and the rest is extra-light at 80%
	 * size. If the text were "3 YUMS", endNb = 0 + 1 = 1. When the digits are absent, indexOf
	 * gives -1, so endNb is the digit count minus one, e.g. 1 for nb = 12.
	 */
	private SpannableString getYumsTypeface(int resPluralId, int nb) {
		String text = context.getResources().getQuantityString(resPluralId, nb, nb).toUpperCase();
		SpannableString spannableString = new SpannableString(text);
		
		int endNb = text.indexOf(String.valueOf(nb)) + String.valueOf(nb).length();
		spannableString.setSpan( new TypefaceSpan(context, "Raleway-Bold.ttf"), 0, endNb, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan( new RelativeSizeSpan(1.0f), 0, endNb, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		spannableString.setSpan( new TypefaceSpan(context, "Raleway-ExtraLight.ttf"), endNb, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan( new RelativeSizeSpan(0.8f), endNb, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return spannableString;
	}
	
	/**
	 * Caches one row's child views; dish rows fill the dish fields and ad rows fill only banner.
	 */
	static class ViewHolder {
		public LinearLayout layout;
		public JSONObject object;
		public TextView userName;
		public FadeInNetworkImageView image;
		public SASBannerView banner;
		public TextView date;
		public CircularFadeInNetworkImageView avatar;
		public TextView text;
		public TextView yums;
		public TextView faves;
		public TextView coms;
		public TextView attribute;
		public ImageView attribute_img;
		public ImageButton btnFave;
		public ImageButton btnYum;
		public ImageButton btnShare;
		public ImageButton btnOther;
	}
	/**
	 * Shared by all ad rows; it starts true so the first ad row bound loads a banner.
	 */
	private boolean shouldLoad = true;
}
