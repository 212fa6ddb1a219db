/*
 * Shows one row per history detail entry, with its service type, bundled data and add-on data
 * taken from the hosting HistoryDetailActivity. The list is built once when the view is created.
 * If the activity has no entries, the activity is finished instead of showing an empty list. It
 * extends the framework ListFragment, not the support one the other fragments use.
 */
package com.torrevo.dstmbbplus.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.activities.HistoryDetailActivity;
import com.torrevo.dstmbbplus.adapters.HistoryDetailDataListAdapter;
import com.torrevo.dstmbbplus.objects.DSTHistoryHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * @note:	Historical data detail fragment
 *
 */
public class HistoryDetailDataFragment extends ListFragment{
   
    private View _rootView;
    /**
     * Last list fetched from the activity; null until loadList runs.
     */
    List<DSTHistoryHeader.HistoryDetail> _historyDetailList = null;
    
    /**
     * Takes no arguments: the data comes from the host activity, not a bundle.
     */
    public static HistoryDetailDataFragment newInstance() {
    	HistoryDetailDataFragment fragment = new HistoryDetailDataFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	_rootView = inflater.inflate(R.layout.fragment_history_detail_data, container, false);
    	loadList();
    	return _rootView;
    }
    
    public void loadList(){
    	// The host must be a HistoryDetailActivity or this cast fails.
    	_historyDetailList = ((HistoryDetailActivity)getActivity()).getHistoryDetail();
    	
    	// A null list and an empty list are treated alike: both finish the activity.
    	if(_historyDetailList != null && _historyDetailList.size() >= 1){
    		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
			String[] from = { "serviceType", "bundleData", "addOnData" };
			// Keys pair with view IDs by index, so "addOnData" fills tv_add_on_data.
			int[] to = { R.id.tv_service_type, R.id.tv_bundle_data, R.id.tv_add_on_data };
    		
			for(DSTHistoryHeader.HistoryDetail historyDetail : _historyDetailList){
				HashMap<String, String> detailMap = new HashMap<String, String>();
				detailMap.put(from[0], historyDetail.getServiceType());
				detailMap.put(from[1], historyDetail.getBundledData());
				detailMap.put(from[2], historyDetail.getAddOnData());
				dataList.add(detailMap);
			}
			
			if(getActivity() != null){
				ListAdapter adapter = new HistoryDetailDataListAdapter(getActivity(), dataList, R.layout.item_history_detail, from, to);
				setListAdapter(adapter);  
				((HistoryDetailDataListAdapter)adapter).notifyDataSetChanged();
			}
    	}
    	else{
    		// Called from onCreateView, so the activity is finished while this view is still being
    		// returned.
    		getActivity().finish();
    	}
	}
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
}
