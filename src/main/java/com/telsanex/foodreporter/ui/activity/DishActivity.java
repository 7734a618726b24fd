/*
 * Shows the detail screen for one dish. It reads the dish id from the launching intent, then takes
 * the dish from DataService's cache or fetches it through the LoadableActivity load cycle.
 * onResponse fills a header view with the dish's image, author, place, counters and action
 * buttons. Below the header sits a ListView of comments: their ids are kept in commentsIds and
 * each row is read back from the Realm instance opened in onCreate. Scrolling moves the image at
 * half speed and fades in the action-bar title and top shadow, unless a check run after onResponse
 * finds the content too short.
 */
package com.telsanex.foodreporter.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsanex.android.ui.TypefaceSpan;
import com.telsanex.android.ui.activity.LoadableActivity;
import com.telsanex.android.ui.view.AlphaForegroundColorSpan;
import com.telsanex.android.ui.view.image.CircularFadeInNetworkImageView;
import com.telsanex.android.ui.view.image.FadeInNetworkImageView;
import com.telsanex.android.utils.ScreenUtils;
import com.telsanex.android.utils.StringUtils;
import com.telsanex.android.utils.UiUtils;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataCache;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.DataService.Callback;
import com.telsanex.foodreporter.datas.DataService.SimpleCallback;
import com.telsanex.foodreporter.datas.UserUtils;
import com.telsanex.foodreporter.datas.beans.CacheResult;
import com.telsanex.foodreporter.datas.beans.RealmComment;
import com.telsanex.foodreporter.datas.beans.RealmDish;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class DishActivity extends LoadableActivity<RealmDish> {
	
	/**
	 * Id taken from the "dish" intent extra; used by the fetch, yum, comment and delete requests.
	 */
	private String dishId;
	private GestureDetector gestureDetector;
	/**
	 * Like count shown on the yum counter; after the first load it only changes by one on each
	 * successful toggle and is not read again from the server.
	 */
	private int nbYum;
	/**
	 * Current like state; flipped only when a yum request succeeds, so a failed request leaves it
	 * unchanged.
	 */
	private boolean yum;
	/**
	 * Dish name, set in onResponse and used for the action-bar title and the page name.
	 */
	private String abTitle;
    /**
     * Backing list shared with CommentAdapter; setUpComments clears and refills this same
     * instance.
     */
    private List<String> commentsIds = new ArrayList<String>();
	/**
	 * Opened in onCreate before any listener is attached, because click, scroll and adapter code
	 * query it.
	 */
	private Realm realm;

    private View headerView;
    private View imageViewContainer;
    private ListView lv;
    /**
     * Cached action-bar height in pixels; 0 means it has not been resolved yet.
     */
    private int mActionBarHeight;
    private int totalHeight;
    private View topShadow;
    /**
     * Turned off by the post-layout check when the content is too short to scroll past the image.
     */
    private boolean shouldShowAb = true;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        realm = Realm.getInstance(this);

		overridePendingTransition(R.anim.slide_in_right, R.anim.fade_scale_out);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("");

        topShadow = findViewById(R.id.top_shadow);
        topShadow.setAlpha(0);
        headerView = getLayoutInflater().inflate(R.layout.dish_detail_view, null);
        imageViewContainer = headerView.findViewById(R.id.lay_image);
        lv = (ListView) findViewById(R.id.lv_comments);
        // WebView content debugging is enabled only when the app is built debuggable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        // Footer WebView that loads an inline HTML page with a remote script; JavaScript must be
        // on for that script to run.
        WebView adView = new WebView(this);
        adView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.getSettings().setJavaScriptEnabled(true);
        adView.setWebViewClient(new WebViewClient());
        adView.setWebChromeClient(new WebChromeClient());
        adView.loadData("<!DOCTYPE html><html lang=\"fr\"><head><meta charset=\"UTF-8\"><title>Ligatus</title>" +
                "</head><body><div id=\"foodreporter_app_mob_andr_articles\">" +
                "</div><script type=\"text/javascript\" src=\"http://a.ligatus.com/?ids=LIGATUS_AD_ID&t=js\"></script></body></html>","text/html", "utf-8");
        // Header and footer are added here, before setUpComments later sets the adapter.
        lv.addHeaderView(headerView);
        lv.addFooterView(adView);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {

            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                 final int totalItemCount) {
                // Negative distance the image can scroll before the action bar covers it. For
                // example, picture 300, action bar 56 and status bar 25 give -219.
                final float tintedImageHeight = -getResources()
                        .getDimensionPixelSize(R.dimen.dish_picture_height)
                        + getActionBarHeight() + getResources().getDimensionPixelSize(R.dimen.status_bar_height);
                int scrollY = getScrollY(view);
                // Moving the image down by half the scroll makes it scroll at half speed, a
                // parallax effect.
                imageViewContainer.setTranslationY(scrollY*.5f);
                // With a limit of -219, a scrollY of 197 gives a ratio of about 0.9, so alpha is
                // 0.9*5-4 = 0.5; at 219 or more the alpha is 1.
                if (shouldShowAb) {
                    // the title only fades in over the last fifth of the image scroll
                    float alpha = clamp(clamp(-scrollY / tintedImageHeight,0,1)*5 - 4, 0, 1);
                    setTitleAlpha(alpha);
                }
            }
        });

		dishId = getIntent().getStringExtra("dish");

		// try the cache first
		
		RealmDish dish =  DataService.get().getDish(dishId);
		// A cache hit renders at once through the same onResponse that the fetch callback uses; a
		// miss goes through the base class load path.
		if (dish == null)
		{
			shouldLoadDatas();
		}
		else
		{
			onResponse(dish);
		}

		// The comments button shows the comment container and then hides itself.
		findViewById(R.id.btn_comments).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				findViewById(R.id.com_container).setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);
			}
		});
        loadBanner();

	}

	@Override
	protected void fetchDatas()
	{
		// The activity passes itself as callback, so the result arrives in onResponse or onError
		// below.
		startLoad();
		DataService.get().fetchDish(dishId, this);
	}
	
	@Override
	public void onError(RealmDish response)
	{
		super.onError(response);
		showCommonError();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResponse(final RealmDish dish) {
		// Ends the loading state whether the dish came from the cache or from a fetch.
		endLoad();

		if (dish.getUser() != null) {
			FadeInNetworkImageView iv1 = (FadeInNetworkImageView) findViewById(R.id.iv_profile);
			iv1.setImageUrl(DataService.resizeProfileImages(dish.getUser().getImage()), getImageLoader());
		}

		// image
		FadeInNetworkImageView iv = (FadeInNetworkImageView) findViewById(R.id.iv_dish);
		iv.setImageUrl(dish.getImageHD(), getImageLoader());

		// user
		setTextViewText(R.id.tv_user_name, UserUtils.getDisplayName(dish.getUser()));

		String title = dish.getName();

		// title
		setTextViewText(R.id.tv_label, title.toUpperCase());

		// Kept for setTitleAlpha and getPageName.
		abTitle = title;

		// review
		TextView tvText = (TextView) this.findViewById(R.id.tv_text);

		StringUtils.linkify(tvText, dish.getReview());
		// profile on click
		OnClickListener userClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reads the dish's user at click time and opens that user's profile.
				launchUserProfile(dish.getUser().getId());
			}
		};
		findViewById(R.id.tv_user_name).setOnClickListener(userClickListener);
		findViewById(R.id.iv_profile).setOnClickListener(userClickListener);
		findViewById(R.id.tv_yums).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(DishActivity.this, LikersActivity.class);
				i.putExtra("dishId", dishId);
				DishActivity.this.startActivity(i);
			}
		});

		// Homemade dishes show a home icon with no click action; other dishes show the place name
		// and city and link to RestaurantActivity.
		if ("homemade".equals(dish.getPlaceType()))
		{
			setTextViewText(R.id.tv_attribute, getString(R.string.attr_homemade));
			ImageView iv2 = (ImageView) findViewById(R.id.iv_attribute);
			iv2.setImageDrawable(getResources().getDrawable(R.drawable.home));

		}
		else
		{
			if (dish.getPlace()!=null) {
				setTextViewText(R.id.tv_attribute, dish.getPlace().getName() + ", " + dish.getPlace().getCity());
			}
			findViewById(R.id.tv_attribute).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					// produce effect
					v.setAlpha(0.6F);
					
					// go to restaurant
					Intent i = new Intent(DishActivity.this, RestaurantActivity.class);
					i.putExtra("resto", dish.getPlace().getId());
					DishActivity.this.startActivity(i);
					
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							v.setAlpha(1);
						}
					}, 100);
				}
			});
			// icon
			ImageView iv2 = (ImageView) findViewById(R.id.iv_attribute);
			iv2.setImageDrawable(getResources().getDrawable(R.drawable.localisation));
		}

		// Prices of zero or less leave the price text untouched.
		int price = dish.getPrice();
		if (price > 0)
		{
			setTextViewText(R.id.tv_price, price + "€");
		}

		int prep = dish.getPrepTime();
		if (prep > 0)
		{
			setTextViewText(R.id.tv_price, prep + "min");
		}

		int rate = dish.getRate();
		if (rate > 0)
		{
			ImageView iv2 = (ImageView) findViewById(R.id.iv_rating);
			// The drawable is looked up by name, so a rate of 3 resolves "rating_3".
			iv2.setImageDrawable(getResources().getDrawable(UiUtils.getDrawableId(this, "rating_" + rate)));
		}

		int diff = dish.getDifficulty();
		if (diff > 0)
		{
			ImageView iv2 = (ImageView) findViewById(R.id.iv_rating);
			iv2.setImageDrawable(getResources().getDrawable(UiUtils.getDrawableId(this, "rating_" + diff)));
		}

		// counters
		// yum
		nbYum = dish.getNbLikes();
		if (nbYum >= 0)
		{
			setTextViewText(R.id.tv_yums, getButtonTypeface(R.plurals.yums, nbYum));
		}

		yum = dish.isLike();

		// This local copy shadows the field and is the id captured by the listeners below.
		final String dishId = dish.getId();
		findViewById(R.id.btn_favorite).setSelected(dish.isFavorite());
		findViewById(R.id.btn_yum).setSelected(yum);
		// favorites
		setTextViewText(R.id.tv_faves, getButtonTypeface(R.plurals.favorites, 0));
		// date
		setTextViewText(R.id.tv_date, DataService.get().formatDishDate(dish.getDate(), true));

		findViewById(R.id.btn_yum).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				yumDish();
			}
		});

		findViewById(R.id.btn_favorite).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Favouriting requires login; otherwise an error is shown and no request is sent.
				if (!DataService.get().isLogged())
				{
					showShouldBeLoggedError();
					return;
				}
				// Sends the dish's current favourite state; the value returned by the server
				// decides the button's selected state.
				final boolean favorite = dish.isFavorite();

				// A 700 ms alpha pulse from 1 to 0.3 repeats until the callback cancels it. The
				// button stays disabled meanwhile, which blocks repeat taps.
				final AlphaAnimation alphaAnimation1 = new AlphaAnimation(1F, 0.30F);
				alphaAnimation1.setRepeatCount(Animation.INFINITE);
				alphaAnimation1.setRepeatMode(Animation.REVERSE);
				alphaAnimation1.setInterpolator(new LinearInterpolator());
				alphaAnimation1.setDuration(700);
				v.startAnimation(alphaAnimation1);
				v.setEnabled(false);
				
				DataService.get().makeFavoriteDishRequest(dishId, favorite, 0, new Callback<Boolean>()
				{
					@Override
					public void onResponse(final Boolean fav)
					{
						// cancel and reset stop the pulse and restore full opacity, on success and
						// on error alike.
						alphaAnimation1.cancel();
						alphaAnimation1.reset();
						v.setSelected(fav);
						v.setEnabled(true);
					}

					@Override
					public void onError(final Boolean fav)
					{
						alphaAnimation1.cancel();
						alphaAnimation1.reset();
						v.setEnabled(true);
					}
				});
			}
		});

		findViewById(R.id.btn_share).setOnClickListener(new OnClickListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v)
			{
				// Shares plain text containing the title and the dish URL through a system
				// chooser.
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_TITLE, title);
				share.putExtra(Intent.EXTRA_SUBJECT, title);
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_dish, title, getString(R.string.dish_url, dishId)));
				share.setType("text/plain");
				startActivity(Intent.createChooser(share, getResources().getText(R.string.send_to)));
			}
		});

		findViewById(R.id.btn_other).setOnClickListener(new OnClickListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v)
			{
                String uid = dish.getUser().getId();

                // delete?
				if (DataService.get().isLogged()
						&& uid.equals(DataService.get().getUserId()))
				{
					ScreenUtils.displayConfirm(DishActivity.this, null, getString(R.string.delete_confirm), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// The dialog is dismissed right after the request starts. The screen
							// closes only when the delete succeeds; on failure a toast is shown
							// and the screen stays open.
							DataService.get().deleteDish(dishId, 0, new Callback<RealmDish>()
							{
								@Override
								public void onResponse(final RealmDish dish)
								{
									Toast.makeText(DishActivity.this, getString(R.string.delete_ok), Toast.LENGTH_SHORT).show();
									finish();
								}

								@Override
								public void onError(final RealmDish dish)
								{
									Toast.makeText(DishActivity.this, getString(R.string.delete_error), Toast.LENGTH_SHORT).show();
								}
							});
							dialog.dismiss();
						}
					},
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
				}
				// or report
				else
				{
					// Ask the user for confirmation
					DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
                            // The dish is looked up in Realm by id to get the name for the report
                            // text.
                            RealmDish foundDish = realm.where(RealmDish.class).equalTo("id", dishId).findFirst();
                            String label = foundDish.getName();
							String email = getString(R.string.mail_report_dest);
							String subject = getString(R.string.mail_report_subject);
							String text = getString(R.string.mail_report_content, label, dishId, getString(R.string.dish_url, dishId));
							// Builds a mailto URI with encoded parts. The body is appended only
							// after a subject, because it needs the "&" that follows "?subject=".
							String uriText = "mailto:" + Uri.encode(email);
							if (subject != null)
							{
								uriText += "?subject=" + Uri.encode(subject);
								if (text != null)
								{
									uriText += "&body=" + Uri.encode(text);
								}

							}
							Uri uri = Uri.parse(uriText);
							// ACTION_SENDTO with a mailto URI targets mail apps.
							Intent i = new Intent(Intent.ACTION_SENDTO, uri);
							DishActivity.this.startActivity(i);
							dialog.dismiss();
						}
					};
					DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					};
					ScreenUtils.displayConfirm(DishActivity.this, null, getString(R.string.mail_report_confirm), positiveListener, negativeListener);
				}
			}
		});

		findViewById(R.id.btn_send).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				UiUtils.hideSoftKeyboard(v);

				final EditText et = (EditText) findViewById(R.id.et_comment);
				final String text = et.getText().toString();
				// The field and button stay disabled until the request returns, which blocks
				// duplicate sends.
				et.setEnabled(false);
				v.setEnabled(false);
				
				DataService.get().makeCommentRequest(dishId, text, 0, new Callback<String>()
				{
					@Override
					public void onResponse(final String id)
					{
						et.setText("");
						et.setEnabled(true);
						v.setEnabled(true);
						// The dish is read from Realm again so setUpComments sees the updated
						// comment count.
						RealmDish realmDish = realm.where(RealmDish.class).equalTo("id", dishId).findFirst();
						setUpComments(realmDish);
						// The adapter count includes the header and the footer, so the last
						// position is the footer row and the newest comment sits just above it.
						lv.setSelection(lv.getAdapter().getCount() - 1);
					}

					@Override
					public void onError(final String error)
					{
						// On failure the typed text is put back. An empty error message falls back
						// to the common error.
						et.setText(text);
						et.setEnabled(true);
						v.setEnabled(true);
						if (TextUtils.isEmpty(error))
						{
							showCommonError();
						}
						else
						{
							showCustomError(error);
						}
					}
				});
			}
		});
		
		// comments

		DataService.get().fetchDishComments(dishId, new SimpleCallback<List<String>>()
		{
			@Override
			public void onResponse(List<String> answer)
			{
                setUpComments(dish);
			}
		});

		// list
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
                // position 0 is the header, positions past the comments are the footer
                int index = position - 1;
                if (index < 0 || index >= commentsIds.size()) {
                    return;
                }
                // Each comment is resolved by id in Realm to find its author, whose profile is
                // then opened.
                RealmComment realmComment = realm.where(RealmComment.class).equalTo("id", commentsIds.get(index)).findFirst();
				String userId = realmComment.getUser().getId();
				launchUserProfile(userId);
			}
		});

        // Posted so that it runs only after onResponse returns. If the adapter is not set yet,
        // getAdapter() returns null, the exception is caught and shouldShowAb stays true.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // Header height without the image plus a minimum height for each list row but
                    // one. For example, header 900, image 400, 5 rows and a row height of 80 give
                    // 500+320 = 820.
                    totalHeight = headerView.getHeight() - imageViewContainer.getHeight() + (lv.getAdapter().getCount() - 1)
                            * (getResources().getDimensionPixelSize(R.dimen.row_comment_min_height));
                    // With content 1000, comment field 100 and shadow 10, 820 > 890 is false, so
                    // the title fade is turned off.
                    shouldShowAb = totalHeight > findViewById(android.R.id.content).getHeight() - findViewById(R.id.et_comment).getHeight() - topShadow.getHeight();
                } catch (Exception e){

                }
            }
        });
	}

    /**
     * Reads the cached comment ids for the dish. When there are some, it updates both counters,
     * replaces commentsIds and shows the count and separator. When there are none, it hides the
     * count and separator but keeps the previous ids. A new adapter is set in both cases.
     */
    private void setUpComments(RealmDish realmDish){
        CacheResult result = DataCache.getDishComments(realmDish.getId());
        if (!result.items.isEmpty()) {
            int nbComments = realmDish.getNbComments();
            if (nbComments >= 0) {
                setTextViewText(R.id.tv_coms, getButtonTypeface(R.plurals.comments, nbComments));
                setTextViewText(R.id.tv_nb_comments, getButtonTypeface(R.plurals.comments, nbComments));
            }
            commentsIds.clear();
            commentsIds.addAll(result.items);
            findViewById(R.id.tv_nb_comments).setVisibility(View.VISIBLE);
            findViewById(R.id.sep_comments).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tv_nb_comments).setVisibility(View.GONE);
            findViewById(R.id.sep_comments).setVisibility(View.GONE);
        }
        lv.setAdapter(new CommentAdapter(this, commentsIds));
    }
	
	/**
	 * Requires login. It sends the opposite of the current state and changes local state only on
	 * success. For example, with yum false and nbYum 4, success gives yum true and nbYum 5.
	 */
	private void yumDish()
	{
		if (!DataService.get().isLogged())
		{
			showShouldBeLoggedError();
			return;
		}
		final View v = findViewById(R.id.btn_yum);
		final AlphaAnimation alphaAnimation1 = new AlphaAnimation(1F, 0.30F);
		alphaAnimation1.setRepeatCount(Animation.INFINITE);
		alphaAnimation1.setRepeatMode(Animation.REVERSE);
		alphaAnimation1.setInterpolator(new LinearInterpolator());
		alphaAnimation1.setDuration(700);
		v.startAnimation(alphaAnimation1);
		v.setEnabled(false);
		
		DataService.get().makeYumRequest(dishId, !yum, 0, new Callback<Boolean>()
		{
			@Override
			public void onResponse(final Boolean yums)
			{
				alphaAnimation1.cancel();
				alphaAnimation1.reset();
				yum = !yum;
				v.setSelected(yum);
				nbYum += yum ? 1 : -1;
				setTextViewText(R.id.tv_yums, getButtonTypeface(R.plurals.yums, nbYum));
				v.setEnabled(true);
			}

			@Override
			public void onError(final Boolean yums)
			{
				alphaAnimation1.cancel();
				alphaAnimation1.reset();
				v.setEnabled(true);
			}
		});
	}

	@Override
	protected String getPageName()
	{
		// Formats the page name with the dish title saved by onResponse.
		return getString(R.string.tag_page_dish, abTitle);
	}

	/**
	 * Builds an uppercased quantity string. Everything up to the end of the first occurrence of
	 * the number is bold at full size, and the rest is extra light at 0.8 size. For example, "12
	 * YUMS" gives a bold [0,2) and a light [2,7).
	 */
	private SpannableString getButtonTypeface(final int pluralResId, final int number)
	{
		final String text = getResources().getQuantityString(pluralResId, number, number).toUpperCase();
		final SpannableString b = new SpannableString(text);
		final int index = text.indexOf(String.valueOf(number));
		final int numberLength = String.valueOf(number).length();
		b.setSpan(new TypefaceSpan(this, "Raleway-Bold.ttf"), 0, index + numberLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		b.setSpan(new RelativeSizeSpan(1.0F), 0, index + numberLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		b.setSpan(new TypefaceSpan(this, "Raleway-ExtraLight.ttf"), index + numberLength, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		b.setSpan(new RelativeSizeSpan(0.8F), index + numberLength, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return b;
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.dish_activity;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up button closes the screen instead of navigating to a parent.
			case android.R.id.home: {
				finish();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Plays the reverse of the slide-in transition set in onCreate.
	 */
	@Override
	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.fade_scale_in, R.anim.slide_out_right);
	}

	/**
	 * Opens the profile screen for the given user id, passed as the "userId" extra.
	 */
	private void launchUserProfile(String userId) {
		Intent i = new Intent(DishActivity.this, ProfileActivity.class);
		i.putExtra("userId", userId);
		DishActivity.this.startActivity(i);
	}

    /**
     * Looks up the platform's "action_bar_container" view by resource name inside the window's
     * decor view.
     */
    public View getActionBarView() {
        Window window = getWindow();
        View v = window.getDecorView();
        int resId = getResources().getIdentifier("action_bar_container", "id", "android");
        return v.findViewById(resId);
    }

    /**
     * Caches a comment row's subviews in the view tag so recycled rows skip the findViewById
     * calls.
     */
    static class ViewHolder {
        public CircularFadeInNetworkImageView image;
        public TextView userName;
        public TextView date;
        public TextView text;
    }

	/**
	 * Adapts the list of comment ids; each row queries Realm by id for the comment's author, date
	 * and text.
	 */
	private class CommentAdapter extends ArrayAdapter<String>
	{
		private final Activity context;

		public CommentAdapter(final Activity context, final List<String> comments)
		{
			super(context, R.layout.row_comment, comments);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// A row layout is inflated and given a holder only when the ListView has no recycled
			// view to reuse.
			if (view == null)
			{
				view = context.getLayoutInflater().inflate(R.layout.row_comment, null);
				final ViewHolder viewHolder = new ViewHolder();

                viewHolder.image = (CircularFadeInNetworkImageView) view.findViewById(R.id.iv_profile);
                viewHolder.userName = (TextView) view.findViewById(R.id.tv_user_name);
                viewHolder.date = (TextView) view.findViewById(R.id.tv_date);
                viewHolder.text = (TextView) view.findViewById(R.id.tv_comment);
                view.setTag(viewHolder);
			}

            ViewHolder holder = (ViewHolder) view.getTag();
			RealmComment item = realm.where(RealmComment.class).equalTo("id", getItem(position)).findFirst();

            // When no comment matches the id, the row is returned without updating its views. An
            // empty profile image URL leaves the image as it was.
            if (item != null) {
                if (item.getUser() != null) {
                    String image = item.getUser().getImage();
                    if (image != null && image.length() > 0) {
                        holder.image.setImageUrl(DataService.resizeProfileImages(image), getImageLoader());
                    }
                    holder.userName.setText(UserUtils.getDisplayName(item.getUser()));
                }
                holder.date.setText(String.valueOf(DataService.get().formatDishDate(item.getDate(), true)));
                holder.text.setText(item.getText());
            }

			return view;
		}
	}

    /**
     * Rebuilds the action-bar title in white with the given alpha, falling back to the app name
     * while the title is empty. The top shadow gets the same alpha so the two fade together.
     */
    private void setTitleAlpha(float alpha) {
        AlphaForegroundColorSpan span = new AlphaForegroundColorSpan(0xffffffff);
        SpannableString spannableString = new SpannableString(!StringUtils.isEmpty(abTitle) ? abTitle : getString(R.string.app_name));
        span.setAlpha(alpha);
        spannableString.setSpan(new TypefaceSpan(this, "Opificio_rounded.ttf"), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(span, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        getActionBar().setTitle(spannableString);
        topShadow.setAlpha(alpha);
    }

    /**
     * Limits value to the range [min, max]; for example, clamp(1.4, 0, 1) gives 1 and clamp(-0.2,
     * 0, 1) gives 0.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(Math.min(value, max), min);
    }

    public int getActionBarHeight() {
        // The theme's actionBarSize is resolved once and then served from the cache; a resolved
        // height of 0 would be resolved again on each call.
        if (mActionBarHeight != 0) {
            return mActionBarHeight;
        }
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        return mActionBarHeight;
    }

    /**
     * Estimates scroll from the first visible child, taking every row to be as tall as that child
     * and adding the header height once it has scrolled off. For example, position 3, top -20,
     * child height 80 and header 900 give 20+240+900 = 1160.
     */
    public int getScrollY(AdapterView listView) {
        View c = listView.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int top = c.getTop();

        int headerHeight = 0;
        if (firstVisiblePosition >= 1) {
            headerHeight = headerView.getHeight();
        }
        return -top + firstVisiblePosition * c.getHeight() + headerHeight;
    }
}
