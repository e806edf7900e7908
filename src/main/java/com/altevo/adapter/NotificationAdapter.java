/*
 * Shows notifications, each with a message, creation time and an unread badge, in rows recycled
 * through a tag-cached holder. The caller's list is held by reference and read by position. The
 * message text is built from the notification id: "0" appends " from " plus the name, "2" appends
 * " by " plus the name, and any other id shows the message alone.
 */
package com.altevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altevo.network.result.NotificationData;
import com.altevo.panama.R;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    private Context context;
    private List<NotificationData> notifications = new ArrayList<>();

    private class ViewHolder {
        public View divider;
        public TextView message;
        public TextView time;
        public TextView unreadBadge;
    }

    public NotificationAdapter(Context mContext, List<NotificationData> notifications) {
        this.context = mContext;
        // The list is kept by reference, so the caller's later changes appear once the adapter is
        // notified.
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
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

        ViewHolder holder;
        // Only newly inflated rows look up their views. Recycled rows read the holder from their
        // tag.
        if (convertView == null) {

            holder = new ViewHolder();
            LayoutInflater mInflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflator.inflate(R.layout.item_notification, null);

            holder.divider = convertView.findViewById(R.id.viewTopPadding);
            holder.message = (TextView) convertView.findViewById(R.id.tvMessage);
            holder.time = (TextView) convertView.findViewById(R.id.tvTime);
            holder.unreadBadge = (TextView) convertView.findViewById(R.id.tvUnreadNotification);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NotificationData temp = notifications.get(position);
        // getNotificationId must not return null, because equals is called on it. For example, id
        // "0" with name "Sam" shows "<message> from Sam".
        if (temp.getNotificationId().equals ("0")) {
            holder.message.setText(temp.getMessage() + " from " + temp.getName ());
        } else if (temp.getNotificationId().equals ("2")) {
            holder.message.setText(temp.getMessage() + " by " + temp.getName ());
        }else {
            holder.message.setText(temp.getMessage());
        }

        holder.time.setText(temp.getCreatedAt());
        // The badge is set in both branches, because a recycled row may still show a badge from
        // its previous notification.
        if (temp.isViewed()) {
            holder.unreadBadge.setVisibility(View.GONE);
        } else {
            holder.unreadBadge.setVisibility(View.VISIBLE);
        }
        // Only the first row shows the top divider. Both branches run so recycled views do not
        // keep an earlier setting.
        if (position == 0) {
            holder.divider.setVisibility(View.VISIBLE);
        }else {
            holder.divider.setVisibility(View.GONE);
        }

        return convertView;
    }
}
