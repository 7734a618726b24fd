/*
 * Shows draft dishes as rows of three photo tiles. The backing list holds RealmDish items,
 * getCount reports rows rather than items, and getView maps row position p to items 3p, 3p+1 and
 * 3p+2, decoding each tile's picture from the dish's stored image bytes. A tap opens PostActivity
 * with the dish id. A long press asks for confirmation, then deleteDish removes the dish from
 * Realm and reloads the adapter with every dish whose draft flag is true.
 */
package com.telsanex.foodreporter.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsanex.foodreporter.R;
import com.telsanex.foodreporter.datas.beans.RealmDish;
import com.telsanex.foodreporter.ui.activity.photo.PostActivity;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.List;

public class DraftAdapter extends ArrayAdapter<RealmDish> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Used as the height of each row container, applied once when a row view is first inflated.
     */
    private int imgWidth;

    public DraftAdapter(Context context, List<RealmDish> dishes, int imgWidth) {
        super(context, R.layout.draft_row_view, dishes);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.imgWidth = imgWidth;
    }

    /**
     * Replaces the whole content with the given results; ArrayAdapter's clear and addAll notify
     * observers by default.
     */
    public void updateDish(RealmResults<RealmDish> dishes) {
        clear();
        addAll(dishes);
    }

    @Override
    public int getCount() {
        // Counts rows, not dishes: the item count is divided by three and rounded up, so 7 dishes
        // give ceil(7/3) = 3 rows with one tile in the last, and 0 dishes give 0 rows.
        return (int) Math.ceil((double) super.getCount() / 3);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a newly inflated row gets a ViewHolder and its fixed height; a recycled convertView
        // already carries both, the holder in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.draft_row_view, parent, false);
            ViewHolder viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
            viewHolder.layout.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    imgWidth));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Each tile opens its own dish, at index 3 * position plus the tile's offset. The
        // listeners and images are set on every call, so a recycled row shows its new dishes.
        holder.gridItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPostActivityIntent(v, getItem(position * 3));
            }
        });

        holder.gridItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPostActivityIntent(v, getItem((position * 3) + 1));
            }
        });

        holder.gridItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPostActivityIntent(v, getItem((position * 3) + 2));
            }
        });

        // A long press on any tile offers deletion of the dish at that tile's index; returning
        // true consumes the event so no click follows.
        holder.gridItem1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RealmDish dish = getItem(position * 3);
                showDeleteDialog(dish);

                return true;
            }
        });

        holder.gridItem2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RealmDish dish = getItem((position * 3) + 1);
                showDeleteDialog(dish);

                return true;
            }
        });

        holder.gridItem3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RealmDish dish = getItem((position * 3) + 2);
                showDeleteDialog(dish);

                return true;
            }
        });

        // Tiles past the end of the list are made INVISIBLE rather than GONE, so the row keeps its
        // three-slot layout; with 7 dishes, row 2 shows index 6 and hides the second and third
        // tiles.
        if ((position * 3) < super.getCount()) {
            holder.gridItem1.setTag(getItem((position * 3) + 0));
            RealmDish dish = getItem((position * 3));
            // The full stored byte array is decoded on every bind, recycled rows included.
            holder.gridItem1.setImageBitmap(BitmapFactory.decodeByteArray(dish.getPostImage(), 0, dish.getPostImage().length));
            holder.gridItem1.setVisibility(View.VISIBLE);
        } else {
            holder.gridItem1.setVisibility(View.INVISIBLE);
        }

        if ((position * 3) + 1 < super.getCount()) {
            holder.gridItem2.setTag(getItem((position * 3) + 1));
            RealmDish dish = getItem((position * 3) + 1);
            holder.gridItem2.setImageBitmap(BitmapFactory.decodeByteArray(dish.getPostImage(), 0, dish.getPostImage().length));
            holder.gridItem2.setVisibility(View.VISIBLE);
        } else {
            holder.gridItem2.setVisibility(View.INVISIBLE);
        }

        if ((position * 3) + 2 < super.getCount()) {
            holder.gridItem3.setTag(getItem((position * 3) + 2));
            RealmDish dish = getItem((position * 3) + 2);
            holder.gridItem3.setImageBitmap(BitmapFactory.decodeByteArray(dish.getPostImage(), 0, dish.getPostImage().length));
            holder.gridItem3.setVisibility(View.VISIBLE);
        } else {
            holder.gridItem3.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Holds the three tiles and the row container, bound by ButterKnife from the row layout's ids
     * and kept in the row view's tag so recycled rows skip the lookups.
     */
    static class ViewHolder {
        @InjectView(R.id.griditem1) ImageView gridItem1;
        @InjectView(R.id.gridItem2) ImageView gridItem2;
        @InjectView(R.id.gridItem3) ImageView gridItem3;
        @InjectView(R.id.draft_grid_container) LinearLayout layout;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Runs inside one Realm write transaction: removes every dish whose id matches, then reloads
     * the adapter with all dishes still marked as drafts and redraws, all before
     * commitTransaction.
     */
    private void deleteDish(RealmDish dish) {
        final Realm realm = Realm.getInstance(context);
        realm.beginTransaction();
        RealmQuery<RealmDish> query = realm.where(RealmDish.class).equalTo("id", dish.getId());
        if (query != null) {
            // Clearing the query results deletes the matched objects from Realm, not only from the
            // result list.
            query.findAll().clear();

            updateDish(realm.where(RealmDish.class).equalTo("draft", true)
                    .findAll());

            notifyDataSetChanged();
        }
        realm.commitTransaction();
    }

    /**
     * Dims the tapped tile to 0.6 alpha as touch feedback, starts PostActivity with the dish id
     * under the "id" extra, and restores full opacity 100 ms later on the calling thread's
     * Handler.
     */
    private void sendPostActivityIntent(final View v, RealmDish dish) {
        v.setAlpha(0.6f);
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra("id", dish.getId());
        context.startActivity(intent);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setAlpha(1.f);
            }
        }, 100);
    }

    /**
     * Only the positive button deletes; the negative button just dismisses the dialog.
     */
    private void showDeleteDialog(final RealmDish realmDish) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.delete))
                .setMessage(context.getString(R.string.confirm_draft_deletion))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDish(realmDish);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .show();
    }
}
