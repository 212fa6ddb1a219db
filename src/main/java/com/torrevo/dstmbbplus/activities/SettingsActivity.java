package com.torrevo.dstmbbplus.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.torrevo.dstmbbplus.R;
import com.torrevo.dstmbbplus.general.ApplicationConstants;
import com.torrevo.dstmbbplus.helpers.DSTAccount;
import com.torrevo.dstmbbplus.state.DSTMBBPlus;
import com.torrevo.dstmbbplus.utils.Expander;

import java.util.Iterator;
import java.util.Map;

/**
 * Edits the stored system settings. Each switch writes its value straight away; monitoring
 * restarts on exit if the refresh interval or AutoStart changed.
 */
public class SettingsActivity extends Activity {
	
	private boolean _hasUpdates = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// create activity
		setContentView(R.layout.activity_settings);
		
		loadFields();
	}

	private void loadFields() {
		// setup bar for changing refresh rate
		SeekBar refreshBar = (SeekBar) findViewById(R.id.seek_refresh_interval);
		final TextView tvRefreshInterval = (TextView) findViewById(R.id.tv_refresh_interval);

		// load max progress & current progress
		if (refreshBar != null) {
			// The seek bar value is an index into REFRESH_INTERVALS, not minutes. Its max is the
			// last index.
			refreshBar.setMax(ApplicationConstants.REFRESH_INTERVALS.size() - 1);

			// Throws NumberFormatException if the stored "RefreshInterval" is missing or not
			// numeric.
			int sysInterval = Integer.parseInt(DSTMBBPlus.getSystemValue("RefreshInterval"));

			// try and locate interval from saved settings
			int proPosition = 0;
			// The loop ends with proPosition equal to the size when the stored value is not in the
			// list, which the check below catches.
			for (int interval : ApplicationConstants.REFRESH_INTERVALS) {
				if (sysInterval == interval)
					break;
				proPosition += 1;
			}

			// if current not located, we default to index 1
			if (proPosition >= ApplicationConstants.REFRESH_INTERVALS.size())
				proPosition = 1;

			// set position of bar
			refreshBar.setProgress(proPosition);
			tvRefreshInterval.setText(String.valueOf(ApplicationConstants.REFRESH_INTERVALS.get(proPosition)));

			// set interval change listener
			refreshBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					tvRefreshInterval.setText(String.valueOf(ApplicationConstants.REFRESH_INTERVALS.get(progress)));
					// Applies the new interval at once on every change, including changes made in
					// code. Monitoring picks it up in onDestroy.
					DSTMBBPlus.setRefreshIntervalMinutes(ApplicationConstants.REFRESH_INTERVALS.get(progress));
					_hasUpdates = true;
				}
			});
		}
		
		
		Switch swtchService = (Switch)findViewById(R.id.swth_use_service);
		swtchService.setChecked(Boolean.parseBoolean(DSTMBBPlus.getSystemValue("AutoStart")));
		swtchService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				DSTMBBPlus.getDBHelper().setSystemVal("AutoStart", String.valueOf(isChecked));
				_hasUpdates = true;
			}
		});
		
		
		Switch swtchNotifications = (Switch)findViewById(R.id.swth_use_notifications);
		swtchNotifications.setChecked(Boolean.parseBoolean(DSTMBBPlus.getSystemValue("display_notifications")));
		// Hides the per-threshold notification options while notifications are off.
		if(!swtchNotifications.isChecked())
			Expander.collapse(findViewById(R.id.lay_noti_detail));
		swtchNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				DSTMBBPlus.getDBHelper().setSystemVal("display_notifications", String.valueOf(isChecked));
				if(isChecked)
					Expander.expand(findViewById(R.id.lay_noti_detail));
				else
					Expander.collapse(findViewById(R.id.lay_noti_detail));
			}
		});
		
		
		// The 90, 75 and 50 switches only save their flags and do not set _hasUpdates, so changing
		// them does not restart monitoring.
		Switch swtch90 = (Switch)findViewById(R.id.swth_use_90_noti);
		swtch90.setChecked(Boolean.parseBoolean(DSTMBBPlus.getSystemValue("noti_90")));
		swtch90.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				DSTMBBPlus.getDBHelper().setSystemVal("noti_90", String.valueOf(isChecked));
			}
		});
		
		Switch swtch75 = (Switch)findViewById(R.id.swth_use_75_noti);
		swtch75.setChecked(Boolean.parseBoolean(DSTMBBPlus.getSystemValue("noti_75")));
		swtch75.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				DSTMBBPlus.getDBHelper().setSystemVal("noti_75", String.valueOf(isChecked));
			}
		});
		
		Switch swtch50 = (Switch)findViewById(R.id.swth_use_50_noti);
		swtch50.setChecked(Boolean.parseBoolean(DSTMBBPlus.getSystemValue("noti_50")));
		swtch50.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				DSTMBBPlus.getDBHelper().setSystemVal("noti_50", String.valueOf(isChecked));
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Restarting monitoring for each account applies the new interval or AutoStart setting.
		if (_hasUpdates) {
			Iterator<Map.Entry<Integer, DSTAccount>> it = DSTMBBPlus.getAccountList().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, DSTAccount> pairs = it.next();
				pairs.getValue().startMonitoring();
			}
		}
	}
}
