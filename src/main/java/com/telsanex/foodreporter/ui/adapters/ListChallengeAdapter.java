/*
 * Lists challenges, given as id strings, in two row layouts chosen by the challenge's days-left
 * value read from Realm: a negative value selects type 1 (challenge_row_view), any other value
 * type 0 (challenge_ended_row_view). getItemViewType both picks the type and stores the looked-up
 * challenge in a field that getView then binds, so getView calls it first for the same position.
 * Type 0 rows open ChallengeActivity when tapped. Type 1 rows expand or collapse their subtitle on
 * tap and offer detail, share and play buttons.
 */
package com.telsanex.foodreporter.ui.adapters;

import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telsanex.android.ui.activity.VolleyBaseActivity;
import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.DataService;
import com.telsanex.foodreporter.datas.beans.RealmChallenge;
import com.telsanex.foodreporter.ui.activity.ChallengeActivity;
import com.telsanex.foodreporter.ui.activity.LoginActivity;
import com.telsanex.foodreporter.ui.activity.photo.PhotoChoiceActivity;
import com.smartadserver.android.library.SASBannerView;

import io.realm.Realm;

import java.util.List;

public class ListChallengeAdapter extends ArrayAdapter<String> {
    private final VolleyBaseActivity context;
    private final Realm realm;
    /**
     * Challenge found by the latest getItemViewType call, shared with getView; it matches only the
     * position last queried.
     */
    private RealmChallenge realmChallenge;
    public SASBannerView banner;

    public ListChallengeAdapter(final VolleyBaseActivity context, List<String> dataList) {
        super(context, R.layout.challenge_row_view, dataList);
        this.context = context;
        this.realm = Realm.getInstance(context);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        realmChallenge = realm.where(RealmChallenge.class)
                .equalTo("id", getItem(position))
                .findFirst();

        // daysLeft is stored as a string and parsed, so "-2" gives type 1 while "0" or "5" give
        // type 0; a non-numeric value makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(realmChallenge.getDaysLeft()) < 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Called before anything else so realmChallenge holds this position's challenge for the
        // binding below.
        int type = getItemViewType(position);

        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater inflater = context.getLayoutInflater();

            if (type == 0) {
                convertView = inflater.inflate(R.layout.challenge_ended_row_view, null);
                // The whole row opens ChallengeActivity with the id stored in the holder at the
                // last bind, read through the row's tag.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() instanceof ViewHolder) {
                            ViewHolder holder = (ViewHolder) v.getTag();

                            Intent intent = new Intent(getContext(), ChallengeActivity.class);
                            intent.putExtra("challengeId", holder.id);
                            getContext().startActivity(intent);
                        }
                    }
                });

                holder.tag = (TextView) convertView.findViewById(R.id.tv_tag);
                holder.callAction = (TextView) convertView.findViewById(R.id.tv_type);
                holder.iv = (NetworkImageView) convertView.findViewById(R.id.iv_challenge);
            } else {
                convertView = inflater.inflate(R.layout.challenge_row_view, null);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the subtitle between three lines and its full length
                        if (v.getTag() instanceof ViewHolder) {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            TextView subtitle = (TextView) v.findViewById(R.id.tv_subtitle);

                            // A subtitle of three lines or fewer is expanded to unlimited lines,
                            // and a longer one is cut back to three; both branches set the text
                            // again from holder.text.
                            if (subtitle.getLineCount() <= 3) {
                                subtitle.setMaxLines(Integer.MAX_VALUE);
                                subtitle.setText(holder.text);
                            } else {
                                subtitle.setMaxLines(3);
                                subtitle.setText(holder.text);
                            }
                        }
                    }
                });

                holder.tag = (TextView) convertView.findViewById(R.id.tv_tag);
                holder.subtitle = (TextView) convertView.findViewById(R.id.tv_subtitle);
                holder.iv = (NetworkImageView) convertView.findViewById(R.id.iv_challenge);

                holder.buttonDetail = (Button) convertView.findViewById(R.id.btn_detail);
                holder.buttonPlay = (Button) convertView.findViewById(R.id.btn_play);
                holder.buttonShare = (Button) convertView.findViewById(R.id.btn_share);

                // Detail reads the challenge id string from its own tag, while share and play read
                // the whole RealmChallenge from theirs, as set during binding.
                holder.buttonDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), ChallengeActivity.class);
                        intent.putExtra("challengeId", v.getTag().toString());
                        getContext().startActivity(intent);
                    }
                });

                holder.buttonShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RealmChallenge challenge = (RealmChallenge) v.getTag();
                        String title = challenge.getTitle();
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        sharingIntent.putExtra(Intent.EXTRA_TITLE, title);
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        // The share text is formatted from share_challenge with the title and a
                        // challenge URL built from the challenge's tag.
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_challenge, title, context.getString(R.string.challenge_url, challenge.getTag())));
                        sharingIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getText(R.string.send_to)));
                    }
                });

                holder.buttonPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a logged-in user reaches PhotoChoiceActivity, which receives the id
                        // and the tag prefixed with "#"; anyone else is sent to LoginActivity.
                        if (!DataService.get().isLogged()) {
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            getContext().startActivity(intent);
                        } else {
                            RealmChallenge challenge = (RealmChallenge) v.getTag();
                            Intent intent = new Intent(getContext(), PhotoChoiceActivity.class);
                            intent.putExtra("challengeId", challenge.getId());
                            intent.putExtra("challengeTag", "#" + challenge.getTag());
                            getContext().startActivity(intent);

                        }
                    }
                });
            }

            // Before Lollipop the card's corner overlap prevention is turned off; from Lollipop on
            // the separate shadow image is shown instead. Both layouts must contain these views,
            // since either can reach this code.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ((CardView) convertView.findViewById(R.id.card_view)).setPreventCornerOverlap(false);
            } else {
                convertView.findViewById(R.id.shadow_image).setVisibility(View.VISIBLE);
            }

            // The click listeners check that the row's tag is a ViewHolder before using it.
            convertView.setTag(holder);
        }

        holder = (ViewHolder) convertView.getTag();
        // Type 0 rows set only the call-to-action text, picking the winners label when the
        // challenge has winners; type 1 rows refresh the subtitle, the button tags and the full
        // text used by the expand toggle.
        if (type == 0) {
            holder.callAction.setText(context.getString(realmChallenge.isWinners() ? R.string.see_winners : R.string.see_challengers));
        } else {
            holder.subtitle.setText(realmChallenge.getSubtitle());
            holder.buttonPlay.setTag(realmChallenge);
            holder.buttonDetail.setTag(realmChallenge.getId());
            holder.buttonShare.setTag(realmChallenge);
            holder.text = realmChallenge.getSubtitle();
        }
        // Bound for both layouts: position, id, the tag text with a "#" prefix, and the challenge
        // image resized through DataService and loaded with its Volley image loader.
        holder.position = position;
        holder.id = realmChallenge.getId();
        holder.tag.setText("#" + realmChallenge.getTag());
        holder.iv.setImageUrl(DataService.resizeChallengesImages(realmChallenge.getImage()), DataService.getVolleyImageLoader());

        banner = holder.banner;

        return convertView;
    }

    /**
     * One holder class serves both layouts: type 0 rows fill tag, callAction and iv, type 1 rows
     * fill tag, subtitle, iv, the three buttons and text.
     */
    static class ViewHolder {
        public TextView tag;
        public TextView subtitle;
        public TextView callAction;
        public NetworkImageView iv;
        public int position;
        public String id;
        public SASBannerView banner;
        public Button buttonDetail;
        public Button buttonShare;
        public Button buttonPlay;
        public String text;
    }
}
