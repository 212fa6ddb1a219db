package com.torrevo.dstmbbplus.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.activities.HistoryDetailActivity;
import com.torrevo.dstmbbplus.objects.DSTHistoryHeader;

/**
 * 
 * @note:	Add-ons purchased in the month, the second page of the history detail
 *
 */
public class HistoryDetailAddOnsFragment extends Fragment {

    private View _rootView;

    public static HistoryDetailAddOnsFragment newInstance() {
        HistoryDetailAddOnsFragment fragment = new HistoryDetailAddOnsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _rootView = inflater.inflate(R.layout.fragment_history_detail_addons, container, false);
        loadList();
        return _rootView;
    }

    /**
     * The month comes from the host HistoryDetailActivity, so this fragment only works inside it.
     */
    public void loadList() {
        DSTHistoryHeader historyHeader = ((HistoryDetailActivity) getActivity()).getHistoryHeader();
        if (historyHeader != null) {
            ((TextView) _rootView.findViewById(R.id.tv_addons_purchased)).setText(historyHeader.getAddOnsPurchased());
        }
    }
}
