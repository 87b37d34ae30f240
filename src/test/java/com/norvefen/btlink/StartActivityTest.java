/*
 * Robolectric tests of the start screen: launching it must fill the status, help and version texts
 * and ask for the watch link service, and its menu items and help button must each send the
 * expected intent. Both tests read intents from the shadow activity's queue in the order they were
 * issued, so each check takes the intent of the action just before it.
 */
package com.norvefen.btlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartActivityTest extends LinkTestBase {

	@Test
	public void startShowsStatusHowToAndVersionAndStartsTheService() {
		StartActivity activity = Robolectric.setupActivity(StartActivity.class);
		TextView status = activity.findViewById(R.id.txtStatus);
		assertEquals("Status\nService : Off\nWatch not connected", status.getText().toString());
		String strOut = ((TextView) activity.findViewById(R.id.txtOut)).getText().toString();
		assertTrue(strOut.startsWith(activity.getString(R.string.howto)));
		assertEquals("version : 1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());

		// The activity's own start request is the first queued service intent; running it through
		// startService lets the status line change from Off to On after two seconds of main-looper
		// time.
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(WatchLinkService.class.getName(), intent.getComponent().getClassName());
		startService(intent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Status\nService : On\nWatch not connected", status.getText().toString());
	}

	@Test
	public void menuAndHelpButtonReachTheirTargets() {
		StartActivity activity = Robolectric.setupActivity(StartActivity.class);
		ShadowActivity shadow = shadowOf(activity);
		// Drains the start request made at creation so each later getNextStartedService call sees
		// only the intent of the click before it.
		shadow.getNextStartedService();
		shadow.clickMenuItem(Menu.FIRST);
		assertEquals(WatchLinkService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
		shadow.clickMenuItem(Menu.FIRST + 2);
		assertEquals(ConfigActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		// The static flag is set by hand before the stop item, which is then expected to send
		// END_SERVICE_REQ rather than a plain start.
		WatchLinkService.bStarted = true;
		shadow.clickMenuItem(Menu.FIRST + 1);
		assertEquals(WatchLinkService.END_SERVICE_REQ, shadow.getNextStartedService().getAction());
		shadow.clickMenuItem(Menu.FIRST + 3);
		assertEquals(WatchLinkService.REFRESH_SNS_REQ, shadow.getNextStartedService().getAction());
		activity.findViewById(R.id.btnHelp).performClick();
		assertEquals(HelpWebActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
