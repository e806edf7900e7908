/*
 * Shows reviews as rows with the reviewer's photo and name, the comment, a rating and a duration
 * value. getView reuses a recycled row through the holder in its tag, or inflates and caches a new
 * one, then sets each view from the InnerReview at that position. Only the first row shows the top
 * spacer, and these rows have neither alternating backgrounds nor click handling.
 */
package com.altevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevo.BoteApp;
import com.altevo.network.result.InnerReview;
import com.altevo.panama.R;
import com.altevo.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ReviewAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor replaces this with the caller's own list, not a copy; its size is the row
     * count.
     */
    private List<InnerReview> reviews = new ArrayList<>();

    public ReviewAdapter(Context context, List<InnerReview> reviews) {
        this.context = context;
        this.reviews = reviews;
    }

    @Override
    public int getCount() {
        return reviews.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReviewViewHolder holder;
        // With no row to reuse, the layout is inflated and its six child views are found once and
        // stored in the tag.
        if (convertView == null) {
            holder = new ReviewViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_rating_review, null);

            holder.topPadding = convertView.findViewById(R.id.viewTopPadding);
            holder.reviewerImage = (ImageView) convertView.findViewById(R.id.ivReviewerImage);
            holder.comment = (TextView) convertView.findViewById(R.id.tvComment);
            holder.reviewerName = (TextView) convertView.findViewById(R.id.tvReviewerName);
            holder.time = (TextView) convertView.findViewById(R.id.tvTime);
            holder.rating = (TextView) convertView.findViewById(R.id.tvRating);

            convertView.setTag(holder);
        } else {
            holder = (ReviewViewHolder) convertView.getTag();
        }

        InnerReview review = reviews.get(position);

        // Visibility is set both ways because rows are reused across positions.
        if (position == 0) {
            // top padding
            holder.topPadding.setVisibility(View.VISIBLE);
        } else {
            // no-padding
            holder.topPadding.setVisibility(View.GONE);
        }

        holder.comment.setText(review.getComment());
        holder.reviewerName.setText(review.getReviewerName());
        // The empty-string prefix makes a String of whatever each getter returns, so the text
        // overload of setText is the one called.
        holder.rating.setText(""+review.getRating());
        holder.time.setText(""+review.getDuration());

        // Loads the reviewer's photo from the user-photo base plus the image value, with a
        // placeholder while loading and on failure, cropped by CircleTransform.
        Picasso.with(context).load(BoteApp.getInstance().getUserPhotoUrl() +review.getReviewerImage())
                .transform(new CircleTransform())
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(holder.reviewerImage);

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private class ReviewViewHolder {

        private TextView comment;
        private TextView reviewerName;
        private TextView time;
        private TextView rating;
        public View topPadding;
        public ImageView reviewerImage;
    }
}
