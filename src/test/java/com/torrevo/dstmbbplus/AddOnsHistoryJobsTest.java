/*
 * Drives the Add-ons and History screens of MainActivity end to end under Robolectric, against the
 * local portal that AppTestSupport starts before each test and stops after it. Each test stores
 * accounts straight into the app's state and launches the activity. It then opens a screen by
 * drawer position (1 for Add-ons, 2 for History), taps the first account's group, and polls the
 * main looper with waitFor until background loads have drawn the rows. Purchase results are
 * steered by the shared portal's paid flag, and the network state by setOnline, both set before
 * the action they affect.
 */
package com.torrevo.dstmbbplus;

import static com.torrevo.dstmbbplus.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrevo.dstmbbplus.activities.HistoryDetailActivity;
import com.torrevo.dstmbbplus.activities.MainActivity;
import com.torrevo.dstmbbplus.adapters.HistoryHeaderListAdapter;
import com.torrevo.dstmbbplus.fragments.HistoryListingFragment;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.helpers.DSTMBBHelper;
import com.torrevo.dstmbbplus.helpers.DSTMBBLogin;
import com.torrevo.dstmbbplus.objects.DSTHistoryHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The Add-ons and History screens' jobs from the app's start: list, buy, months and month detail.
 */
@RunWith(RobolectricTestRunner.class)
public class AddOnsHistoryJobsTest {
    /**
     * Runs AppTestSupport.start before and stop after every test, so each test gets reset app
     * statics, a new portal over a fresh copy of the data file, and a new single-thread executor
     * for the app's AsyncTasks.
     */
    @Rule
    public final TestRule app = AppTestSupport.running();

    private static ExpandableListView openScreen(MainActivity activity, int position) {
        selectDrawerItem(activity, position);
        // The cast holds only while the chosen screen puts an ExpandableListView under
        // android.R.id.list.
        return (ExpandableListView) activity.findViewById(android.R.id.list);
    }

    /** Taps the first account's group and waits for its rows to load. */
    private static View expandFirstGroup(ExpandableListView list, BooleanSupplier loaded) throws InterruptedException {
        // Clicks the header view at position 0 with id 0, which expands the first account's group.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The && short-circuits, so the caller's condition is only evaluated once a child row
        // exists, and lambdas can safely call getChildAt(1).
        waitFor(() -> list.getChildCount() > 1 && loaded.getAsBoolean());
        // Index 1 is the first child row, drawn directly under the expanded first group header.
        return list.getChildAt(1);
    }

    /** The screen opened offline shows its no-network panel; a tap on it online retries. */
    private static void retryOffline(MainActivity activity, int position, int panelId) {
        // The caller must already be offline, so the screen opens on its no-network panel.
        openScreen(activity, position);
        View noData = activity.findViewById(panelId);
        assertEquals(View.VISIBLE, noData.getVisibility());
        setOnline(true);
        // The panel is hidden by the click itself, since the check right after it runs without
        // waiting on the looper.
        noData.performClick();
        assertEquals(View.GONE, noData.getVisibility());
    }

    /**
     * Returns a String so that assertEquals compares by value rather than against the
     * CharSequence.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void addOnsScreenListsTheAccountsAddOns() throws Exception {
        storeAccount(TEL, PASSWORD);
        MainActivity activity = launch();
        ExpandableListView list = openScreen(activity, 1);
        // The action bar title is title_section2, and the group header shows the stored number.
        assertEquals(activity.getString(R.string.title_section2), activity.getSupportActionBar().getTitle());
        assertEquals(TEL, text(list.getChildAt(0), R.id.lblListHeader));

        // Waits for a non-empty name rather than for the row alone, so the assertions read the
        // loaded add-on.
        View row = expandFirstGroup(list, () -> !text(list.getChildAt(1), R.id.tv_addon_name).isEmpty());
        assertEquals("Weekend 1GB", text(row, R.id.tv_addon_name));
        assertEquals("1 GB to use over the weekend", text(row, R.id.tv_addon_description));
        // Here the price carries a dollar sign; the buy dialog later shows the same price without
        // one.
        assertEquals("$5.0", text(row, R.id.tv_addon_price));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_buy).getVisibility());
    }

    @Test
    public void addOnsScreenShowsNoneOfflineAndNoAccount() throws Exception {
        MainActivity activity = launch();
        openScreen(activity, 1);
        // With no account stored, the empty view is shown, and tapping it opens the dialog tagged
        // fragment_add_account.
        activity.findViewById(android.R.id.empty).performClick();
        assertNotNull(dialog(activity));
        dialog(activity).dismiss();

        // A wrong password while offline means the screen first shows the no-network panel, and
        // after the retry the group row shows the no-add-ons panel with its loading panel hidden.
        storeAccount(TEL, "wrong");
        setOnline(false);
        retryOffline(activity, 1, R.id.lay_add_on_no_data);

        ExpandableListView retried = (ExpandableListView) activity.findViewById(android.R.id.list);
        View row = expandFirstGroup(retried, () -> retried.getChildAt(1).findViewById(R.id.lay_no_add_ons).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.findViewById(R.id.lay_loading_add_ons).getVisibility());
    }

    @Test
    public void buyIsRefusedUnpaidAndAcceptedWhenPaid() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        MainActivity activity = launch();
        ExpandableListView list = openScreen(activity, 1);
        expandFirstGroup(list, () -> !text(list.getChildAt(1), R.id.tv_addon_name).isEmpty());

        // Buy opens the purchase dialog under the same fragment_add_account tag that dialog()
        // looks up.
        list.getChildAt(1).findViewById(R.id.btn_buy).performClick();
        DialogFragment dialog = dialog(activity);
        assertEquals("Weekend 1GB", text(dialog.getView(), R.id.tv_addon_name));
        assertEquals("1 GB to use over the weekend", text(dialog.getView(), R.id.tv_addon_description));
        assertEquals("5.0", text(dialog.getView(), R.id.tv_addon_price));
        // portal.paid starts false, so the purchase is refused: the dialog closes, a failure toast
        // shows, and the usage stats still hold only one entry.
        dialog.getView().findViewById(R.id.btnAdd).performClick();
        waitFor(() -> !dialog.isAdded());
        assertEquals(activity.getString(R.string.msg_addon_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DSTMBBHelper.getUsageStats(new DSTMBBLogin(account)).size());

        // From here the portal reports the add-on as paid. The list is read again and its group
        // expanded again before buying.
        portal.paid = true;
        ExpandableListView reloaded = (ExpandableListView) activity.findViewById(android.R.id.list);
        expandFirstGroup(reloaded, () -> !text(reloaded.getChildAt(1), R.id.tv_addon_name).isEmpty());
        reloaded.getChildAt(1).findViewById(R.id.btn_buy).performClick();
        DialogFragment paidDialog = dialog(activity);
        paidDialog.getView().findViewById(R.id.btnAdd).performClick();
        waitFor(() -> !paidDialog.isAdded());
        assertEquals(activity.getString(R.string.msg_addon_purchase_successful), ShadowToast.getTextOfLatestToast());
        // A paid purchase adds the add-on as the second usage entry, at index 1.
        assertEquals("Weekend 1GB", DSTMBBHelper.getUsageStats(new DSTMBBLogin(account)).get(1).getPlanName());
    }

    @Test
    public void purchaseEndingAfterRotationIsStillTold() throws Exception {
        storeAccount(TEL, PASSWORD);
        // The controller is kept so that the activity can be recreated while the purchase is in
        // flight.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ExpandableListView list = openScreen(activity, 1);
        expandFirstGroup(list, () -> !text(list.getChildAt(1), R.id.tv_addon_name).isEmpty());
        list.getChildAt(1).findViewById(R.id.btn_buy).performClick();
        DialogFragment dialog = dialog(activity);
        // Blocks the single background thread before the tap, so the purchase task is queued but
        // cannot run until after the recreate.
        CountDownLatch hold = holdTasks();
        dialog.getView().findViewById(R.id.btnAdd).performClick();

        controller.recreate();
        // Releasing the latch and draining the executor lets the purchase finish, and idling the
        // main looper then delivers its result.
        hold.countDown();
        finishTasks();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog captured before recreation is gone, and the failure toast still shows, since
        // paid stayed false.
        assertFalse(dialog.isAdded());
        assertEquals(activity.getString(R.string.msg_addon_purchase_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyGroupWithoutRowsExpands() throws Exception {
        storeAccount(TEL, PASSWORD);
        MainActivity activity = launch();
        ExpandableListView list = openScreen(activity, 2);
        // Only the second account has an entry, and that entry is an empty list. TEL has none, so
        // both kinds of group with no rows are expanded.
        HashMap<String, List<DSTHistoryHeader>> rows = new HashMap<>();
        rows.put("7000002", new ArrayList<DSTHistoryHeader>());
        list.setAdapter(new HistoryHeaderListAdapter(activity, Arrays.asList(TEL, "7000002"), rows,
                (HistoryListingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)));
        assertTrue(list.expandGroup(0));
        assertTrue(list.expandGroup(1));
    }

    @Test
    public void historyMonthOpensItsDetailPages() throws Exception {
        DSTAccount account = storeAccount(TEL, PASSWORD);
        MainActivity activity = launch();
        ExpandableListView list = openScreen(activity, 2);
        assertEquals(activity.getString(R.string.title_section3), activity.getSupportActionBar().getTitle());
        // More than three children means the header plus at least three month rows are drawn, and
        // index 2 is the second month.
        expandFirstGroup(list, () -> list.getChildCount() > 3);
        View november = list.getChildAt(2);
        assertEquals("November 2026", text(november, R.id.tv_history_month));
        assertEquals("6264.50 MB", text(november, R.id.tv_history_usage));

        // The tap records a start of HistoryDetailActivity whose int extra ID holds the account's
        // id; 0 is read if the extra is absent.
        november.findViewById(R.id.lay_detail).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(account.getID(), intent.getIntExtra("ID", 0));
        // The detail activity is built by hand from the recorded intent.
        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, intent).setup().get();
        waitFor(() -> detail.findViewById(android.R.id.list) != null);
        ListView rows = detail.findViewById(android.R.id.list);
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals("Email", text(rows.getChildAt(1), R.id.tv_service_type));
        assertEquals("120.50", text(rows.getChildAt(1), R.id.tv_bundle_data));
        assertEquals(Typeface.BOLD, ((TextView) rows.getChildAt(2).findViewById(R.id.tv_service_type)).getTypeface().getStyle());

        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // Moves to the second page without a smooth scroll.
        pager.setCurrentItem(1, false);
        waitFor(() -> detail.findViewById(R.id.tv_addons_purchased) != null);
        // The page swiped away is shrunk by the ZoomOutPageTransformer
        assertEquals(0.85f, ((View) rows.getParent()).getScaleX(), 0.001f);
        assertEquals("None", text(detail.findViewById(R.id.pager), R.id.tv_addons_purchased));

        // Built with no intent extras, the detail activity is already finishing right after setup.
        assertTrue(Robolectric.buildActivity(HistoryDetailActivity.class).setup().get().isFinishing());
    }

    @Test
    public void historyShowsNoneAndOffline() throws Exception {
        storeAccount(NO_USAGE_TEL, "secret3");
        // Going offline before launch makes the History screen open on its no-network panel.
        setOnline(false);
        MainActivity activity = launch();
        retryOffline(activity, 2, R.id.lay_history_no_data);

        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        // After the retry, the account with no usage shows the no-history panel instead of month
        // rows.
        expandFirstGroup(list, () -> list.getChildAt(1).findViewById(R.id.lay_no_history).getVisibility() == View.VISIBLE);
    }
}
