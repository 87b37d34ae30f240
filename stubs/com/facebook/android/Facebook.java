/*
 * Stand-in for the old Facebook Android SDK's Facebook class, which no served package holds. Only
 * the members that FacebookManager calls. authorize2 is a sign-in stand-in: it shows no dialog and
 * signs in at once with a token of its own making. request() does a real HTTP GET against the
 * Graph base address in the system property facebook.graph.url.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Facebook {
	public static final String GRAPH_BASE_URL = "https://graph.facebook.com/";
	private static final long SIGN_IN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
	private static final Map<String, Facebook> mapInstances = new HashMap<String, Facebook>();

	private final String strAppId;
	private String strAccessToken = null;
	private long nAccessExpires = 0;

	/** One shared instance per app id. */
	public static synchronized Facebook Instance(String strAppId) {
		Facebook facebook = mapInstances.get(strAppId);
		if (facebook == null) {
			facebook = new Facebook(strAppId);
			mapInstances.put(strAppId, facebook);
		}
		return facebook;
	}

	private Facebook(String strAppId) {
		this.strAppId = strAppId;
	}

	public String getAccessToken() { return strAccessToken; }
	public void setAccessToken(String strToken) { strAccessToken = strToken; }
	public long getAccessExpires() { return nAccessExpires; }
	public void setAccessExpires(long nTime) { nAccessExpires = nTime; }

	public String logout(Context context) throws MalformedURLException, IOException {
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	public void authorize2(Activity activity, String[] permissions, DialogListener listener) {
		setAccessToken(strAppId + "|" + UUID.randomUUID());
		setAccessExpires(System.currentTimeMillis() + SIGN_IN_LIFETIME);
		Bundle values = new Bundle();
		values.putString("access_token", strAccessToken);
		values.putString("expires_in", Long.toString(SIGN_IN_LIFETIME / 1000));
		listener.onComplete(values);
	}

	/** GETs graphPath with the access token and returns the body, error replies included. */
	String request(String graphPath) throws MalformedURLException, IOException {
		String strUrl = System.getProperty("facebook.graph.url", GRAPH_BASE_URL) + graphPath;
		if (strAccessToken != null && strAccessToken.length() != 0) {
			strUrl += (graphPath.indexOf('?') == -1 ? "?" : "&") + "access_token=" + URLEncoder.encode(strAccessToken, "UTF-8");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		try {
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}
}
