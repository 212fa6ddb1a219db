/*
 * Shows an expandable list with one group per account, labelled by telephone number, whose
 * children are that account's add-ons. onCreateView calls resetAddons on every account before the
 * first loadList, and getAddonList is handed this fragment for each account. notifyDatasetChange
 * posts the adapter refresh to the UI thread, so it can be called from other threads. When the
 * device is offline, a no-data panel is shown instead and tapping it retries loadList.
 */
package com.torrevo.dstmbbplus.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.activities.MainActivity;
import com.torrevo.dstmbbplus.adapters.AddOnsListAdapter;
import com.torrevo.dstmbbplus.general.GenUtils;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.interfaces.IDSTMBBFragmentBase;
import com.torrevo.dstmbbplus.objects.DSTAddon;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddOnsFragment extends Fragment implements IDSTMBBFragmentBase{
    private static final String ARG_SECTION_NUMBER = "section_number";
    private View _rootView;
    
    /**
     * Stores the section number as an argument; onAttach reports it to MainActivity.
     */
    public static AddOnsFragment newInstance(int sectionNumber) {
    	AddOnsFragment fragment = new AddOnsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private void addEvents(){
    	// Tapping the empty view starts adding an account; the host must be a MainActivity.
    	_rootView.findViewById(android.R.id.empty).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				((MainActivity)getActivity()).addAccount();		
			}
		});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	_rootView = inflater.inflate(R.layout.fragment_add_ons, container, false);
    	Iterator<Map.Entry<Integer, DSTAccount>> it = DSTMBBPlus.getAccountList().entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<Integer, DSTAccount> pairs = it.next();
			DSTAccount acct = pairs.getValue();
			// Runs before loadList, so getAddonList below sees each account in its reset state.
			acct.resetAddons();
		}
    	 addEvents();
    	 loadList();
    	 return _rootView;
    }
    
    public void loadList(){

		// Loads accounts only when the store is empty.
		if(DSTMBBPlus.getAccountList().size() < 1){
			DSTMBBPlus.loadAccountsList();
		}
		
		// Connectivity is checked on each call, so a retry from the panel re-checks it.
		if (GenUtils.isOnline(getActivity())) {
			_rootView.findViewById(R.id.lay_add_on_no_data).setVisibility(View.GONE);
			List<String> accountsList = new ArrayList<String>();
			HashMap<String, List<DSTAddon>> childItemList = new HashMap<String, List<DSTAddon>>();
			
			String[] from = { "_id", "tel_no" };
			int[] to = { R.id.tv_id, R.id.tv_tel_no };
			
			Iterator<Map.Entry<Integer, DSTAccount>> it = DSTMBBPlus.getAccountList().entrySet().iterator();
			
			while(it.hasNext()){
				Map.Entry<Integer, DSTAccount> pairs = it.next();
				DSTAccount acct = pairs.getValue();
				accountsList.add(acct.getTelNo());
				// Children are keyed by telephone number: with two accounts sharing a number, both
				// groups are listed but the later account's add-ons replace the earlier's under
				// that key.
				childItemList.put(acct.getTelNo(), acct.getAddonList(this));
			}
			
			if(getActivity() != null){
				ExpandableListAdapter adapter = new AddOnsListAdapter(getActivity(), accountsList, childItemList, this);
				ExpandableListView listView = ((ExpandableListView)_rootView.findViewById(android.R.id.list));
				listView.setAdapter(adapter);
				((AddOnsListAdapter)adapter).notifyDataSetChanged();
			}
		}
		else{
			_rootView.findViewById(R.id.lay_add_on_no_data).setVisibility(View.VISIBLE);
			// Each offline call sets a new listener; tapping reruns loadList, which hides the
			// panel once the device is online.
			_rootView.findViewById(R.id.lay_add_on_no_data).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					loadList();
				}
			});
		}
	}
    
    /**
     * The adapter is fetched on the calling thread and notified on the UI thread; nothing happens
     * when detached or when no adapter is set yet.
     */
    public void notifyDatasetChange(){
		ExpandableListView listView = ((ExpandableListView)_rootView.findViewById(android.R.id.list));
		final AddOnsListAdapter listAdapter = (AddOnsListAdapter)listView.getExpandableListAdapter();
		if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Log.d("DSTMBBPlus", "Notify Data Set Changed");
					try{
						if(listAdapter != null){
							// Any exception from these notifications is swallowed.
							listAdapter.notifyDataSetChanged();
							listAdapter.notifyDataSetInvalidated();
						}
					}catch(Exception exp){
						
					}
				}
			});
		}
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }
}
