package com.norvefen.btlink;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

//==================================================================
// Name    : StartActivity
// Summary : main process . Bring service on / off
//==================================================================
public class StartActivity extends Activity implements View.OnClickListener{
	private TextView mtxtStatus = null;
	private TextView mtxtOut = null;
	private SelfTimer mtimerStatus = null;
	
	private Runnable mrunStatus = new Runnable() {
		@Override
		public void run() {
			String strStatus = "Status\n";
			strStatus += "Service : " + (WatchLinkService.bStarted ? "On" : "Off") + "\n";
			strStatus += "Watch " + (WatchLinkService.bConnected ? "connected" : "not connected");
			mtxtStatus.setText(strStatus);			
		}		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ConfigData.loadConfigData(this);
		startWatchService();
		
		findViewById(R.id.btnHelp).setOnClickListener(this);
		
		mtxtStatus = (TextView)findViewById(R.id.txtStatus);
		mtxtOut = (TextView)findViewById(R.id.txtOut);
		mtxtOut.setText(getText(R.string.howto) + "\n\n" + getText(R.string.verInfo));
		mtxtOut.setTextColor(mtxtOut.getCurrentTextColor());
		
        TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
        try {
			txtVersion.setText("version : " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		mrunStatus.run();
		startStatusTimer();
	}
	
	@Override
	protected void onDestroy() {
		stopStatusTimer();		
		super.onDestroy();
	}
	
    private void startWatchService()  {
    	if (!WatchLinkService.bStarted) {
	        Intent intent = new Intent(this, WatchLinkService.class);
	        startService(intent);
    	}
    }    
	
    private void stopWatchService()  {
    	if (WatchLinkService.bStarted) {
	        Intent intent = new Intent(this, WatchLinkService.class);
	        intent.setAction(WatchLinkService.END_SERVICE_REQ);
	        startService(intent);
    	}
    }
    
    //test code
    public void testproc() {
    	ReceiveData recvData = GmailReader.getLatestUnreadMail("test_user", "YOUR_PASSWORD");
    	if (recvData != null) mtxtOut.setText("OK");
    }	
    
    //=======================================================================
	//for options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.start);
		menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, R.string.stop);
		menu.add(Menu.NONE, Menu.FIRST+2, Menu.NONE, R.string.config);
		menu.add(Menu.NONE, Menu.FIRST+3, Menu.NONE, R.string.refreshSNS);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST: //start
			startWatchService();
			break;
			
		case Menu.FIRST+1: //stop
			stopWatchService();
			break;
			
		case Menu.FIRST+2: //config
			startConfiguration();
			break;
			
		case Menu.FIRST+3: //refresh sns
			refreshSNS();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

    private void startStatusTimer() {
    	mtimerStatus = new SelfTimer(mrunStatus);
    	mtimerStatus.startTimer(2000, true); //every 2 sec
	}
	
	private void stopStatusTimer() {
		mtimerStatus.cancelTimer();
	}	
	
	private void startConfiguration() {
		Intent intent = new Intent(this, ConfigActivity.class);
		startActivity(intent);
	}
	
	private void refreshSNS() {
        if (WatchLinkService.bStarted) {
			Intent intent = new Intent(this, WatchLinkService.class);
			intent.setAction(WatchLinkService.REFRESH_SNS_REQ);
			startService(intent);
        }
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.btnHelp:
			Intent intent = new Intent(this, HelpWebActivity.class);
			startActivity(intent);
		}
	}
}
