/* Stand-in for the old Facebook Android SDK's FacebookError: an error that Facebook reports. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
