package com.torrevo.dstmbbplus.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.dialogs.AccountDetailsDialogFragment;
import com.torrevo.dstmbbplus.dialogs.AddAccountDialogFragment;
import com.torrevo.dstmbbplus.fragments.AccountsFragment;
import com.torrevo.dstmbbplus.fragments.AddOnsFragment;
import com.torrevo.dstmbbplus.fragments.HistoryListingFragment;
import com.torrevo.dstmbbplus.fragments.NavigationDrawerFragment;
import com.torrevo.dstmbbplus.general.ApplicationConstants;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.services.DSTMBBMonitorService;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Hosts the drawer-driven screens. It starts the monitor service if it is not running and manages
 * the account dialogs.
 */
public class MainActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	AccountsFragment _accountsFragment = null;
	AddOnsFragment _addonsFragment = null;

	/**
	 * Used to store the last screen title. For use in
	 * {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;
	AccountDetailsDialogFragment accountDetailsDialog;
	AddAccountDialogFragment addAccountDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

		DrawerLayout dLay = (DrawerLayout) findViewById(R.id.drawer_layout);
		dLay.closeDrawers();

		// The "ManualStart" extra tells the service that this start came from opening the app.
		if (!DSTMBBPlus.isMonitorServiceRunning()) {
			Intent i = new Intent(this, DSTMBBMonitorService.class);
			i.putExtra("ManualStart", true);
			startService(i);
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment newFragment;

		// The history screen (default case) is added with an empty tag.
		String tag = "";
		switch (position) {
		case 0:
			// _accountsFragment and _addonsFragment are never assigned here, so a new fragment is
			// created on every selection.
			if (_accountsFragment == null)
				newFragment = AccountsFragment.newInstance(position + 1);
			else
				newFragment = _accountsFragment;

			tag = "AccountsFragment";
			break;
		case 1:
			if (_addonsFragment == null)
				newFragment = AddOnsFragment.newInstance(position + 1);
			else
				newFragment = _addonsFragment;

			tag = "AddOnsFragment";
			break;
		default:
			// Every position from 2 upward opens the history listing, with position + 1 as its
			// section number.
			newFragment = HistoryListingFragment.newInstance(position + 1);
			break;
		}

		fragmentManager.beginTransaction().replace(R.id.container, newFragment, tag).commit();
	}

	/**
	 * Section numbers are 1-based, matching the position + 1 passed to the fragments. Any other
	 * number leaves the title unchanged.
	 */
	public void onSectionAttached(int number) {
		switch (number) {
		case 1:
			mTitle = getString(R.string.title_section1);
			break;
		case 2:
			mTitle = getString(R.string.title_section2);
			break;
		case 3:
			mTitle = getString(R.string.title_section3);
			break;
		}
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		switch (id) {

		// Launch settings activity
		case R.id.action_settings:
			Intent settingIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingIntent);
			break;
		case R.id.action_add_account:
			addAccount();
			break;
		case R.id.action_check_balance:
			// Places a phone call to the USSD balance code. ACTION_CALL dials immediately rather
			// than opening the dialer.
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ApplicationConstants.BONUS_USSD_CODE)));
			break;	
		default:
			// by default when non actionbar items are clicked just open drawer
			DrawerLayout dLay = (DrawerLayout) findViewById(R.id.drawer_layout);
			dLay.openDrawer(Gravity.LEFT);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void addAccount() {
		// Guards against stacking a second add-account dialog while one is already showing.
		if ((addAccountDialog == null) || (!addAccountDialog.isVisible())) {
			// Switches to the accounts screen first, so the new account appears there after the
			// dialog closes.
			onSectionAttached(1);
			onNavigationDrawerItemSelected(0);
			restoreActionBar();

			FragmentManager fm = getSupportFragmentManager();
			addAccountDialog = new AddAccountDialogFragment();
			addAccountDialog.show(fm, "fragment_add_account");
		}
	}

	public void updateAccountPassword(DSTAccount account) {
		FragmentManager fm = getSupportFragmentManager();
		addAccountDialog = new AddAccountDialogFragment();

		Bundle args = new Bundle();
		args.putInt("ID", account.getID());
		// "mode" set to Update makes the same dialog edit an existing account instead of adding
		// one.
		args.putString("mode", ApplicationConstants.AddAccountModes.Update.toString());
		addAccountDialog.setArguments(args);
		addAccountDialog.show(fm, "fragment_add_account");
	}

	@Override
	public void onBackPressed() {
		if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
			DrawerLayout dLay = (DrawerLayout) findViewById(R.id.drawer_layout);
			dLay.closeDrawers();
		} else {
			// Back only exits from the accounts screen. Any other visible fragment sends the user
			// back to accounts instead.
			boolean exitNow = false;
			List<Fragment> frags = getSupportFragmentManager().getFragments();
			if ((frags != null) && frags.size() > 0) {
				for (Fragment frag : frags) {
					try {
						// The last visible fragment in the list decides. Errors from individual
						// fragments are ignored.
						if (frag.isVisible()) {
							if (frag instanceof AccountsFragment)
								exitNow = true;
							else
								exitNow = false;
						}
					} catch (Exception e) {
						// do nothing
					}
				}
			} else {
				// go direct to exiting
				exitNow = true;
			}

			if (exitNow)
				super.onBackPressed();
			else {
				onSectionAttached(1);
				onNavigationDrawerItemSelected(0);
				restoreActionBar();
			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// When AutoStart is off, monitoring for every account stops along with this activity.
		if (!Boolean.parseBoolean(DSTMBBPlus.getSystemValue("AutoStart"))) {
			if (DSTMBBPlus.getAccountList() != null) {
				Iterator<Map.Entry<Integer, DSTAccount>> it = DSTMBBPlus.getAccountList().entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, DSTAccount> pairs = it.next();
					pairs.getValue().stopMonitoring();
				}
			}
		}

		if (accountDetailsDialog != null) {
			if (accountDetailsDialog.isVisible())
				accountDetailsDialog.dismiss();
		}

		if (addAccountDialog != null) {
			if (addAccountDialog.isVisible())
				addAccountDialog.dismiss();
		}
	}
	
	public void showAccountDetails(int accountID) {
		 FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    accountDetailsDialog = new AccountDetailsDialogFragment();
		    Bundle args = new Bundle();
			args.putInt("ID", accountID);
			accountDetailsDialog.setArguments(args);
			// Committed allowing state loss, so it can be called after onSaveInstanceState without
			// throwing. The "fragment_add_account" tag is shared with the add-account dialog.
			ft.disallowAddToBackStack();
		    ft.add(accountDetailsDialog, "fragment_add_account");
		    ft.commitAllowingStateLoss();
	}
}
