package com.torrevo.dstmbbplus.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.fragments.HistoryListingFragment;
import com.torrevo.dstmbbplus.general.ApplicationConstants;
import com.torrevo.dstmbbplus.interfaces.IDSTMBBFragmentBase;
import com.torrevo.dstmbbplus.objects.DSTHistoryHeader;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import java.util.HashMap;
import java.util.List;

/**
 * Expandable list of history months grouped by header string; a group whose only child is of type
 * Loading or NoData is shown as a placeholder.
 */
public class HistoryHeaderListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader;
    private HashMap<String, List<DSTHistoryHeader>> _listDataChild;
    IDSTMBBFragmentBase _parentFragment;

    public HistoryHeaderListAdapter(Context context, List<String> listDataHeader, HashMap<String, List<DSTHistoryHeader>> listChildData, IDSTMBBFragmentBase parentFragment) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this._parentFragment = parentFragment;
    }

    /**
     * Gets the data associated with the given child within the given group.
     *
     * @return The child
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Throws if the header has no entry in the child map, since get returns null there.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosititon);
    }

    /**
     * Gets the ID for the child within the group.
     *
     * @return The ID.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Get a view that displays the data for the DSTHistoryHeader at the specified child
     * position and group position within the data set. The view is inflated from
     * an XML layout and filled with the data in the DSTHistoryHeader.
     *
     * @param groupPosition The position of the group that contains the child.
     * @param childPosition The position of the child whose data we want within the group.
     * @param isLastChild   Whether the child is the last child within the group
     * @param convertView   The old view to reuse, if possible. You should check that this
     *                      view is non-null and of an appropriate type before using. If it is
     *                      not possible to convert this view to display the correct data, this
     *                      method can create a new view.
     * @param parent        The parent that this view will eventually be attached to
     * @return The child view.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_history_header_list, null);
        }

        if (convertView != null) {
            // Any group with more than one child, or a single child of type HistoryHeader, is a
            // real history row; a single Loading or NoData child is a placeholder.
            if (this._listDataChild.get(this._listDataHeader.get(groupPosition)).size() != 1 || this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(0).getClassType() == ApplicationConstants.HistoryHeaderClassType.HistoryHeader) {
                //Default
                convertView.findViewById(R.id.lay_loading_history).setVisibility(View.GONE);
                convertView.findViewById(R.id.lay_no_history).setVisibility(View.GONE);

                // Children alternate white and light grey by position within their group, starting
                // white at position 0.
                if (childPosition % 2 == 1) {
                    convertView.setBackgroundColor(DSTMBBPlus.getInstance().getResources().getColor(R.color.light_grey));
                } else {
                    convertView.setBackgroundColor(Color.WHITE);
                }

                final TextView tvID = (TextView) convertView.findViewById(R.id.tv_id);
                tvID.setText(this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition).getAccountID() + "");

                final TextView tvHistoryMonth = (TextView) convertView.findViewById(R.id.tv_history_month);
                tvHistoryMonth.setText(this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition).getHistoryDate());

                final TextView tvHistoryUsage = (TextView) convertView.findViewById(R.id.tv_history_usage);
                tvHistoryUsage.setText(this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition).getHistoryUsage());

                // The type is taken from the group's first child, not this child; the click opens
                // history only when it is HistoryHeader.
                final ApplicationConstants.HistoryHeaderClassType historyType = this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(0).getClassType();
                // ID and date are captured at bind time, and the listener is replaced on every
                // bind, so a click opens the values shown now.
                final int accountID = this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition).getAccountID();
                final String historyDate = this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition).getHistoryDate();

                convertView.findViewById(R.id.lay_detail).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (historyType == ApplicationConstants.HistoryHeaderClassType.HistoryHeader) {
                            ((HistoryListingFragment) _parentFragment).showHistory(accountID, historyDate);
                        }
                    }
                });
            } else {
                // Placeholder rows toggle the loading and no-history panels and drop the listener
                // of an earlier history row; a recycled view keeps its earlier month and usage.
                convertView.findViewById(R.id.lay_detail).setOnClickListener(null);
                if (this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(0).getClassType() == ApplicationConstants.HistoryHeaderClassType.Loading) {
                    convertView.findViewById(R.id.lay_no_history).setVisibility(View.GONE);
                    if (convertView.findViewById(R.id.lay_loading_history).getVisibility() == View.GONE) {
                        convertView.findViewById(R.id.lay_loading_history).setVisibility(View.VISIBLE);
                    }
                } else if (this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(0).getClassType() == ApplicationConstants.HistoryHeaderClassType.NoData) {
                    convertView.findViewById(R.id.lay_loading_history).setVisibility(View.GONE);
                    convertView.findViewById(R.id.lay_no_history).setVisibility(View.VISIBLE);
                }
            }
        }

        return convertView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    /**
     * Gets the number of children in a specified group.
     *
     * @param groupPosition The position of the group for which the children
     *                      count should be returned
     * @return The number of children in the specified group
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 when the map is empty or the header has no entry, so groups whose children are
        // not yet loaded show nothing.
        return (this._listDataChild.size() > 0 && this._listDataChild.get(this._listDataHeader.get(groupPosition)) != null ? this._listDataChild.get(this._listDataHeader.get(groupPosition)).size() : 0);
    }

    /**
     * Gets the data associated with the given group.
     *
     * @return The group
     */
    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    /**
     * Gets the number of groups.
     *
     * @return The number of groups
     */
    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    /**
     * Gets the ID for the given group.
     *
     * @return The ID for the group.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Get a view that displays the given group.
     *
     * @param groupPosition The position of the group for which the View is
     *                      returned.
     * @param isExpanded    Whether the group is expanded or collapased.
     * @param convertView   The old view to reuse, if possible. You should check
     *                      that this view is non-null and of an appropriate type before
     *                      using. If it is not possible to convert this view to display
     *                      the correct data, this method can create a new view.
     * @param parent        The parent that this view will eventually be attached to
     * @return The view object associated with the given group
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Group rows reuse the add-on group layout, which must contain lblListHeader.
            convertView = infalInflater.inflate(R.layout.list_add_on_group, null);
        }

        if (groupPosition % 2 == 1) {
            convertView.setBackgroundColor(DSTMBBPlus.getInstance().getResources().getColor(R.color.list_item_evens));
        } else {
            convertView.setBackgroundColor(DSTMBBPlus.getInstance().getResources().getColor(R.color.list_item_odds));
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        // Any header present hides the fragment's empty view; this assumes the parent is a
        // HistoryListingFragment whose view exists.
        if (this._listDataHeader.size() > 0) {
            ((HistoryListingFragment) this._parentFragment).getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Expanding a group loads history detail for the account of that group's first child and
        // fills the shared child map; a group with no children yet has no account to load.
        if (getChildrenCount(groupPosition) > 0)
            DSTMBBPlus.getAccount(this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(0).getAccountID()).loadHistoryDetail(this._listDataChild);
    }

    /**
     * Indicates whether the child and group IDs are stable across changes to the
     * underlying data.
     *
     * @return Whether or not the same ID always refers to the same object.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Whether the child at the specified position is selectable.
     *
     * @param groupPosition The position of the group that contains the child.
     * @param childPosition The position of the child within the group.
     * @return Whether the child at the specified position is selectable.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
