package com.norvefen.btlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//==================================================================
// Name    : MailReceiver
// Summary : mail broadcast receiver
//==================================================================
public class MailReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		//test receive data
		String strText = "";
		if (intent.getExtras() == null) return;
		for (String strKey: intent.getExtras().keySet()) {
			strText += strKey + " : ";
			strText += intent.getStringExtra(strKey) + "\n";
			
		}
	}
}
