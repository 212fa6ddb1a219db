package com.torrevo.dstmbbplus.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.animations.ZoomOutPageTransformer;
import com.torrevo.dstmbbplus.fragments.HistoryDetailAddOnsFragment;
import com.torrevo.dstmbbplus.fragments.HistoryDetailDataFragment;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.objects.DSTHistoryHeader;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import java.util.List;

/**
 * Shows the details of one month's history for one account as two swipeable pages. The account ID
 * and month come from the "ID" and "HistoryMonth" intent extras.
 */
public class HistoryDetailActivity extends FragmentActivity {
	
	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;
	
	 private List<DSTHistoryHeader.HistoryDetail> _historyDetailList = null;
	 private DSTHistoryHeader _historyHeader = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_detail);
		// getActionBar() can return null when the theme has no action bar, so hiding it is wrapped
		// to avoid crashing the screen.
		try{
			ActionBar actionBar = getActionBar();
	        actionBar.hide();
		}catch(Exception exp){
			exp.printStackTrace();
		}
		
		mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The page transformer is only applied on SDK 14 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		}
		mViewPager.setAdapter(mSectionsPagerAdapter);
		
		// With no extras there is nothing to look up, so the activity closes itself.
		if(getIntent().getExtras() != null){
			getHistoryHeader(getIntent().getExtras().getInt("ID"), getIntent().getExtras().getString("HistoryMonth"));
		}else{
			finish();
		}
	}
	
	
	/**
	 * Picks the first header whose account ID and month string both match. If none matches, both
	 * fields stay null and the fragments get null from the getters.
	 */
	private void getHistoryHeader(int accountId, String historyMonth){
		DSTAccount _account = DSTMBBPlus.getAccount(accountId);
		for (DSTHistoryHeader historyHeader : _account.getHistoryList()) {
			if(historyHeader.getAccountID() == accountId){
				if(historyHeader.getHistoryDate().equals(historyMonth)){
					_historyHeader = historyHeader;
					_historyDetailList = historyHeader.getHistoryDetailList();
					break;
				}
			}
		}
	}
	
	public List<DSTHistoryHeader.HistoryDetail> getHistoryDetail(){
		return _historyDetailList;
	}
	
	public DSTHistoryHeader getHistoryHeader(){
		return _historyHeader;
	}
	
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment newFragment = null;

			switch (position) {
			case 0:
				newFragment = HistoryDetailDataFragment.newInstance();
				break;
			case 1:
				newFragment = HistoryDetailAddOnsFragment.newInstance();
				break;
			default:
				break;
			}

			// Positions other than 0 and 1 return null. getCount keeps the pager within that
			// range.
			return newFragment;
		}

		@Override
		public int getCount() {
			// Show total of 2 pages
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String sLabel = null;
			switch (position) {
			case 0:
				sLabel = getString(R.string.header_history_detail_data);
				break;
			case 1:
				sLabel = getString(R.string.header_history_detail_addons);
				break;
			}

			return sLabel;
		}
	}
}
