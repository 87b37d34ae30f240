/*
 * Starts or stops WatchLinkService as the Bluetooth adapter turns on or off. On STATE_ON it
 * reloads ConfigData and starts the service only if auto-start is set and the service is not
 * already running. On STATE_OFF it sends the service an END_SERVICE_REQ action, but only if the
 * service is running.
 */
package com.norvefen.btlink;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BTReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// A missing state extra counts as STATE_OFF, and the turning-on and turning-off states
			// fall through both branches and are ignored.
			int nState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			if(nState == BluetoothAdapter.STATE_ON) {
				startWatchService(context);
			}
			else if(nState == BluetoothAdapter.STATE_OFF) {
				stopWatchService(context);
			}
		}
	}
	
	private void startWatchService(Context context) {
		
		ConfigData.loadConfigData(context);
		
		if(ConfigData.bAutoStart == true && WatchLinkService.bStarted == false) {
			
			 Intent intent = new Intent(context, WatchLinkService.class);
			 context.startService(intent);
		}
	}
	
	private void stopWatchService(Context context) {
		
		if(WatchLinkService.bStarted == false) {
			return;
		}
		
		Intent intent = new Intent(context, WatchLinkService.class);
		intent.setAction(WatchLinkService.END_SERVICE_REQ);
		context.startService(intent);
	}
}
