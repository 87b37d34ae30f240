package com.norvefen.btlink;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

//==================================================================
// Name    : HelpWebActivity
// Summary : show how-to page
//==================================================================
public class HelpWebActivity extends Activity {
	static public final String strUrlName = "howto.html";
	public final String strUrlPrefix = "file:///android_asset" + "/html/";
	private WebView mwebView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    mwebView = new WebView(this);
	    mwebView.loadUrl(strUrlPrefix + strUrlName);
	    setContentView(mwebView);
	    mwebView.setInitialScale(100);
	    WebSettings webSet = mwebView.getSettings();
	    webSet.setSupportZoom(true);
	    webSet.setBuiltInZoomControls(true);
	}
}
