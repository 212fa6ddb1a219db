package com.torrevo.dstmbbplus.adapters;

import android.content.Context;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.activities.MainActivity;
import com.torrevo.dstmbbplus.general.GenUtils;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.interfaces.IDSTMBBFragmentBase;
import com.torrevo.dstmbbplus.objects.LoadUsageTask;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;

import java.util.List;
import java.util.Map;

/**
 * List adapter for the account rows; each row's visible text in R.id.tv_id must hold the integer
 * account ID, since every lookup and click handler parses it back from there.
 */
public class AccountsListAdapter extends SimpleAdapter {

    IDSTMBBFragmentBase _parentFragment;

    /**
     * Simple adapter constructor.
     *
     * @param context  A {@link android.content.Context} representing the caller's activity.
     * @param data     The rows to show, one map per account.
     * @param resource Reference to the resource containing the correct
     *                 layout.
     * @param from     List of columns to return.
     * @param to       List of ids to return.
     */
    public AccountsListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, IDSTMBBFragmentBase parentFragment) {
        super(context, data, resource, from, to);
        _parentFragment = parentFragment;
    }

    /**
     * Get a view that displays the data at the specified position in the data set.
     *
     * @param convertView The old view; it is not reused, as it may belong to another account.
     * @return The item view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row view is not reused for another account: the account keeps its view and its
        // running load would draw its usage there.
        View view = super.getView(position, null, parent);
        if (view != null) {
            final TextView tvID = (TextView) view.findViewById(R.id.tv_id);
            if (tvID != null) {
                // The ID is parsed from the row's text, so a non-numeric tv_id throws
                // NumberFormatException and the row fails to render.
                DSTAccount dstAcct = DSTMBBPlus.getAccount(Integer.parseInt(tvID.getText().toString()));
                // The account is given this row view and the fragment before the task runs, so the
                // load can update this row.
                dstAcct.setParents(view, _parentFragment);
                // A new usage load starts on every getView call, including repeated scrolls over
                // the same row.
                new LoadUsageTask().execute(dstAcct);

                // Offline rows hide the locked, loading and no-data panels and show only the
                // no-network panel; online rows leave loading and no-data to the usage load.
                if (GenUtils.isOnline(DSTMBBPlus.getInstance())) {
                    view.findViewById(R.id.lay_account_no_network).setVisibility(View.GONE);
                    // A locked account hides the loading panel, so the long-press check below
                    // treats the row as loaded.
                    if (dstAcct.getIsLocked()) {
                        view.findViewById(R.id.lay_account_locked).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.lay_loading_usage).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.lay_account_locked).setVisibility(View.GONE);
                    }
                } else {
                    view.findViewById(R.id.lay_account_locked).setVisibility(View.GONE);
                    view.findViewById(R.id.lay_loading_usage).setVisibility(View.GONE);
                    view.findViewById(R.id.lay_account_no_data).setVisibility(View.GONE);
                    view.findViewById(R.id.lay_account_no_network).setVisibility(View.VISIBLE);
                }
            }
            // Odd positions take the "evens" colour and even positions the "odds" colour, e.g. the
            // first row (position 0) uses list_item_odds.
            if (position % 2 == 1) {
                view.setBackgroundColor(DSTMBBPlus.getInstance().getResources().getColor(R.color.list_item_evens));
            } else {
                view.setBackgroundColor(DSTMBBPlus.getInstance().getResources().getColor(R.color.list_item_odds));
            }
            // The handler reads tvID when clicked, not when bound, so it resolves to the account
            // the row shows now.
            view.findViewById(R.id.tv_account_locked).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) ((ListFragment) _parentFragment).getActivity()).updateAccountPassword(DSTMBBPlus.getAccount(Integer.parseInt(tvID.getText().toString())));
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Details open only once the loading panel is GONE; otherwise a toast asks the
                    // user to wait.
                    if (view.findViewById(R.id.lay_loading_usage).getVisibility() == View.GONE) {
                        DSTMBBPlus.vibrate();
                        ((MainActivity) ((ListFragment) _parentFragment).getActivity()).showAccountDetails(Integer.parseInt(tvID.getText().toString()));
                    } else {
                        Toast.makeText(DSTMBBPlus.getInstance(), DSTMBBPlus.getInstance().getResources().getString(R.string.wait_account_loading), Toast.LENGTH_LONG).show();
                    }
                    // Returning false leaves the long press unconsumed, so a normal click may
                    // still fire after it.
                    return false;
                }
            });
        }

        return view;
    }
}
