/*
 * Wraps the Facebook SDK session for sign-in and Graph page requests, keeping the access token and
 * expiry in ConfigData so they outlive the process. Callers set a Handler, then call
 * requestAuthorize or requestPage. On completion the manager sends itself to that Handler as the
 * message object, and the receiver reads getResponse. Swapping the Handler between calls is how
 * one instance chains authorization into a page request. An auth-related error in a page response
 * clears the stored token.
 */
package com.norvefen.btlink;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookManager {
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	private Facebook mFacebook;
	private Context mContext;
	private Activity mActivity;
	/**
	 * Must be set before any callback fires, since notifyToHandler sends to it.
	 */
	private Handler mhandler = null;
	private String strResponse = null;
	private boolean bReqResult = false;
	private AsyncFacebookRunner masyncfbRun;
	
	public FacebookManager(Context context, Activity activity) {
		// The SDK session starts from whatever token and expiry ConfigData holds, so requests can
		// run on a saved login.
		mFacebook = Facebook.Instance(FACEBOOK_APP_ID);
		mContext = context;
		mActivity = activity;
		mFacebook.setAccessToken(getToken());
		mFacebook.setAccessExpires(getExpire());
	}

	public void setResponseHandler(Handler handler) {
		mhandler = handler;
	}
	
	private String getToken() {
		return ConfigData.strFacebookAuthToken;
	}
	
	/**
	 * Each setter saves the whole config right away, so a new token and expiry pair takes two
	 * writes.
	 */
	private void setToken(String strToken) {
		ConfigData.strFacebookAuthToken = strToken;
		ConfigData.saveConfigData(mContext);
	}

	public long getExpire() {
		return ConfigData.nFacebookExpire;
	}
	
	private void setExpire(long nExpire) {
		ConfigData.nFacebookExpire = nExpire;
		ConfigData.saveConfigData(mContext);
	}

	public void requestAuthorize() {
		try {
			// Logging out first drops any current session before the authorization dialog opens.
			mFacebook.logout(mContext);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mFacebook.authorize2(mActivity,
				new String[] { "offline_access, publish_stream, email, read_stream" },
				new AuthorizeListener() );
	}
	
	public void resetAuthorize() {
		// Clears both the stored pair and the live session, so later requests carry no token until
		// a new grant.
		ConfigData.nFacebookExpire = ConfigData.DEF_FACEBOOK_EXPIRE;
		ConfigData.strFacebookAuthToken = ConfigData.DEF_FACEBOOK_TOKEN;
		ConfigData.saveConfigData(mContext);
		mFacebook.setAccessExpires(ConfigData.DEF_FACEBOOK_EXPIRE);
		mFacebook.setAccessToken(ConfigData.DEF_FACEBOOK_TOKEN);
	}
	
	public void requestPage(String strPage) {
	    // Results from an earlier request are cleared first, so getResponse reflects only this
	    // one.
	    bReqResult = false;
	    strResponse = null;
	    masyncfbRun = new AsyncFacebookRunner(mFacebook);
		masyncfbRun.request(strPage, new AsyncFacebookRunner.RequestListener() {

			@Override
			public void onComplete(String response, Object state) {
			    // bReqResult is set only on this path; every error callback below leaves the
			    // response null and still notifies.
			    bReqResult = true;
			    strResponse = response;
			    onCompleteErrorHandling(response);
		        notifyToHandler();
			}
			
			public void onCompleteErrorHandling(String response) {
				// Expired, invalidated and deauthorized tokens each clear the stored authorization
				// before the handler runs; other or unrecognised errors leave it in place.
				FacebookStatus.ERROR_CODE fbErrCode = FacebookStatus.parseFacebookError(response);
				
				if (fbErrCode != FacebookStatus.ERROR_CODE.OAUTHORITY_ERROR_UNDEFINED) {
					if (fbErrCode == FacebookStatus.ERROR_CODE.OAUTHORITY_ERROR_TOKEN_EXPIRED) {
						resetAuthorize();
					} else if (fbErrCode == FacebookStatus.ERROR_CODE.OAUTHORITY_ERROR_TOKEN_INVALIDATED) {
						resetAuthorize();
					} else if (fbErrCode == FacebookStatus.ERROR_CODE.OAUTHORITY_ERROR_APP_DEAUTHORIZED) {
						resetAuthorize();
					}
				}
			}

			@Override
			public void onIOException(IOException e, Object state) {
		        notifyToHandler();
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
		        notifyToHandler();
			}

			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
		        notifyToHandler();
				
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
		        notifyToHandler();
				
			}
		});
	}
	    
	public class AuthorizeListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {
			if (isCompleteError(values)) {
				completeErrorHandle(values);
			} else {
				// After the dialog the SDK holds the new token, and it and its expiry are copied
				// into ConfigData before the handler is told.
				String strToken = mFacebook.getAccessToken();
				setToken(strToken);
				setExpire(mFacebook.getAccessExpires());
				notifyAuthorizeResult("Authorized");
		        notifyToHandler();
			}
	    }

		public boolean isCompleteError(Bundle values) {
			return false;
		}
		
		public void completeErrorHandle(Bundle values) {
			;
		}
		
		/**
		 * Failures only show a toast, and the handler is not notified.
		 */
		public void onFacebookError(FacebookError e) {
			notifyAuthorizeResult("Not authorized : facebookerror");
	    }
		public void onError(DialogError e) {
			notifyAuthorizeResult("Not authorized : error");
	    }
		public void onCancel() {
			notifyAuthorizeResult("Not authorized : canceled");
		}
	}
	
	private void notifyAuthorizeResult(String strMsg){
		Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT ).show();
	}
	
	public String getResponse(){
		return strResponse;
	}
	
	public boolean getReqResult(){
		return bReqResult;
	}

	public void notifyToHandler() {
		// what is 0 and obj is this manager, which receivers cast back to read the response.
		Message msg = Message.obtain(mhandler, 0, this);
		mhandler.sendMessage(msg);
	}
}
