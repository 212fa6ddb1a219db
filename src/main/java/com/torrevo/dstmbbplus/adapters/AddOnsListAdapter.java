package com.torrevo.dstmbbplus.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.dialogs.PurchaseAddOnDialogFragment;
import com.torrevo.dstmbbplus.fragments.AddOnsFragment;
import com.torrevo.dstmbbplus.general.ApplicationConstants;
import com.torrevo.dstmbbplus.interfaces.IDSTMBBFragmentBase;
import com.torrevo.dstmbbplus.objects.DSTAddon;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import java.util.HashMap;
import java.util.List;

/**
 * Expandable list of add-ons grouped by header string; a group whose only child is of type Loading
 * or NoData is shown as a placeholder instead of an add-on.
 */
public class AddOnsListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader;
    private HashMap<String, List<DSTAddon>> _listDataChild;
    IDSTMBBFragmentBase _parentFragment;

    public AddOnsListAdapter(Context context, List<String> listDataHeader,
                             HashMap<String, List<DSTAddon>> listChildData, IDSTMBBFragmentBase parentFragment) {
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
        // Child IDs are only positions within the group, which is why hasStableIds returns false.
        return childPosition;
    }

    /**
     * Get a view that displays the data for the DSTAddon at the specified child
     * position and group position within the data set. The view is inflated from
     * an XML layout and filled with the data in the DSTAddon.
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
        // Captured by the buy-button handler so it reads the ID from the view this row ends up as.
        final View itemView;
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_add_on_list, null);
        }

        if (convertView != null) {
            itemView = convertView;
            // Any group with more than one child, or a single child of type Addon, is a real
            // add-on row; a single Loading or NoData child is a placeholder.
            if (this._listDataChild.get(this._listDataHeader.get(groupPosition)).size() != 1 || this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(0).getClassType() == ApplicationConstants.AddOnClassType.Addon) {
                //Default
                convertView.findViewById(R.id.lay_loading_add_ons).setVisibility(View.GONE);
                convertView.findViewById(R.id.lay_no_add_ons).setVisibility(View.GONE);

                // Children alternate white and light grey by position within their group, starting
                // white at position 0.
                if (childPosition % 2 == 1) {
                    convertView.setBackgroundColor(DSTMBBPlus.getInstance().getResources().getColor(R.color.light_grey));
                } else {
                    convertView.setBackgroundColor(Color.WHITE);
                }

                final int addOnCode = this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition).getAddOnCode();
                final TextView tvID = (TextView) convertView.findViewById(R.id.tv_id);
                // The account ID is stored as text in the row so the buy handler can parse it back
                // when clicked.
                tvID.setText(this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition).getAccountID() + "");

                final TextView tvAddOnName = (TextView) convertView.findViewById(R.id.tv_addon_name);
                tvAddOnName.setText(this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition).getPackageName());

                final TextView tvAddOnDescription = (TextView) convertView.findViewById(R.id.tv_addon_description);
                tvAddOnDescription.setText(this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition).getPackageDescription());

                final TextView tvAddOnPrice = (TextView) convertView.findViewById(R.id.tv_addon_price);
                tvAddOnPrice.setText("$" + this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition).getPackagePrice());

                final View btnBuy = convertView.findViewById(R.id.btn_buy);
                // A new listener replaces the old one on each bind, so a recycled view never keeps
                // a stale add-on code.
                btnBuy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Assumes the parent fragment is an AddOnsFragment; any other
                        // implementation fails this cast.
                        FragmentManager fm = ((AddOnsFragment) _parentFragment).getActivity().getSupportFragmentManager();
                        PurchaseAddOnDialogFragment purchaseAddonDialog = new PurchaseAddOnDialogFragment();
                        Bundle args = new Bundle();
                        args.putInt("ID", Integer.parseInt(((TextView) itemView.findViewById(R.id.tv_id)).getText().toString()));
                        args.putInt("addOnType", addOnCode);
                        purchaseAddonDialog.setArguments(args);
                        purchaseAddonDialog.setParentFragment(_parentFragment);
                        purchaseAddonDialog.show(fm, "fragment_add_account");
                    }
                });
            } else {
                // Placeholder rows toggle panels and drop the buy listener of an earlier binding; a
                // recycled view keeps its earlier add-on fields.
                convertView.findViewById(R.id.btn_buy).setOnClickListener(null);
                if (this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(0).getClassType() == ApplicationConstants.AddOnClassType.Loading) {
                    convertView.findViewById(R.id.lay_no_add_ons).setVisibility(View.GONE);
                    if (convertView.findViewById(R.id.lay_loading_add_ons).getVisibility() == View.GONE) {
                        convertView.findViewById(R.id.lay_loading_add_ons).setVisibility(View.VISIBLE);
                    }
                } else if (this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(0).getClassType() == ApplicationConstants.AddOnClassType.NoData) {
                    convertView.findViewById(R.id.lay_loading_add_ons).setVisibility(View.GONE);
                    convertView.findViewById(R.id.lay_no_add_ons).setVisibility(View.VISIBLE);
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
            convertView = infalInflater.inflate(R.layout.list_add_on_group, null);
        }

        // Groups alternate colours the same way as account rows: position 0 uses list_item_odds.
        if (groupPosition % 2 == 1) {
            convertView.setBackgroundColor(DSTMBBPlus.getInstance().getResources().getColor(R.color.list_item_evens));
        } else {
            convertView.setBackgroundColor(DSTMBBPlus.getInstance().getResources().getColor(R.color.list_item_odds));
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        // Any header present hides the fragment's empty-list view; this needs the fragment's view
        // to exist when a group is drawn.
        if (this._listDataHeader.size() > 0) {
            ((AddOnsFragment) this._parentFragment).getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Expanding a group loads add-ons for the account of that group's first child and fills
        // the shared child map, so every group needs at least one child, even a placeholder, to be
        // expandable without error.
        DSTMBBPlus.getAccount(this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(0).getAccountID()).loadAddons(this._listDataChild);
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
