/*
 * Lists every stored account by ID and telephone number, and starts a usage load for each account
 * whenever the fragment resumes. onCreateView inflates the layout, wires the empty view to the
 * activity's add-account flow and builds the list. loadList fills the account store if it is
 * empty, maps each account to a row of strings and installs a new adapter, passing this fragment
 * along. Being an IDSTMBBFragmentBase, it can be told to reload by holders of that interface, such
 * as the purchase dialog.
 */
package com.torrevo.dstmbbplus.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.activities.MainActivity;
import com.torrevo.dstmbbplus.adapters.AccountsListAdapter;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.interfaces.IDSTMBBFragmentBase;
import com.torrevo.dstmbbplus.objects.LoadUsageTask;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * @note:	Accounts list fragment
 *
 */
public class AccountsFragment extends ListFragment implements IDSTMBBFragmentBase{
    private static final String ARG_SECTION_NUMBER = "section_number";
    private View _rootView;
    
    /**
     * Stores the section number as an argument; onAttach reports it to MainActivity.
     */
    public static AccountsFragment newInstance(int sectionNumber) {
    	AccountsFragment fragment = new AccountsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private void addEvents(){
    	// Tapping the empty-list view starts adding an account; the host must be a MainActivity.
    	_rootView.findViewById(android.R.id.empty).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				((MainActivity)getActivity()).addAccount();		
			}
		});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	 _rootView = inflater.inflate(R.layout.fragment_accounts, container, false);
    	 addEvents();
    	 loadList();
    	 return _rootView;
    }
    
    public void loadList(){

		// Loads accounts only when the store is empty, so repeated calls reuse what is already
		// loaded.
		if(DSTMBBPlus.getAccountList().size() < 1){
			DSTMBBPlus.loadAccountsList();
		}
		
		ArrayList<HashMap<String, String>> accountsList = new ArrayList<HashMap<String, String>>();
		// Keys pair with view IDs by index: "_id" fills tv_id and "tel_no" fills tv_tel_no.
		String[] from = { "_id", "tel_no" };
		int[] to = { R.id.tv_id, R.id.tv_tel_no };
		
		Iterator<Map.Entry<Integer, DSTAccount>> it = DSTMBBPlus.getAccountList().entrySet().iterator();
		
		while(it.hasNext()){
			Map.Entry<Integer, DSTAccount> pairs = it.next();
			DSTAccount acct = pairs.getValue();
			HashMap<String, String> accountMap = new HashMap<String, String>();
			// The ID is converted to text because the row maps hold only strings.
			accountMap.put(from[0], ""+acct.getID());
			accountMap.put(from[1], acct.getTelNo());
			accountsList.add(accountMap);
		}
		
		// When detached, no adapter is set and the rows built above are discarded.
		if(getActivity() != null){
			ListAdapter adapter = new AccountsListAdapter(getActivity(), accountsList, R.layout.item_account_list, from, to, this);
			setListAdapter(adapter);  
			((AccountsListAdapter)adapter).notifyDataSetChanged();
		}
	}
    
    @Override
    public void onAttach(Activity activity) {
        // Reports the section to the activity; requires arguments from newInstance and a
        // MainActivity host.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

	@Override
	public void onResume() {
		super.onResume();
		
		Iterator<Map.Entry<Integer, DSTAccount>> it = DSTMBBPlus.getAccountList().entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<Integer, DSTAccount> pairs = it.next();
			DSTAccount acct = pairs.getValue();
			// Starts one task per account on every resume; the list itself is not rebuilt here.
			new LoadUsageTask().execute(acct);
		}
	}
}
