/* Stand-in for the old Facebook Android SDK's DialogError: a login dialog that failed to load. */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
