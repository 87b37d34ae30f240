/*
 * Runs a Twitter OAuth PIN login inside a WebView and returns the access token to the calling
 * activity. onCreate starts RequestTokenAsyncTask, which reports back through mHandler. A request
 * token (what 1) loads the authorization page and registers a JavaScript bridge. After each page
 * finishes, the page's oauth_pin element is sent to the bridge, and the parsed PIN is passed to
 * OAuthTokenAsyncTask. Its access token (what 2) becomes the activity result, while what 0
 * cancels. The twitter instance, requestToken and mHandler are shared across these steps.
 */
package com.norvefen.btlink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendevo.app.twitter.OAuthTokenAsyncTask;
import com.fendevo.app.twitter.RequestTokenAsyncTask;
import com.fendevo.app.twitter.STATICVALUES;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterLoginActivity extends Activity{
	
	WebView webView;
	RequestToken requestToken;
	AccessToken accessToken;
	Twitter twitter;
	String pin=null;
	String accTok;
	String accTokSec;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitterloginactivity);
		webView = (WebView)findViewById(R.id.webView);
		webView.setWebViewClient(new CallBack());
		webView.getSettings().setJavaScriptEnabled(true);
		
		twitter = new TwitterFactory().getInstance();
		
		RequestTokenAsyncTask twitTask = new RequestTokenAsyncTask(this,twitter,mHandler);
		twitTask.execute(new String[]{STATICVALUES.consumerKey,STATICVALUES.consumerSecret});
	
	}
	
	// Takes the first seven characters of the sixth '>'-separated segment of the PIN page HTML
	public String parserNumber(String s)
	{
	   String[] parsingStr = s.split(">");
	   // Index 5 must exist and hold at least seven characters, or an index exception is thrown.
	   // For example, "a>b>c>d>e>1234567<" gives segment "1234567<" and returns "1234567".
	   return parsingStr[5].substring(0,7);
	}
	
	/**
	 * Receives results from both async tasks: 0 cancels, 1 carries a RequestToken and 2 carries an
	 * AccessToken.
	 */
	public Handler mHandler = new Handler() {
	    public void handleMessage(Message msg) {  
	     
	        switch (msg.what) {
	        
	        case 0:
	        
	            setResult(RESULT_CANCELED);
	            finish();
	           
	        break;
	        
	        case 1:
	        	requestToken = (RequestToken)msg.obj;
	 		    webView.loadUrl(requestToken.getAuthorizationURL());
	 		    // Registers the bridge that the script injected in onPageFinished calls.
	 		    webView.addJavascriptInterface(new MyJavaScriptInterface(), "GETPINNUMBER");
	 		    
	        break;	        
	    	
	        case 2:
	        	
	        	accessToken = (AccessToken)msg.obj;
	        	
	        	// Reuses the launching intent as the result, so its existing extras go back along
	        	// with the token, secret and screen name.
	        	Intent resIntent = getIntent();
	        	resIntent.putExtra("token", accessToken.getToken());
	        	resIntent.putExtra("tokenSecret", accessToken.getTokenSecret());
	        	resIntent.putExtra("nick", accessToken.getScreenName());
                
	     	    setResult(RESULT_OK, resIntent);
	        	finish();
	        	
	        	break;
	        	
	        default: break;	
	        }
	    }
	};
	
	class MyJavaScriptInterface{
		
		public void showHTML(String html){
			// Empty or null content returns early without starting a token exchange.
			if(html == null || html.equals("") ) return ;
			
			final String realpin = parserNumber(html);
			try{
	         	// The task is started through runOnUiThread because bridge methods are called on a
	         	// WebView background thread, not the UI thread.
	         	runOnUiThread(new Runnable(){
	         		@Override
	         		public void run() {
	                    OAuthTokenAsyncTask oAtTask = new OAuthTokenAsyncTask(TwitterLoginActivity.this,twitter,mHandler);
     	    		    oAtTask.execute(new String[]{requestToken.getToken(),requestToken.getTokenSecret(),realpin});
	         		}
	         	});
	         	
	         	 
	         
	        }catch(Exception e){}
		}
	}
	
	private class CallBack extends WebViewClient{
		/**
		 * One dialog is shared by all page loads: it is shown when a page starts and dismissed
		 * when it finishes.
		 */
		ProgressDialog dialog = new ProgressDialog(TwitterLoginActivity.this);
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only the authorization site's pages are loaded, as GETPINNUMBER is open to their scripts.
			if (Uri.parse(requestToken.getAuthorizationURL()).getHost().equals(Uri.parse(url).getHost())) {
				view.loadUrl(url);
			}
			// Returning true stops the WebView's own navigation, so a URL with a different host is
			// never loaded.
			return true;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			dialog.setMessage("Loading page . . .");
            if (!dialog.isShowing())
            {
                try {
                    dialog.show();
                }
                catch (Exception ex) {  }
            }
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dialog.dismiss();
			// Sends the inner HTML of the element with id oauth_pin to the bridge, which parses
			// the PIN and requests the access token.
			view.loadUrl("javascript:window.GETPINNUMBER.showHTML(document.getElementById('oauth_pin').innerHTML);");
			
		}
	}
}
