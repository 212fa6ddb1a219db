/*
 * Launches the main activity through Robolectric's full lifecycle and checks its first screen. It
 * expects the accounts fragment in the container, the "Accounts" title, and a start of the monitor
 * service flagged as a manual start.
 */
package com.torrevo.dstmbbplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torrevo.dstmbbplus.activities.MainActivity;
import com.torrevo.dstmbbplus.fragments.AccountsFragment;
import com.torrevo.dstmbbplus.services.DSTMBBMonitorService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TestRule app = AppTestSupport.running();

    @Test
    public void startShowsAccounts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main looper during setup, so the fragment transaction is
        // applied before the container is queried.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AccountsFragment);
        assertEquals("Accounts", activity.getSupportActionBar().getTitle());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(DSTMBBMonitorService.class.getName(), started.getComponent().getClassName());
        // The extra defaults to false here, so the check fails if the activity starts the service
        // without setting ManualStart.
        assertTrue(started.getBooleanExtra("ManualStart", false));
    }
}
