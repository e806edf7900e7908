/*
 * Shows a searchable list of cities by name and reports a tapped city's name, id and state id to a
 * CountryCodeListener. allItems keeps the constructor's items for filtering, while visibleItems
 * holds the rows that getCount and getView expose. Filtering lower-cases and trims the query, then
 * keeps each city whose lower-cased name contains it, so an empty query shows every city. Results
 * replace visibleItems and refill the ArrayAdapter's list before the view is notified.
 */
package com.altevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.altevo.db.model.City;
import com.altevo.listener.CountryCodeListener;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.view.TypefaceTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CityAdapter extends ArrayAdapter<City> implements Filterable {

    private Context context;
    private int layoutId;
    /**
     * Unchanging source for every filter pass, so each query starts again from the full set of
     * cities.
     */
    private List<City> allItems;
    /**
     * Current rows. It is replaced, never edited in place, each time filter results are published.
     */
    private List<City> visibleItems;
    private CityFilter filter;
    private CountryCodeListener listener;

    /**
     * Shared holder that getView overwrites on each call. It is not relied on outside that call.
     */
    private ViewHolder holder = null;

    public CityAdapter(Context context, int resourceId, List<City> items) {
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
            // Built once and reused by later getFilter calls.
            filter = new CityFilter();
        }
        return filter;
    }

    public void setListener(CountryCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        // Only a new row needs inflating and a lookup of its text view. Recycled rows take the
        // cached holder from their tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(layoutId, null);
            holder = new ViewHolder();
            holder.textName = (TypefaceTextView) convertView
                    .findViewById(R.id.textName);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Adding "" shows a null name as "null" instead of handing null to setText.
        String code = visibleItems.get(position).getName() + "";


        holder.textName.setText(code);


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                City temp = visibleItems.get(position);
                if (listener != null) {
                    // The listener gets three values from the tapped city rather than the City
                    // object itself.
                    listener.onCodeSelected(temp.getName(), temp.getId(), temp.getStateId());
                }
            }
        });
        return convertView;
    }

    public class ViewHolder {
        TypefaceTextView textName;
    }


    private class CityFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // For example, " BAY" becomes "bay" and keeps both "North Bay" and "Bayside", because
            // the check is a case-insensitive substring match.
            String query = constraint.toString().toLowerCase(Locale.getDefault())
                    .toString().trim();
            FilterResults results = new FilterResults();
            if (query != null && query.toString().length() > 0) {
                ArrayList<City> items = new ArrayList<City>();
                for (int i = 0; i < allItems.size(); i++) {
                    City item = allItems.get(i);
                    if (item.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                        items.add(item);
                    }

                }
                results.count = items.size();
                results.values = items;
            } else {
                // An empty query shows the full list again
                synchronized (this) {
                    // The full list itself is returned, so after an empty query visibleItems
                    // refers to allItems.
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
            visibleItems = (List<City>) results.values;

            // The ArrayAdapter's list is cleared and rebuilt from the results. A zero count leaves
            // it empty and sends an invalidation instead of a change notice.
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
