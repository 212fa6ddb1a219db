/*
 * Shows one add-on of an account named by the fragment arguments and buys it when the add button
 * is pressed. onCreateView resolves the account and add-on code, fills the labels and wires the
 * buttons. The add button shows a blocking progress dialog and starts PurchaseTask, whose
 * background call runs the purchase through a login helper built for the account. On completion
 * the result is toasted and the progress dialog closed; if the fragment is still attached, the
 * parent fragment (when one was set) reloads its list and the dialog closes itself.
 */
package com.torrevo.dstmbbplus.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.helpers.DSTMBBHelper;
import com.torrevo.dstmbbplus.helpers.DSTMBBLogin;
import com.torrevo.dstmbbplus.interfaces.IDSTMBBFragmentBase;
import com.torrevo.dstmbbplus.objects.DSTAddon;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

/**
 * 
 * @note:	Dialog for the purchasing of an add on
 *
 */
public class PurchaseAddOnDialogFragment extends DialogFragment {
	
	DSTAccount _account;
	/**
	 * Stays -1 when the "addOnType" argument is absent, and is then passed as-is to both the
	 * add-on lookup and the purchase.
	 */
	int _addOnCode = -1;
	View _rootView;
	
	/**
	 * Wait dialog for a running purchase; whichever of onPostExecute or onDestroy finds it showing
	 * closes it.
	 */
	ProgressDialog _dialog;

	/**
	 * Optional; set through setParentFragment and, when present, told to reload its list after a
	 * purchase completes while attached.
	 */
	IDSTMBBFragmentBase _parentFragment = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		_rootView = inflater.inflate(R.layout.dialog_purchase_addon, container);
		if(getArguments() != null){
			if(getArguments().containsKey("ID")){
				// Looks the account up by the "ID" argument in the application-wide account store.
				_account = DSTMBBPlus.getAccount(getArguments().getInt("ID"));
			}
			
			if(getArguments().containsKey("addOnType")){
				_addOnCode = getArguments().getInt("addOnType");
			}
		}
		formatScreen();
		setEvents();
		// Hides the dialog's title bar; a window feature has to be requested before the dialog's
		// content is set, which is why it is done here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return _rootView;
	}
	
	/**
	 * Format the screen according to the retrieved add on information
	 */
	private void formatScreen(){
		// When no add-on matches the code, the labels keep their layout defaults.
		DSTAddon addOn = _account.getAddon(_addOnCode);
		if(addOn != null){
			((TextView)_rootView.findViewById(R.id.tv_addon_name)).setText(addOn.getPackageName());
			((TextView)_rootView.findViewById(R.id.tv_addon_description)).setText(addOn.getPackageDescription());
			((TextView)_rootView.findViewById(R.id.tv_addon_price)).setText(""+addOn.getPackagePrice());
		}
		
	}

	/**
	 * Set the events described by the add button and cancel button.
	 */
	private void setEvents(){
		_rootView.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_dialog = new ProgressDialog(getActivity(), R.style.dialog_wait);
				// Not cancelable, so the user cannot back out of the wait; only the task result or
				// onDestroy closes it.
				_dialog.setCancelable(false);
				_dialog.setIndeterminate(false);
				_dialog.setTitle(getActivity().getResources().getString(R.string.wait_title));
				_dialog.setMessage(getActivity().getResources().getString(R.string.msg_purchasing_add_on));
				_dialog.show();
				// The account is the task's single parameter; the add-on code is read from the
				// enclosing field instead.
				new PurchaseTask().execute(_account);
			}
		});
		
		_rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	public void setParentFragment(IDSTMBBFragmentBase fragment){
		_parentFragment = fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Covers the fragment being destroyed while a purchase is still running, so the wait
		// dialog does not outlive it.
		if(_dialog != null && _dialog.isShowing()){
			_dialog.dismiss();
		}
	}
	

	/**
	 * Runs the purchase off the UI thread and reports success as a Boolean.
	 */
	private class PurchaseTask extends AsyncTask<DSTAccount, Void, Boolean>{

		@Override
		protected Boolean doInBackground(DSTAccount... params) {
			DSTAccount account = params[0];
			boolean isSuccessful = false;
			DSTMBBLogin loginHelper = new DSTMBBLogin(account);
			try {
				// If purchaseAddon throws, isSuccessful keeps its false value, so any exception is
				// reported as a failed purchase.
				isSuccessful = DSTMBBHelper.purchaseAddon(loginHelper, _addOnCode);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			return isSuccessful;
		}
		
		/**
		 * The dialog may have been detached (a rotation) or its state saved (the user left) while the
		 * purchase ran, so the result is told through the application's context.
		 */
		@Override
		protected void onPostExecute(Boolean success){
			Context context = DSTMBBPlus.getInstance();
			if(success){
				Toast.makeText(context, context.getString(R.string.msg_addon_purchase_successful), Toast.LENGTH_LONG).show();
			}
			else{
				Toast.makeText(context, context.getResources().getString(R.string.msg_addon_purchase_failed), Toast.LENGTH_LONG).show();
			}
			
			if(_dialog != null && _dialog.isShowing()){
				_dialog.dismiss();
			}

			// When detached, the reload and dismissal are skipped; the toast above has already
			// reported the result.
			if(!isAdded()){
				return;
			}
			if(_parentFragment != null){
				_parentFragment.loadList();
			}
			// Allows state loss because the activity may have saved its state while the task ran,
			// where a plain dismiss would throw.
			dismissAllowingStateLoss();
		}
		
	}
}
