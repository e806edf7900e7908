/*
 * Lists State names for a searchable picker and reports the tapped state's name, id and country id
 * to a TripDetailsListener. StateFilter does the filtering: performFiltering scans allItems on a
 * worker thread, then publishResults replaces visibleItems and refills the ArrayAdapter storage on
 * the main thread. getCount and getView read only visibleItems, so the rows always follow the last
 * published result.
 */
package com.altevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.altevo.db.model.State;
import com.altevo.listener.TripDetailsListener;
import com.altevo.panama.R;
import com.altevo.utils.AppLog;
import com.altevo.view.TypefaceTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * allItems is the unfiltered source that filtering searches. visibleItems is what getCount and
 * getView read.
 */
public class StateAdapter extends ArrayAdapter<State>  implements Filterable {
    private Context context;
    private int layoutId;
    private ViewHolder holder = null;
    private List<State> allItems;
    private List<State> visibleItems;
    /**
     * Created by the first getFilter and reused, so all filter requests go through one Filter,
     * which runs them in order.
     */
    private StateFilter filter;
    /**
     * Optional. A click made while no listener is set does nothing.
     */
    private TripDetailsListener listener;
    public StateAdapter(Context context, int layoutResourceId, List<State> items) {
        super(context, layoutResourceId, items);
        this.context=context;
        layoutId=layoutResourceId;
        // A private copy, so the adapter's own clear() and add() calls during publishing never
        // change the list that filtering searches.
        allItems=new ArrayList<State>();
        allItems.addAll(items);
        visibleItems = new ArrayList<>();
        visibleItems.addAll(allItems);
        // visibleItems starts as a copy of all items, so the full list shows before any filtering.
        notifyDataSetChanged();
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new StateFilter();
        }
        return filter;
    }

    public void setListener(TripDetailsListener listener){
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Overrides the base count so the row count follows visibleItems, for example 2 after a
        // query that matched two of ten states.
        return visibleItems.size();
    }


    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // The holder is kept in a field but is reassigned on every call before use, so only
            // the tagged instance matters.
            convertView = LayoutInflater.from(context).inflate(layoutId,null);
            holder = new ViewHolder();
            holder.nameText = (TypefaceTextView) convertView.findViewById(R.id.textName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String name = visibleItems.get(position).getName();
        holder.nameText.setText(name+"");


        // A new click listener is set on every bind, so a recycled row reports the position it
        // shows now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is looked up at click time. A click after a later filter therefore
                // reports whatever now sits at that position in visibleItems.
                State state = visibleItems.get(position);
                if(listener != null){
                    // The arguments are passed in the order name, id, countryId.
                    listener.onDetailsSaved(state.getName(), state.getId(), state.getCountryId());
                }
            }
        });

        return convertView;
    }



    public class ViewHolder {
        TypefaceTextView nameText;
    }

    private class StateFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test in the default locale on the trimmed
            // query, e.g. " pan " matches "Panama".
            constraint = constraint.toString().toLowerCase(Locale.getDefault());
            constraint = constraint.toString().trim();
            FilterResults filterResults = new FilterResults();
            // An empty or whitespace-only query returns the full list.
            if (constraint != null && constraint.toString().length() > 0) {
                ArrayList<State> filtList = new ArrayList<State>();
                // Always searches allItems, never the previous result, so widening a query brings
                // dropped items back.
                for (int i = 0; i < allItems.size(); i++) {
                    State state = allItems.get(i);
                    if (state.getName().toLowerCase(Locale.getDefault()).contains(constraint)) {
                        filtList.add(state);
                    }
                }
                filterResults.count = filtList.size();
                filterResults.values = filtList;
            } else {
                synchronized(this) {
                    // Publishes the shared allItems list itself, not a copy.
                    filterResults.values = allItems;
                    filterResults.count = allItems.size();
                }
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The base ArrayAdapter storage is rebuilt from the same results, so it holds the same
            // items as visibleItems. When nothing matches, the view is told its data is invalid
            // rather than changed.
            visibleItems = (List<State>) results.values;
            // clear() empties only the base storage. allItems is untouched because it is a
            // separate copy.
            clear();

            if (results.count > 0) {
                AppLog.logError("Size : "+visibleItems.size());
                for (int i = 0; i < visibleItems.size(); i++) {
                    add(visibleItems.get(i));

                }
                notifyDataSetChanged();
            } else {
                // With zero matches, visibleItems is the empty result, so getCount also returns 0.
                notifyDataSetInvalidated();
            }
        }
    }
}
