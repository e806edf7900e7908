/*
 * Shows a searchable list of countries, each row showing the name and calling code. A tapped row
 * reports the country's id, name, code and "+"-prefixed calling code to a CountryListener. The
 * constructor copies the items into allItems and visibleItems, and getView draws from
 * visibleItems. Filtering keeps countries whose lower-cased name or code contains the trimmed,
 * lower-cased query, and an empty query brings back every country.
 */
package com.altevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.altevo.db.model.Country;
import com.altevo.listener.CountryListener;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.view.TypefaceTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryAdapter extends ArrayAdapter<Country> implements Filterable {

    private Context context;
    private int layoutId;
    /**
     * Complete country list used as the filter's input. Queries never modify it.
     */
    private List<Country> allItems;
    /**
     * Rows on screen, replaced by publishResults after each filter pass.
     */
    private List<Country> visibleItems;
    private CountryFilter filter;
    private CountryListener listener;

    /**
     * Overwritten on each getView call and used only within it.
     */
    private ViewHolder holder = null;

    public CountryAdapter(Context context, int resourceId, List<Country> items) {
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
            // One filter instance is created lazily and returned on every later call.
            filter = new CountryFilter();
        }
        return filter;
    }

    public void setListener(CountryListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        // New rows are inflated and their text view is cached in the tag. Recycled rows reuse that
        // tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(layoutId, null);
            holder = new ViewHolder();
            holder.textName = (TypefaceTextView) convertView
                    .findViewById(R.id.textName);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // For example, a country with calling code 507 shows as "Name ( +507 )", with a space on
        // each side of the parenthesised code.
        String code = visibleItems.get(position).getName() + " ( +" + visibleItems.get(position).getCallingCode() + " )";


        holder.textName.setText(code);


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Country temp = visibleItems.get(position);

                // The "+" is added here, so a stored code of 507 reaches the listener as "+507"
                // and the id is passed as a string.
                String callingCode = "+" + temp.getCallingCode();
                if (listener != null) {
                    listener.onCountrySelected(temp.getId() + "", temp.getName(), temp.getCode(), callingCode);
                }
            }
        });
        return convertView;
    }

    public class ViewHolder {
        TypefaceTextView textName;
    }


    private class CountryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Lower-casing and trimming means " PA " and "pa" find the same countries. Because
            // both name and code are checked, a short query can match a country through its code
            // alone.
            String query = constraint.toString().toLowerCase(Locale.getDefault())
                    .toString().trim();
            FilterResults results = new FilterResults();
            if (query != null && query.toString().length() > 0) {
                ArrayList<Country> items = new ArrayList<Country>();
                for (int i = 0; i < allItems.size(); i++) {
                    Country item = allItems.get(i);
                    // Matches on either the country name or its code
                    if (item.getName().toLowerCase(Locale.getDefault()).contains(query) ||
                            item.getCode().toLowerCase(Locale.getDefault()).contains(query)
                            ) {
                        items.add(item);
                    }

                }
                results.count = items.size();
                results.values = items;
            } else {
                synchronized (this) {
                    // An empty query returns allItems itself, so visibleItems then points at the
                    // full list.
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
            visibleItems = (List<Country>) results.values;

            // The ArrayAdapter's list is rebuilt from the new results. With no matches it is left
            // empty and the view is invalidated rather than refreshed.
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
