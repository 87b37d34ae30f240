/*
 * Stand-in for Twitter's API and Facebook's Graph API, which can't be had here: a small HTTP server
 * on 127.0.0.1 that the app reaches only through settings (twitter4j's system properties and
 * facebook.graph.url). It answers from its data folder and from the tokens it issued itself.
 *   POST /oauth/request_token        issues a request token and secret (OAuth 1.0a, PIN flow)
 *   GET  /oauth/authorize?oauth_token  a page whose element "oauth_pin" holds that token's PIN
 *   POST /oauth/access_token         an access token when oauth_verifier is the PIN, else 401
 *   GET  /1/...                      the data file at that path, for an access token it issued
 *   GET  /me, /me/feed, ...          the data file at that path plus ".json", with an access_token;
 *                                    a data file that holds an "error" object answers 400
 * Run: java -cp target/classes com.norvefen.btlink.standin.SnsStandInServer PORT DATA_FOLDER
 */
package com.norvefen.btlink.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnsStandInServer {
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer mServer;
	private final File mDataDir;
	private final SecureRandom mRandom = new SecureRandom();
	/** request token -> { secret, PIN } */
	private final Map<String, String[]> mapRequestTokens = new ConcurrentHashMap<String, String[]>();
	/** access token -> secret */
	private final Map<String, String> mapAccessTokens = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		new SnsStandInServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Stand-in server on 127.0.0.1:" + args[0] + ", data in " + args[1]);
	}

	public SnsStandInServer(int nPort, File dataDir) throws IOException {
		mDataDir = dataDir;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
		mServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String strPath = exchange.getRequestURI().getPath();
		// OAuth parameters come in the Authorization header, oauth_verifier in the form body.
		Map<String, String> params = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		params.putAll(parseOAuthHeader(exchange.getRequestHeaders().getFirst("Authorization")));
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

		if (strPath.equals("/oauth/request_token")) {
			String strToken = newToken();
			String strSecret = newToken();
			mapRequestTokens.put(strToken, new String[] { strSecret, String.format("%07d", mRandom.nextInt(10000000)) });
			reply(exchange, 200, "text/plain", "oauth_token=" + strToken + "&oauth_token_secret=" + strSecret + "&oauth_callback_confirmed=true");
		} else if (strPath.equals("/oauth/authorize")) {
			String[] request = mapRequestTokens.get(String.valueOf(query.get("oauth_token")));
			if (request == null) {
				reply(exchange, 404, "text/html", "<html><body>Unknown request token</body></html>");
			} else {
				reply(exchange, 200, "text/html", "<html><body><h2>Authorize the app</h2><div id=\"oauth_pin\"><p><span>Enter this PIN in the app:</span><kbd><code>"
						+ request[1] + "</code></kbd></p></div></body></html>");
			}
		} else if (strPath.equals("/oauth/access_token")) {
			String[] request = mapRequestTokens.get(String.valueOf(params.get("oauth_token")));
			if (request == null || !request[1].equals(params.get("oauth_verifier"))) {
				reply(exchange, 401, "text/plain", "Invalid request token or PIN");
			} else {
				mapRequestTokens.remove(params.get("oauth_token"));
				// An access token starts with the user id and a dash, as twitter4j expects.
				long nUserId = mapAccessTokens.size() + 1;
				String strToken = nUserId + "-" + newToken();
				String strSecret = newToken();
				mapAccessTokens.put(strToken, strSecret);
				reply(exchange, 200, "text/plain", "oauth_token=" + strToken + "&oauth_token_secret=" + strSecret
						+ "&user_id=" + nUserId + "&screen_name=user" + nUserId);
			}
		} else if (strPath.startsWith("/1/")) {
			if (!mapAccessTokens.containsKey(String.valueOf(params.get("oauth_token")))) {
				reply(exchange, 401, "application/json", "{\"error\":\"Could not authenticate you.\",\"request\":\"" + strPath + "\"}");
			} else {
				replyFile(exchange, new File(mDataDir, strPath));
			}
		} else if (!query.containsKey("access_token")) {
			reply(exchange, 400, "application/json", "{\"error\":{\"message\":\"An active access token must be used to query information about the current user.\",\"type\":\"OAuthException\",\"code\":2500}}");
		} else {
			replyFile(exchange, new File(mDataDir, strPath + ".json"));
		}
	}

	private void replyFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			reply(exchange, 404, "application/json", "{\"error\":{\"message\":\"Unknown path\",\"type\":\"GraphMethodException\",\"code\":100}}");
			return;
		}
		String strBody = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		reply(exchange, strBody.trim().startsWith("{\"error\"") ? 400 : 200, "application/json", strBody);
	}

	private static void reply(HttpExchange exchange, int nStatus, String strType, String strBody) throws IOException {
		byte[] body = strBody.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", strType + "; charset=utf-8");
		exchange.sendResponseHeaders(nStatus, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
	}

	private String newToken() {
		return Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
	}

	private static Map<String, String> parseOAuthHeader(String strHeader) {
		Map<String, String> params = new HashMap<String, String>();
		if (strHeader != null && strHeader.startsWith("OAuth ")) {
			Matcher m = OAUTH_PARAM.matcher(strHeader);
			while (m.find()) {
				params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static Map<String, String> parseQuery(String strQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (strQuery != null) {
			for (String strPair : strQuery.split("&")) {
				int nEq = strPair.indexOf('=');
				if (nEq > 0) {
					query.put(strPair.substring(0, nEq), URLDecoder.decode(strPair.substring(nEq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}
}
