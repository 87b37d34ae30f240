/*
 * Settings screen that edits the shared static fields of ConfigData and saves each change right
 * away. Buttons start Facebook authorization, the Twitter login activity (its tokens come back in
 * onActivityResult) and the spam list screen, while check boxes flip the auto-start and light-off
 * flags. The two seek bars pick an index into the update period table, showing its label as the
 * thumb moves but saving only when the touch is released, at which point a running
 * WatchLinkService is told to reset the matching timer. Controls are set from ConfigData fields,
 * so they show whatever was loaded there before the screen opened.
 */
package com.norvefen.btlink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity extends Activity implements View.OnClickListener {
    /**
     * Request code that lets onActivityResult tell the Twitter login result apart from any other
     * activity result.
     */
    private static final int TWITTER_REQ_CODE = 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.config);
	    
	    // One listener serves every button and check box, and onClick dispatches on the view id.
	    findViewById(R.id.btnFacebook).setOnClickListener(this);
	    findViewById(R.id.btnTwitter).setOnClickListener(this);
	    findViewById(R.id.chkAutoStart).setOnClickListener(this);
	    findViewById(R.id.chkLight).setOnClickListener(this);
	    findViewById(R.id.btnSpam).setOnClickListener(this);
	    
	    SeekBar seekBar = (SeekBar)findViewById(R.id.seekFacebook);
	    seekBar.setOnSeekBarChangeListener(mseekbarChange);
	    seekBar.setProgress(ConfigData.nFacebookUpdateInterval);
	    // The tag carries the TextView that setPeriodBySeekBar writes to. If setProgress fired the
	    // listener before the tag was set, the null tag made that call a no-op, so the explicit
	    // call below is what fills in the label.
	    seekBar.setTag(findViewById(R.id.txtFacebook));
		setPeriodBySeekBar(seekBar, ConfigData.nFacebookUpdateInterval);
	    seekBar = (SeekBar)findViewById(R.id.seekTwitter);
	    seekBar.setOnSeekBarChangeListener(mseekbarChange);
	    seekBar.setProgress(ConfigData.nTwitterUpdateInterval);
	    seekBar.setTag(findViewById(R.id.txtTwitter));
		setPeriodBySeekBar(seekBar, ConfigData.nTwitterUpdateInterval);
	    
	    CheckBox checkBox = (CheckBox)findViewById(R.id.chkAutoStart);
	    checkBox.setChecked(ConfigData.bAutoStart);
	    ((CheckBox)findViewById(R.id.chkLight)).setChecked(ConfigData.bLightOffNoti);
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnFacebook:
			// Facebook sign-in runs as a two-step chain of Handler callbacks. The manager posts
			// itself to the first handler once authorization succeeds, that handler swaps in a
			// second handler and asks for the me page, and the second handler receives the result.
			// Handlers created here on the UI thread bring the SDK callbacks back to it.
			FacebookManager facebook = new FacebookManager(this, this);
			facebook.setResponseHandler(new Handler(){
				@Override
				public void handleMessage(Message msg){
					// The dialog is kept in a field so the inner handler, created later, can
					// dismiss it.
					mprogDlg = ProgressDialog.show(ConfigActivity.this, null, getString(R.string.retrieveUserInfo), false, false);
					FacebookManager facebook = (FacebookManager)msg.obj;
					facebook.setResponseHandler(new Handler(){
						@Override
						public void handleMessage(Message msg){
							// Reached for both success and failure of the page request; on IO and
							// similar errors the response is null and nothing more is shown.
							mprogDlg.dismiss();
							FacebookManager facebook = (FacebookManager)msg.obj;
							String strResp = facebook.getResponse();
							if (strResp != null) {
								boolean bSuccess = false;
								try {
									//parse getting info
									JSONObject jsonObj = new JSONObject(strResp);
									// Only a body with an id and no error key counts as success,
									// so a body whose id is 42 stores 42. Malformed JSON or an
									// error object leaves bSuccess false, and the raw response is
									// shown as a toast.
									if (!jsonObj.has("error")) {
										if (jsonObj.has("id")) {
											ConfigData.strFacebookUserId = jsonObj.getString("id");
											ConfigData.saveConfigData(ConfigActivity.this);
											bSuccess = true;
										}
									}									
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (!bSuccess) Toast.makeText(ConfigActivity.this, strResp, Toast.LENGTH_LONG).show();
							}
						}
					});
					facebook.requestPage("me");
				}
			});
			// The stored token and expiry are cleared before authorizing, so the first handler
			// fires only after a fresh grant; a cancelled or failed grant just shows a toast.
			facebook.resetAuthorize();
			facebook.requestAuthorize();
			break;
		case R.id.btnTwitter:
			Intent intent = new Intent(this, TwitterLoginActivity.class);
			startActivityForResult(intent, TWITTER_REQ_CODE);
			break;
		case R.id.chkAutoStart:
		    // Each check box writes its flag and then saves the whole config at once.
		    ConfigData.bAutoStart = ((CheckBox)findViewById(R.id.chkAutoStart)).isChecked();
		    ConfigData.saveConfigData(this);
			break;
		case R.id.chkLight:
		    ConfigData.bLightOffNoti = ((CheckBox)findViewById(R.id.chkLight)).isChecked();
		    ConfigData.saveConfigData(this);
			break;
		case R.id.btnSpam:
			startSpamActivity();
			break;
		default:
			break;
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == TWITTER_REQ_CODE) {
			if (resultCode == RESULT_OK) {
				// Tokens come back as the extras token and tokenSecret and overwrite any stored
				// pair.
				String strToken = data.getStringExtra("token");
				String strTokenSecret = data.getStringExtra("tokenSecret");
				ConfigData.strTwitterOAuthToken = strToken;
				ConfigData.strTwitterOAuthTokenSecret = strTokenSecret;
				ConfigData.saveConfigData(this);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	    
    /**
     * Turns a seek bar index into a label through ConfigData's minute table. Index 0 gives 0
     * minutes and the manual text, index 3 gives 60 and the minute format, and index 6 gives 240
     * and the hour format with 240 / 60 = 4.
     */
    private void setPeriodBySeekBar(SeekBar seekBar, int nProgress) {
		TextView txtPeriod = (TextView)seekBar.getTag();
		if (txtPeriod != null) {
			String strText;
			int nMin = ConfigData.getUpdateTimerMinutes(nProgress);
			if (nMin == 0) {
				strText = getString(R.string.updateManually);
			}
			else if (nMin <= 60) {
				strText = String.format(getString(R.string.updatePeriodMin), nMin);
			}
			else {
				strText = String.format(getString(R.string.updatePeriodHour), nMin / 60);
			}
			txtPeriod.setText(strText);
		}
    }
    
    private SeekBar.OnSeekBarChangeListener mseekbarChange = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    	// Only the label changes while dragging; saving waits for onStopTrackingTouch.
	    	setPeriodBySeekBar(seekBar, progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Any seek bar other than the Facebook one is treated as the Twitter one. Nothing is
			// saved or sent when the released value equals the stored one.
			int nID = seekBar.getId();
			boolean bChanged = false;
			int nValue = seekBar.getProgress();
			boolean bFacebook = true;
			
			if (nID == R.id.seekFacebook) {
				if (ConfigData.nFacebookUpdateInterval != nValue) {
					ConfigData.nFacebookUpdateInterval = nValue;
					bChanged = true;
					bFacebook = true;
				}
			}
			else {
				if (ConfigData.nTwitterUpdateInterval != nValue) {
					ConfigData.nTwitterUpdateInterval = nValue;
					bChanged = true;
					bFacebook = false;
				}
			}
			if (bChanged) {
			    ConfigData.saveConfigData(ConfigActivity.this);
			    // The service is told which timer changed through EXTRA_FACEBOOK, and only when it
			    // reports itself started, so this screen does not start a stopped service.
			    if (WatchLinkService.bStarted) {
					Intent intent = new Intent(ConfigActivity.this, WatchLinkService.class);
					intent.setAction(WatchLinkService.SET_TIMER_REQ);
					intent.putExtra(WatchLinkService.EXTRA_FACEBOOK, bFacebook);
					startService(intent);
			    }
			}
		}
    	
    };
	
    private ProgressDialog mprogDlg;
    
    private void startSpamActivity()
    {
    	Intent intent = new Intent(this, SpamActivity.class);
    	startActivity(intent);
    }    
}
