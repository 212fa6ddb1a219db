package com.torrevo.dstmbbplus.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import java.util.List;
import java.util.Map;

/**
 * Simple list adapter for history detail rows that stripes rows and bolds the totals row.
 */
public class HistoryDetailDataListAdapter extends SimpleAdapter {

    /**
     * Simple adapter constructor.
     *
     * @param context  A {@link Context} representing the caller's activity.
     * @param data     The rows of history detail to show.
     * @param resource Reference to the resource containing the correct
     *                 layout.
     * @param from     List of columns to return.
     * @param to       List of ids to return.
     */
    public HistoryDetailDataListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    /**
     * Get a view that displays the data at the specified position in the data set.
     *
     * @param convertView The old view to reuse, if possible.
     * @return The item view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (view != null) {
            // Odd positions take list_item_evens and even positions list_item_odds, so position 0
            // uses list_item_odds.
            if (position % 2 == 1) {
                view.setBackgroundColor(DSTMBBPlus.getInstance().getResources().getColor(R.color.list_item_evens));
            } else {
                view.setBackgroundColor(DSTMBBPlus.getInstance().getResources().getColor(R.color.list_item_odds));
            }

            // Only a row whose service type text is exactly "Total" is bolded; the match is
            // case-sensitive. Other rows are set back to normal, as a recycled view may be bold.
            if (view.findViewById(R.id.tv_service_type) != null && ((TextView) view.findViewById(R.id.tv_service_type)).getText().toString().equals("Total")){
                ((TextView) view.findViewById(R.id.tv_service_type)).setTypeface(null, Typeface.BOLD);
                ((TextView) view.findViewById(R.id.tv_bundle_data)).setTypeface(null, Typeface.BOLD);
                ((TextView) view.findViewById(R.id.tv_add_on_data)).setTypeface(null, Typeface.BOLD);
            } else if (view.findViewById(R.id.tv_service_type) != null) {
                ((TextView) view.findViewById(R.id.tv_service_type)).setTypeface(null, Typeface.NORMAL);
                ((TextView) view.findViewById(R.id.tv_bundle_data)).setTypeface(null, Typeface.NORMAL);
                ((TextView) view.findViewById(R.id.tv_add_on_data)).setTypeface(null, Typeface.NORMAL);
            }

        }

        return view;
    }

}
