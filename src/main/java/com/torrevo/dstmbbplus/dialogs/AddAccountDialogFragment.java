/*
 * Takes a phone number and password and checks them by logging in on a background task before
 * saving. In "Update" mode, chosen through the "mode" argument, it only changes the password of
 * the account named by "ID". onCreateView reads the arguments, formatScreen adjusts the layout for
 * update mode, and setEvents wires the buttons. A click on add checks that both fields are filled
 * and, in add mode, that the number is not already stored. It then checks that the device is
 * online, shows a progress dialog and runs ValidateUserTask. After a successful login the account
 * is saved or persisted and the AccountsFragment list reloads; otherwise a toast reports the
 * failure.
 */
package com.torrevo.dstmbbplus.dialogs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.activities.MainActivity;
import com.torrevo.dstmbbplus.crypto.XPlatCrypto;
import com.torrevo.dstmbbplus.exceptions.AccountLockedException;
import com.torrevo.dstmbbplus.fragments.AccountsFragment;
import com.torrevo.dstmbbplus.general.ApplicationConstants;
import com.torrevo.dstmbbplus.general.GenUtils;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.helpers.DSTMBBLogin;
import com.torrevo.dstmbbplus.helpers.DatabaseHelper;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

public class AddAccountDialogFragment extends DialogFragment {

    /*
    Declare all variables
     */
    View _rootView;
    /**
     * Progress dialog for the login check; ValidateUserTask dismisses it when it finishes.
     */
    ProgressDialog dialog;
    /**
     * The account being updated; only set when the arguments contain "ID", and needed in Update
     * mode.
     */
    DSTAccount _account;
    /**
     * Defaults to Add when the arguments give no mode.
     */
    ApplicationConstants.AddAccountModes _mode = ApplicationConstants.AddAccountModes.Add;
    /**
     * Each watcher is created at most once per dialog, so repeated failed clicks do not stack
     * listeners on a field.
     */
    TextWatcher textWatcherPassword = null;
    TextWatcher textWatcherPhoneNumber = null;

    /*
     Implement onCreateView event
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Link dialog with the view
        _rootView = inflater.inflate(R.layout.dialog_add_account, container);

        // Initialize values based on given parameters
        if (getArguments() != null) {
            if (getArguments().containsKey("ID")) {
                _account = DSTMBBPlus.getAccount(getArguments().getInt("ID"));
            }

            if (getArguments().containsKey("mode")) {
                // valueOf throws IllegalArgumentException if the string is not one of the enum
                // names.
                _mode = ApplicationConstants.AddAccountModes.valueOf(getArguments().getString("mode"));
            }
        }

        // Call the subroutine to format layout components to the desired layout
        formatScreen();

        // Call the subroutine to set events for components on the layout
        setEvents();

        // Do not show the title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return _rootView;
    }

    /*
    Format the layout so that it is visually appealing
     */
    private void formatScreen() {
        // Add mode keeps the layout as inflated; only Update mode changes it.
        if (_mode == ApplicationConstants.AddAccountModes.Update) {
            // Set the phone no. into the box provided, since in this case it needs to be read-only
            EditText etPhoneNumber = (EditText) _rootView.findViewById(R.id.et_tel_no);
            etPhoneNumber.setText(_account.getTelNo());
            // The number is shown but locked, because an update must not change which account it
            // applies to.
            etPhoneNumber.setEnabled(false);
            etPhoneNumber.setFocusable(false);
            etPhoneNumber.setSelected(false);

            // Change the button's text to "Update"
            ((BootstrapButton) _rootView.findViewById(R.id.btnAdd)).setText(getActivity().getString(R.string.btn_update));

            // Show layout components required to unlock account
            _rootView.findViewById(R.id.lay_unlock_account_instructions).setVisibility(View.VISIBLE);

            // Change layout parameters to fill parent
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            _rootView.findViewById(R.id.lay_add_parent).setLayoutParams(layoutParams);
            // Puts the selection on the password field, the only field to fill when updating.
            _rootView.findViewById(R.id.et_password).setSelected(true);

            // Hide title and layout components not required when in update mode
            _rootView.findViewById(R.id.tv_add_header).setVisibility(View.GONE);
            _rootView.findViewById(R.id.tv_register_reset_header).setVisibility(View.GONE);
            // Registration and reset buttons are not needed when updating an existing account.
            _rootView.findViewById(R.id.lay_register_reset_buttons).setVisibility(View.GONE);
        }
    }

    /*
    Save the account in the local database
     */
    private void saveAccount(DSTAccount account) {
        DatabaseHelper dbHelper = DSTMBBPlus.getDBHelper();
        // The helper is opened before the insert.
        dbHelper.open();

        // TODO: Log fail to add record
        account.setID((int) dbHelper.addAccount(account));
    }

    /*
    Format events so that user interacts correctly with components in the layout
     */
    private void setEvents() {

        _rootView.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean canContinue = true;

                EditText etPhoneNumber = (EditText) _rootView.findViewById(R.id.et_tel_no);
                // Empty or shorter than the tel_no_length resource is rejected; for example, if
                // that value were 7, "12345" would fail.
                if (etPhoneNumber.getText().toString().isEmpty() || etPhoneNumber.getText().toString().length() < getActivity().getResources().getInteger(R.integer.tel_no_length)) {
                    canContinue = false;

                    if (AddAccountDialogFragment.this.textWatcherPhoneNumber == null) {
                        // The original background is saved before the field is turned red, so the
                        // watcher can restore it.
                        final Drawable oldPhoneBackground = etPhoneNumber.getBackground();

                        AddAccountDialogFragment.this.textWatcherPhoneNumber = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Any edit restores the normal background; the watcher stays
                                // attached and does this again after later failures.
                                etPhoneNumber.setBackgroundDrawable(oldPhoneBackground);
                            }
                        };

                        etPhoneNumber.addTextChangedListener(AddAccountDialogFragment.this.textWatcherPhoneNumber);
                    }

                    // Marks the field red; this runs on every failed click, even when the watcher
                    // already exists.
                    etPhoneNumber.setBackgroundColor(getActivity().getResources().getColor(android.R.color.holo_red_light));
                }

                EditText etPassword = (EditText) _rootView.findViewById(R.id.et_password);
                // The password only has to be non-empty; its real check is the login.
                if (etPassword.getText().toString().isEmpty()) {
                    canContinue = false;

                    if (AddAccountDialogFragment.this.textWatcherPassword == null) {
                        final Drawable oldPasswordBackground = etPassword.getBackground();

                        AddAccountDialogFragment.this.textWatcherPassword = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                etPassword.setBackgroundDrawable(oldPasswordBackground);
                            }
                        };

                        etPassword.addTextChangedListener(AddAccountDialogFragment.this.textWatcherPassword);
                    }

                    // The password field turns red the same way as the phone field.
                    etPassword.setBackgroundColor(getActivity().getResources().getColor(android.R.color.holo_red_light));
                }

                if (canContinue) {
                    DatabaseHelper dbHelper = DSTMBBPlus.getDBHelper();
                    if (_mode == ApplicationConstants.AddAccountModes.Add) {
                        // The duplicate check uses the same fixed-key encryption of the number as
                        // the delete check in the details dialog. In Update mode there is no
                        // check, so canContinue stays true.
                        if (!dbHelper.checkAccountExisitsByPhoneNumber(XPlatCrypto.EncryptString("VyGAweyN14RxjViT", etPhoneNumber.getText().toString()))) {
                            canContinue = true;
                        } else {
                            canContinue = false;
                        }
                    }

                    if (!canContinue) {
                        // Only the duplicate case can reach this toast, since canContinue was true
                        // on entry to this block.
                        Toast.makeText(getActivity(), getActivity().getString(R.string.duplicate_account), Toast.LENGTH_LONG).show();
                    }
                }

                if (canContinue) {
                    /* Check if the device is online */
                    if (GenUtils.isOnline(getActivity())) {

                        // Initialize the progress dialog with the waiting message for the user
                        dialog = new ProgressDialog(getActivity(), R.style.dialog_wait);
                        // Not cancelable; it stays up until ValidateUserTask dismisses it.
                        dialog.setCancelable(false);
                        dialog.setIndeterminate(false);
                        dialog.setTitle(getActivity().getResources().getString(R.string.wait_title));
                        dialog.setMessage(getActivity().getResources().getString(R.string.msg_validating_account));
                        dialog.show();

                        if (_mode == ApplicationConstants.AddAccountModes.Add) {
                            // Add new account
                            DSTAccount account = new DSTAccount();
                            account.setTelNo(etPhoneNumber.getText().toString());
                            account.setPassword(etPassword.getText().toString());

                            // A fresh account object goes to the task; it has no ID until
                            // saveAccount stores it.
                            new ValidateUserTask().execute(account);
                        } else {
                            // Update existing account
                            _account.setPassword(etPassword.getText().toString());
                            // The shared account object gets the new password before validation;
                            // onPostExecute reloads it from the database if login fails.
                            new ValidateUserTask().execute(_account);
                        }
                    } else {
                        // Shows the information in the UI Toast
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Dismiss the screen
        _rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without saving anything.
                dismiss();
            }
        });

        // Open a .dst website to reset password of the phone number
        _rootView.findViewById(R.id.btnResetPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the provider's password reset page in an external browser.
                i.setData(Uri.parse("https://dstmbb.dst-group.com/portal/main/User_resetPassword.do"));
                getActivity().startActivity(i);
            }
        });

        // Open the .dst registration site on web
        _rootView.findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the registration page; unlike the other two links, it starts from the
                // fragment rather than the activity.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dstmbb.dst-group.com/portal/main/User_register.do"));
                startActivity(browserIntent);
            }
        });

        // .dst unlock urls
        _rootView.findViewById(R.id.tv_dst_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Unlock instructions send the user to the same reset page as the reset button.
                i.setData(Uri.parse("https://dstmbb.dst-group.com/portal/main/User_resetPassword.do"));
                getActivity().startActivity(i);
            }
        });
    }

    /*
     Validate the user Asynchronously
     */
    private class ValidateUserTask extends AsyncTask<DSTAccount, Void, DSTAccount> {
        @Override
        protected DSTAccount doInBackground(DSTAccount... params) {
            // Only the first argument is used; the same object is updated and returned.
            DSTAccount account = params[0];
            DSTMBBLogin loginHelper = new DSTMBBLogin(account);
            try {
                // The login runs here on the background thread; its result decides whether the
                // account is valid.
                account.setIsValid(loginHelper.isLoggedIn());
            } catch (AccountLockedException exp) {
                // TODO: Fix locked account
                account.setIsValid(false);
            }
            return account;
        }

        @Override
        protected void onPostExecute(DSTAccount account) {
            // onPostExecute runs on the UI thread, so the dialogs, toasts and list can be changed
            // here.
            if (account.getIsValid()) {
                // Add mode writes the account to the database first so it has its ID, then adds
                // it to the in-memory list. Update mode stores the new password.
                if (_mode == ApplicationConstants.AddAccountModes.Add) {
                    saveAccount(account);
                    DSTMBBPlus.addAccount(account);
                } else {
                    // In Update mode persist stores the changed password for the existing account.
                    account.persist();
                }

                // The list reloads and the dialog closes only when the host is MainActivity.
                if (getActivity() instanceof MainActivity) {
                    AccountsFragment acctFragment = (AccountsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("AccountsFragment");
                    if (acctFragment != null) {
                        acctFragment.loadList();
                    }
                    dismiss();
                }
            } else {
                // Update mode takes the stored password back, so the rejected one is not kept.
                if (_mode != ApplicationConstants.AddAccountModes.Add) {
                    // Loads the stored fields back into the same object, replacing the password
                    // that was set before the check.
                    DSTMBBPlus.getDBHelper().getAccount(account.getID(), account);
                }
                // The dialog stays open after a failed login so the user can try again.
                Toast.makeText(getActivity(), getActivity().getString(R.string.invalid_user), Toast.LENGTH_LONG).show();
            }

            // Dismiss the progress dialog
            if (AddAccountDialogFragment.this.dialog != null && AddAccountDialogFragment.this.dialog.isShowing()) {
                AddAccountDialogFragment.this.dialog.dismiss();
            }
        }
    }
}
