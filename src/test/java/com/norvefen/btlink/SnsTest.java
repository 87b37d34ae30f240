/*
 * Runs the Twitter and Facebook paths against the local SnsStandInServer. The server's port comes
 * from the facebook.graph.url property, and its responses are files in a temporary directory that
 * each test writes before acting. Twitter login goes through TwitterLoginActivity's WebView and
 * PIN scraping. Both feeds are read by WatchLinkService after REFRESH_SNS_REQ and announced to the
 * watch as -MSGI lines, and a Facebook session error clears the stored token.
 */
package com.norvefen.btlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.fendevo.app.twitter.STATICVALUES;
import com.norvefen.btlink.standin.SnsStandInServer;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/** Twitter and Facebook through the stand-in server that the pom's settings point at. */
public class SnsTest extends LinkTestBase {
	/**
	 * Shared by every test in the class, so files written by an earlier test stay until they are
	 * overwritten.
	 */
	private static File data;
	private static SnsStandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		data = Files.createTempDirectory("sns").toFile();
		server = new SnsStandInServer(URI.create(System.getProperty("facebook.graph.url")).getPort(), data);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Paths are relative to data, for example me/feed.json, and missing parent directories are
	 * made first.
	 */
	private static void write(String strPath, String strBody) throws Exception {
		File file = new File(data, strPath);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), strBody);
	}

	private static String fetch(String strUrl) throws Exception {
		return new String(new URL(strUrl).openStream().readAllBytes());
	}

	/**
	 * Formats the current time plus nMinutes in the given pattern, so each status and post can be
	 * placed relative to the others.
	 */
	private static String later(String strPattern, int nMinutes) {
		return new SimpleDateFormat(strPattern, Locale.US).format(new Date(System.currentTimeMillis() + nMinutes * 60000L));
	}

	/** Logs in as the browser would and returns the result that TwitterLoginActivity ends with. */
	private ShadowActivity twitterLogin(Intent intent, boolean bRightPin) throws Exception {
		// setup starts the login, and waitFor lets the request-token task finish until the WebView
		// has loaded the authorization URL.
		TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, intent).setup().get();
		WebView web = login.findViewById(R.id.webView);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String strUrl = shadowOf(web).getLastLoadedUrl();
		// A link to another address is overridden, so the WebView stays on the authorization page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/");
		assertEquals(strUrl, shadowOf(web).getLastLoadedUrl());
		// Once the page finishes, the activity loads a javascript URL that passes the oauth_pin
		// element's inner HTML to GETPINNUMBER.
		shadowOf(web).getWebViewClient().onPageFinished(web, strUrl);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("GETPINNUMBER.showHTML(document.getElementById('oauth_pin').innerHTML)"));
		String strPage = fetch(strUrl);
		// The page is fetched directly to get that inner HTML: everything after the 12-character
		// "oauth_pin"> marker up to the first </div>.
		String strInner = strPage.substring(strPage.indexOf("\"oauth_pin\">") + 12, strPage.indexOf("</div>"));
		// Putting x before the PIN digits makes the token exchange fail, so the activity ends with
		// RESULT_CANCELED.
		if (!bRightPin) strInner = strInner.replace("<code>", "<code>x");
		((TwitterLoginActivity.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("GETPINNUMBER")).showHTML(strInner);
		waitFor(login::isFinishing);
		return shadowOf(login);
	}

	@Test
	public void twitterLoginGivesConfigTheTokens() throws Exception {
		ConfigData.loadConfigData(context);
		ConfigActivity config = Robolectric.setupActivity(ConfigActivity.class);
		config.findViewById(R.id.btnTwitter).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(config).getNextStartedActivityForResult();

		ShadowActivity login = twitterLogin(forResult.intent, true);
		assertEquals(Activity.RESULT_OK, login.getResultCode());
		// The successful result goes back to ConfigActivity, which saves the token and secret. A
		// token is digits, a dash, then word characters.
		shadowOf(config).receiveResult(forResult.intent, login.getResultCode(), login.getResultIntent());
		String strToken = login.getResultIntent().getStringExtra("token");
		String strSecret = login.getResultIntent().getStringExtra("tokenSecret");
		assertTrue(strToken, strToken.matches("\\d+-\\w+"));

		// The failed login is fed back too, yet the stored tokens must still be those of the first
		// login.
		login = twitterLogin(forResult.intent, false);
		assertEquals(Activity.RESULT_CANCELED, login.getResultCode());
		shadowOf(config).receiveResult(forResult.intent, login.getResultCode(), login.getResultIntent());
		ConfigData.loadConfigData(context);
		assertEquals(strToken, ConfigData.strTwitterOAuthToken);
		assertEquals(strSecret, ConfigData.strTwitterOAuthTokenSecret);
	}

	/**
	 * Builds a timeline status in Twitter's JSON form. The user id is the status id plus 100, and
	 * the screen name is u followed by the status id.
	 */
	private static String status(long nId, String strText, String strName, int nMinutes) {
		return "{\"id\":" + nId + ",\"created_at\":\"" + later("EEE MMM dd HH:mm:ss Z yyyy", nMinutes) + "\",\"text\":\"" + strText
				+ "\",\"in_reply_to_screen_name\":null,\"user\":{\"id\":" + (nId + 100) + ",\"name\":\"" + strName + "\",\"screen_name\":\"u" + nId + "\"}}";
	}

	@Test
	public void twitterNewsReachesTheWatch() throws Exception {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(STATICVALUES.consumerKey, STATICVALUES.consumerSecret);
		RequestToken requestToken = twitter.getOAuthRequestToken();
		// The PIN is scraped from the authorization page the same way, and the access token
		// obtained outside the app is saved so the service can read the timeline.
		String strPin = fetch(requestToken.getAuthorizationURL()).replaceAll("(?s).*<code>(\\d+)</code>.*", "$1");
		AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, strPin);
		ConfigData.loadConfigData(context);
		ConfigData.strTwitterOAuthToken = accessToken.getToken();
		ConfigData.strTwitterOAuthTokenSecret = accessToken.getTokenSecret();
		ConfigData.saveConfigData(context);
		write("1/statuses/friends_timeline.json", "[" + status(2, "Running late", "Sora", 60) + "," + status(1, "Morning", "Dae", 30) + "]");
		startService(new Intent(context, WatchLinkService.class));
		connectWatch();

		request(WatchLinkService.REFRESH_SNS_REQ, "", "");
		// Of the two statuses, only the later one (60 minutes ahead) is delivered. The watch gets
		// one -MSGI:0,1 line, and the received list holds that status at index 0 with the Twitter
		// prefix.
		waitFor(() -> fromService.toString().equals("\r\n-MSGI:0,1\r\n"));
		assertEquals("Twitter : ", received().get(0).getPrefix());
		assertEquals("Sora", received().get(0).getName());
		assertEquals("Running late", received().get(0).getData());

		write("1/statuses/friends_timeline.json", "[" + status(3, "On my way", "Dae", 90) + "]");
		// Idling the main looper through 240 minutes of scheduled time lets the service's update
		// timer read the new timeline file.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(240));
		// The first status was read above, so one is unread again.
		waitFor(() -> fromService.toString().equals("\r\n-MSGI:0,1\r\n\r\n-MSGI:0,1\r\n"));
		assertEquals("On my way", received().get(0).getData());
	}

	@Test
	public void facebookLoginKeepsTheUserId() throws Exception {
		// The user id comes from me.json. Without an id, the body itself is shown as a toast, as
		// the second click below checks.
		write("me.json", "{\"id\":\"100001\",\"name\":\"Watch Owner\"}");
		ConfigActivity config = Robolectric.setupActivity(ConfigActivity.class);
		config.findViewById(R.id.btnFacebook).performClick();
		waitFor(() -> "100001".equals(ConfigData.strFacebookUserId));
		assertTrue(ConfigData.strFacebookAuthToken.length() > 0);

		write("me.json", "{\"name\":\"Watch Owner\"}");
		config.findViewById(R.id.btnFacebook).performClick();
		waitFor(() -> "{\"name\":\"Watch Owner\"}".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String post(String strName, String strMessage, int nMinutes, String strComments) {
		return "{\"from\":{\"name\":\"" + strName + "\",\"id\":\"7\"},\"message\":\"" + strMessage + "\",\"created_time\":\""
				+ later("yyyy-MM-dd'T'HH:mm:ss'+0000'", nMinutes) + "\"" + (strComments == null ? "" : ",\"comments\":" + strComments) + "}";
	}

	@Test
	public void facebookNewsReachesTheWatchUntilTheSessionExpires() throws Exception {
		ConfigData.loadConfigData(context);
		ConfigData.strFacebookAuthToken = "token-1";
		ConfigData.saveConfigData(context);
		// The feed holds an older post and a later one whose comment is later still. The watch
		// gets the comment's author and text, not either post.
		write("me/feed.json", "{\"data\":[" + post("Dae", "Old news", 60, null) + ","
				+ post("Mina", "Lunch?", 24 * 60, "{\"data\":[" + post("Jun", "Count me in", 25 * 60, null) + "]}") + "]}");
		startService(new Intent(context, WatchLinkService.class));
		connectWatch();

		request(WatchLinkService.REFRESH_SNS_REQ, "", "");
		waitFor(() -> fromService.toString().equals("\r\n-MSGI:0,1\r\n"));
		assertEquals("Facebook : ", received().get(0).getPrefix());
		assertEquals("Jun", received().get(0).getName());
		assertEquals("Count me in", received().get(0).getData());

		// A code 190 OAuthException with an expired-session message makes the next refresh clear
		// strFacebookAuthToken, and the cleared token is saved.
		write("me/feed.json", "{\"error\":{\"message\":\"Error validating access token: Session has expired at unix time 1.\",\"type\":\"OAuthException\",\"code\":190}}");
		request(WatchLinkService.REFRESH_SNS_REQ, "", "");
		waitFor(() -> ConfigData.strFacebookAuthToken.isEmpty());
		ConfigData.loadConfigData(context);
		assertEquals("", ConfigData.strFacebookAuthToken);
	}
}
