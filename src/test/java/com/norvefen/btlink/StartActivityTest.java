package com.norvefen.btlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void startShowsStatusHowToAndVersionAndStartsTheService() {
		StartActivity activity = Robolectric.setupActivity(StartActivity.class);

		String strStatus = ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString();
		assertEquals("Status\nService : Off\nWatch not connected", strStatus);
		String strOut = ((TextView) activity.findViewById(R.id.txtOut)).getText().toString();
		assertTrue(strOut.startsWith(activity.getString(R.string.howto)));
		assertEquals("version : 1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(WatchLinkService.class.getName(), intent.getComponent().getClassName());
	}
}
