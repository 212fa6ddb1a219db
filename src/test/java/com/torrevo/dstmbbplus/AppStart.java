/*
 * Launches MainActivity once with a launcher intent against the local portal. It then lets
 * background loads run and prints the action bar title, each visible text under the container, and
 * the latest toast. If the account system property is set, it first adds that account by typing it
 * into the add dialog. Here start and stop are called by hand, with stop in finally so that the
 * portal and executor are shut down even when a step fails. The print and collect helpers walk the
 * view tree and flatten each list row into one line.
 */
package com.torrevo.dstmbbplus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torrevo.dstmbbplus.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app here as the launcher does: MainActivity under Robolectric, with the portal
 * stand-in running on 127.0.0.1 and PortalUrl pointing at it, then prints what the screen shows.
 * With -Daccount=NUMBER:PASSWORD it first adds that account through the menu and the add dialog.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Daccount=7001234:secret1]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppTestSupport.start();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            String account = System.getProperty("account");
            if (account != null) {
                shadowOf(activity).clickMenuItem(R.id.action_add_account);
                AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_add_account") != null);
                DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_add_account");
                // The property is expected as NUMBER:PASSWORD. The text before the first colon
                // fills the number field and the text up to any second colon fills the password; a
                // value with no colon throws on index 1.
                View dialogView = dialog.getView();
                ((TextView) dialogView.findViewById(R.id.et_tel_no)).setText(account.split(":")[0]);
                ((TextView) dialogView.findViewById(R.id.et_password)).setText(account.split(":")[1]);
                dialogView.findViewById(R.id.btnAdd).performClick();
                // The wait ends once the dialog closes or any toast appears, so both an accepted
                // and a refused account end it.
                AppTestSupport.waitFor(() -> !dialog.isAdded() || ShadowToast.getTextOfLatestToast() != null);
            }
            // Gives each account's usage load time to finish
            for (int i = 0; i < 40; i++) {
                // The condition is already true, so each pass just idles the main looper once and
                // then sleeps 50 ms, about 2 s in all.
                AppTestSupport.waitFor(() -> true);
                Thread.sleep(50);
            }

            System.out.println("=== " + activity.getSupportActionBar().getTitle() + " ===");
            print(activity.findViewById(R.id.container), "");
            if (ShadowToast.getTextOfLatestToast() != null)
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        } finally {
            AppTestSupport.stop();
        }
    }

    /** Prints each visible text, one line per list row. */
    private static void print(View view, String indent) {
        // A hidden view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // AbsListView is checked before ViewGroup because it is one. Each row's visible texts are
        // joined with " | " on one line, indented two spaces more than the list.
        if (view instanceof AbsListView) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(((ViewGroup) view).getChildAt(i), texts);
                System.out.println(indent + "  " + String.join(" | ", texts));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    /**
     * Gathers the non-empty texts in depth-first order, skipping hidden subtrees.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        // Runs even after a text was added, so a view that is both a TextView and a ViewGroup
        // contributes its own text and its children's.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
