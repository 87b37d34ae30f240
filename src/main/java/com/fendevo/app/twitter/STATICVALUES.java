/*
 * Shared static OAuth consumer credentials, read by GetCommentAsyncTask, and a Twitter reference.
 */
package com.fendevo.app.twitter;

import twitter4j.Twitter;

public class STATICVALUES {
	public static Twitter twitter;
	public static String consumerKey="YOUR_CONSUMER_KEY";
	public static String consumerSecret="YOUR_CONSUMER_SECRET";
}
