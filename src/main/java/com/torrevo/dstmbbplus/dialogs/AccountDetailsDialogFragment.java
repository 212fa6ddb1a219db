/*
 * Shows one account's phone number, its bundled data and its average data usage, with controls to
 * delete the account and to switch its persistent notification on or off. onCreateView looks the
 * account up from the "ID" argument, and then formatScreen and setEvents both use it, so the
 * argument must name a known account. The bundled figure is the first usage entry's maximum
 * divided by 1024 twice, so 5368709120 shows as 5120, and it shows 0 when there is no bundle usage
 * entry. Deleting removes the account from the database and from the shared in-memory map in
 * DSTMBBPlus, then reloads the AccountsFragment list. Each switch change is saved to the account
 * at once through persist and is reflected in the notification that PersistentNotificationHelper
 * shows.
 */
package com.torrevo.dstmbbplus.dialogs;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.activities.MainActivity;
import com.torrevo.dstmbbplus.crypto.XPlatCrypto;
import com.torrevo.dstmbbplus.fragments.AccountsFragment;
import com.torrevo.dstmbbplus.general.ApplicationConstants;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.helpers.DatabaseHelper;
import com.torrevo.dstmbbplus.helpers.PersistentNotificationHelper;
import com.torrevo.dstmbbplus.objects.DSTHistoryHeader;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;
import com.torrevo.dstmbbplus.utils.Expander;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Dialog over a single existing account; the account to show is passed by ID in the arguments.
 */
public class AccountDetailsDialogFragment extends DialogFragment {
    /*
    Declare all variables
     */
    View _rootView;
    /**
     * Progress dialog shown while deleting; it is a field so the delete handler can check that it
     * is showing and dismiss it.
     */
    ProgressDialog dialog;
    /**
     * Stays null when the arguments carry no "ID"; formatScreen reads it without a check.
     */
    DSTAccount _account;

    /*
     Implement onCreateView event
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Link dialog with the view
        _rootView = inflater.inflate(R.layout.dialog_account_details, container);

        // Initialize values based on given parameters
        if (getArguments() != null) {
            if (getArguments().containsKey("ID")) {
                // Takes the account from the shared in-memory state, so any changes made here
                // affect the same object other screens use.
                _account = DSTMBBPlus.getAccount(getArguments().getInt("ID"));
            }
        }

        // Format components on the layout
        formatScreen();

        // Set events for components on the layout
        setEvents();

        // Do not show the title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return _rootView;
    }

    /*
    Format the layout so that it is visually appealing
     */
    private void formatScreen() {
        // Set the phone no. into the box provided
        ((TextView) _rootView.findViewById(R.id.tv_tel_no)).setText(_account.getTelNo());

        // Set the bundled data to the bundled data box
        if (_account.getHasUsageData() && _account.getUsageStatsList().get(0).getAccountUsageType() == ApplicationConstants.AccountUsageType.Bundle) {
            ((TextView) _rootView.findViewById(R.id.tv_bundled_data)).setText("" + (int) (_account.getUsageStatsList().get(0).getMaxAllowedUsage() / 1024 / 1024));
        } else {
            ((TextView) _rootView.findViewById(R.id.tv_bundled_data)).setText("0");
        }

        // Set the loading average data usage text
        ((TextView) _rootView.findViewById(R.id.tv_avg_data_usage)).setText(getResources().getString(R.string.msg_avg_usage_loading));

        // Run the async task to adjust the text of the corresponding TextView to the correct value
        new LoadAverageUsageTask().execute();

        // Change layout parameters to fillparent
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Zero margins plus MATCH_PARENT make the details layout fill the dialog.
        layoutParams.setMargins(0, 0, 0, 0);
        _rootView.findViewById(R.id.lay_details_parent).setLayoutParams(layoutParams);

        // Format persistent notification setting
        Switch swShowNoti = (Switch) _rootView.findViewById(R.id.sw_show_persistent_noti);
        // The switch is looked up defensively here, although setEvents later uses it without a
        // null check.
        if (swShowNoti != null) {

            // Runs before setEvents attaches the listeners, so restoring the saved state neither
            // persists again nor re-shows the notification.
            swShowNoti.setChecked(_account.getShowPersistentNotification());
            if (swShowNoti.isChecked()) {
                // The icon option section is only open while the notification itself is enabled.
                Expander.expand(_rootView.findViewById(R.id.lay_persistent_noti_icon));
            } else {
                Expander.collapse(_rootView.findViewById(R.id.lay_persistent_noti_icon));
            }
        }

        Switch swShowNotiIcon = (Switch) _rootView.findViewById(R.id.sw_show_persistent_noti_icon);
        if (swShowNotiIcon != null) {
            // Restores the saved icon preference; like the switch above, this happens before its
            // listener exists.
            swShowNotiIcon.setChecked(_account.getShowPersistentNotificationIcon());
        }
    }

    /*
    Format events so that user interacts correctly with components in the layout
     */
    private void setEvents() {

        // Remove the account from the database and the in-memory account list
        _rootView.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean canContinue = true;
                // Reads the number back from the view that formatScreen filled from the account.
                TextView etPhoneNumber = (TextView) _rootView.findViewById(R.id.tv_tel_no);

                if (canContinue) {
                    DatabaseHelper dbHelper = DSTMBBPlus.getDBHelper();
                    // The number is encrypted with the same fixed key as the add dialog's
                    // duplicate check before the lookup; if no stored account matches, nothing is
                    // deleted.
                    canContinue = dbHelper.checkAccountExisitsByPhoneNumber(XPlatCrypto.EncryptString("VyGAweyN14RxjViT", etPhoneNumber.getText().toString()));
                }

                if (canContinue) {
                    // Initialize the progress dialog with the waiting message for the user
                    dialog = new ProgressDialog(getActivity(), R.style.dialog_wait);
                    dialog.setCancelable(false);
                    dialog.setIndeterminate(false);
                    dialog.setTitle(getActivity().getResources().getString(R.string.wait_title));
                    dialog.setMessage(getActivity().getResources().getString(R.string.msg_deleting_account));
                    // Not cancelable, so the user cannot leave while the delete runs.
                    dialog.show();

                    // The database row goes first, then the in-memory entry.
                    DSTMBBPlus.getDBHelper().deleteAccount(_account);
                    Map<Integer, DSTAccount> accList = DSTMBBPlus.getAccountList();
                    if (accList.containsKey(_account.getID())) {
                        Iterator<Integer> it = accList.keySet().iterator();
                        while (it.hasNext()) {
                            int key = it.next();
                            if (key == _account.getID()) {
                                // Removing through the key set iterator removes the whole entry
                                // from the map, because the key set is a view of that map.
                                it.remove();
                                break;
                            }
                        }
                    }

                    // The list refresh and both dismissals happen only when the host is
                    // MainActivity.
                    if (getActivity() instanceof MainActivity) {
                        // Finds the accounts list by its fragment tag; it may not be attached,
                        // hence the null check.
                        AccountsFragment acctFragment = (AccountsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("AccountsFragment");
                        if (acctFragment != null) {
                            acctFragment.loadList();
                        }

                        if (AccountDetailsDialogFragment.this.dialog != null && AccountDetailsDialogFragment.this.dialog.isShowing()) {
                            AccountDetailsDialogFragment.this.dialog.dismiss();
                            // Closes this details dialog only after the progress dialog is gone.
                            dismiss();
                        }
                    }
                }
            }
        });

        // Dismiss the screen
        _rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Expand account removal section
        _rootView.findViewById(R.id.lay_remove_account).setOnClickListener(getToggleListener());
        // The header and the section share one toggle, so a tap on either opens or closes the
        // removal section.
        _rootView.findViewById(R.id.tv_del_header).setOnClickListener(getToggleListener());
        _rootView.findViewById(R.id.lay_remove_account).setOnClickListener(getToggleListener());

        Switch swConfirmDelete = (Switch) _rootView.findViewById(R.id.sw_confirm_delete);
        swConfirmDelete.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The delete button works only while the confirm switch is on.
                _rootView.findViewById(R.id.btnDelete).setEnabled(isChecked);
            }
        });

        // Listen for the notification toggle switch to be toggled
        Switch swShowNoti = (Switch) _rootView.findViewById(R.id.sw_show_persistent_noti);
        swShowNoti.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                _account.setShowPersistentNotification(isChecked);
                // The preference is saved before the notification is touched, so it stays saved
                // even if showing or dismissing fails.
                _account.persist();

                try {
                    if (isChecked) {
                        PersistentNotificationHelper.show(_account);
                        Expander.expand(_rootView.findViewById(R.id.lay_persistent_noti_icon));
                    } else {
                        PersistentNotificationHelper.dismiss(_account);
                        Expander.collapse(_rootView.findViewById(R.id.lay_persistent_noti_icon));
                    }
                } catch (Exception exp) {
                    // Notification errors are only logged; the switch and the saved setting keep
                    // the new value.
                    exp.printStackTrace();
                }
            }
        });

        // Listen for the notification display toggle switch to be toggled
        Switch swShowNotiIcon = (Switch) _rootView.findViewById(R.id.sw_show_persistent_noti_icon);
        swShowNotiIcon.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                _account.setShowPersistentNotificationIcon(isChecked);
                _account.persist();

                try {
                    // Re-showing refreshes an active notification with the new icon choice; if
                    // notifications are off, only the preference is saved.
                    if (_account.getShowPersistentNotification()) {
                        PersistentNotificationHelper.show(_account);
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        });
    }

    /*
    Return an OnClickListener for components that need to be expanded
     */
    private View.OnClickListener getToggleListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The current visibility of the section decides the direction, and the chevron
                // arrow is flipped to match.
                if (_rootView.findViewById(R.id.lay_remove_account).getVisibility() == View.VISIBLE) {
                    Expander.collapse(_rootView.findViewById(R.id.lay_remove_account));
                    _rootView.findViewById(R.id.tv_expand_chevron).setBackgroundResource(android.R.drawable.arrow_down_float);
                } else {
                    Expander.expand(_rootView.findViewById(R.id.lay_remove_account));
                    _rootView.findViewById(R.id.tv_expand_chevron).setBackgroundResource(android.R.drawable.arrow_up_float);
                }
            }
        };
    }

    /*
    Load the average usage asynchronously
     */
    public class LoadAverageUsageTask extends AsyncTask<Void, Void, Double> {

        @Override
        protected Double doInBackground(Void... nothing) {
            // Runs off the main thread, so reading the history list does not block the dialog.
            List<DSTHistoryHeader> histList = _account.getHistoryList();
            // -1 means "no history", which onPostExecute shows as a message instead of a number.
            double avgUsage = -1;

            if (histList != null && histList.size() > 0) {
                double total = 0;

                int count = 0;
                for (DSTHistoryHeader header : histList) {
                    for (DSTHistoryHeader.HistoryDetail detail : header.getHistoryDetailList()) {
                        // Only detail rows whose service type is exactly "Total" count towards the
                        // average.
                        if (detail.getServiceType().equals("Total")) {
                            double bundle = 0, addOn = 0;
                            try {
                                // A value that cannot be parsed counts as 0, but the row still
                                // adds to count.
                                addOn = Double.parseDouble(detail.getAddOnData());
                            } catch (Exception exp) {
                            }
                            try {
                                bundle = Double.parseDouble(detail.getBundledData());
                            } catch (Exception exp) {
                            }
                            // For example, bundled "100.5" plus add-on "20" adds 120.5 to the
                            // total.
                            total += bundle + addOn;
                            count++;
                        }
                    }
                }

                // Two Total rows of 120.5 and 79.5 give 200 / 2 = 100. With no Total rows this is
                // 0.0 / 0, which is NaN, and NaN fails the >= 0 test below.
                avgUsage = total / count;
            }

            return avgUsage;
        }

        @Override
        protected void onPostExecute(Double result) {
            // The average is shown truncated: 123.9 becomes "123". The view's resources are used, as
            // the dialog may have been closed by now.
            if (result >= 0) {
                ((TextView) _rootView.findViewById(R.id.tv_avg_data_usage)).setText("" + result.intValue());
            } else {
                ((TextView) _rootView.findViewById(R.id.tv_avg_data_usage)).setText(_rootView.getResources().getString(R.string.msg_no_history));
            }
        }
    }
}
