package com.altevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.altevo.db.model.Nationality;
import com.altevo.listener.NationalityListener;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.view.TypefaceTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NationalityAdapter extends ArrayAdapter<Nationality> implements Filterable {

    private Context context;
    private int layoutId;
    private List<Nationality> allItems;
    private List<Nationality> visibleItems;
    private NationalityFilter filter;
    private NationalityListener listener;

    private ViewHolder holder = null;

    public NationalityAdapter(Context context, int resourceId, List<Nationality> items) {
        super(context, resourceId, items);
        this.context = context;
        this.layoutId = resourceId;
        allItems = new ArrayList<>();
        allItems.addAll(items);
        visibleItems = new ArrayList<>();
        visibleItems.addAll(allItems);
        notifyDataSetChanged();
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new NationalityFilter();
        }
        return filter;
    }

    public void setListener(NationalityListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(layoutId, null);
            holder = new ViewHolder();
            holder.textName = (TypefaceTextView) convertView
                    .findViewById(R.id.textName);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String code = visibleItems.get(position).getName() + "";


        holder.textName.setText(code);


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Nationality temp = visibleItems.get(position);
                if (listener != null) {
                    listener.onNationalitySelected(temp.getName());
                }
            }
        });
        return convertView;
    }

    public class ViewHolder {
        TypefaceTextView textName;
    }


    private class NationalityFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String query = constraint.toString().toLowerCase(Locale.getDefault())
                    .toString().trim();
            FilterResults results = new FilterResults();
            if (query != null && query.toString().length() > 0) {
                ArrayList<Nationality> items = new ArrayList<Nationality>();
                for (int i = 0; i < allItems.size(); i++) {
                    Nationality item = allItems.get(i);
                    if (item.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                        items.add(item);
                    }

                }
                results.count = items.size();
                results.values = items;
            } else {
                // An empty query shows the full list again
                synchronized (this) {
                    results.values = allItems;
                    results.count = allItems.size();
                }

            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      Filter.FilterResults results) {
            visibleItems = (List<Nationality>) results.values;

            clear();
            if (results.count > 0) {
                AppLog.logError("Size : " + visibleItems.size());
                for (int i = 0; i < visibleItems.size(); i++) {
                    add(visibleItems.get(i));
                }
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }

        }

    }


}
