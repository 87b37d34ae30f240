/*
 * Resets Bluetooth by turning the adapter off and on again after the user confirms, then makes
 * sure WatchLinkService is running. A receiver registered in startResetBT drives the cycle: each
 * STATE_OFF broadcast switches the adapter back on. STATE_ON unregisters the receiver, closes the
 * progress dialog, starts the service if needed, shows a toast and finishes. Declining or
 * cancelling the prompt just finishes the activity.
 */
package com.norvefen.btlink;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

public class BTResetActivity extends Activity {

	private BroadcastReceiver mbcRecvBT = null;
	private ProgressDialog mprogDlg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blurs the screen behind this activity's window while its dialogs are shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        showResetDialog();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver if the activity ends while a reset is still in progress.
		removeReceiver();
	}
	
	private void showResetDialog() {

		new AlertDialog.Builder(this).setMessage(R.string.reset).setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				startResetBT();
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}
	
	private void startResetBT() {

		mbcRecvBT = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					int nState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
					if(nState == BluetoothAdapter.STATE_ON) {
						removeReceiver();
						// mprogDlg is already set here: the receiver is registered without a
						// Handler, so onReceive runs on the main thread and cannot run until
						// startResetBT, itself called from a click on that thread, has returned.
						mprogDlg.dismiss();
						startWatchService();
						showDoneMessage();
					}
					else if(nState == BluetoothAdapter.STATE_OFF) {
						BluetoothAdapter.getDefaultAdapter().enable();
					}
				}
			}
		};
		
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mbcRecvBT, iFilter);
		
		// An adapter that is already off sends no STATE_OFF, so it is switched on at once.
		if(BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
			BluetoothAdapter.getDefaultAdapter().enable();
		}
		else {
			BluetoothAdapter.getDefaultAdapter().disable();
		}
		// The progress dialog cannot be cancelled, so it stays up until STATE_ON arrives or the
		// activity is destroyed.
		mprogDlg = ProgressDialog.show(this, null, getResources().getString(R.string.nowReset), false, false);
	}

	/**
	 * Nulling the field after unregistering makes a second call, such as the one from onDestroy
	 * after onReceive, do nothing.
	 */
	private void removeReceiver() {
		if(mbcRecvBT != null) {
			unregisterReceiver(mbcRecvBT);
			mbcRecvBT = null;
		}
		
	}
	
	private void startWatchService() {
		
		if(WatchLinkService.bStarted == true) {
			return;
		}
		
		Intent intent = new Intent(this, WatchLinkService.class);
		startService(intent);
	}
	
	private void showDoneMessage() {
		
		Toast.makeText(this, R.string.resetComplete, Toast.LENGTH_LONG).show();
		finish();
	}
	
}
