/*
 * Starts a GreenMail IMAPS server on the host and port read from the mail.imaps.host and
 * mail.imaps.port system properties, and registers the account that StartActivity reads. It then
 * checks that StartActivity.testproc writes OK into txtOut only once an unread message is in the
 * inbox. A message that is delivered and then flagged seen leaves the text as it was.
 */
package com.norvefen.btlink;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.List;

import javax.mail.Flags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

/** StartActivity.testproc reads Gmail over IMAPS; GreenMail plays Gmail where the pom's settings point. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GmailTest {

	@Test
	public void testprocShowsOkOnlyForAnUnreadMail() throws Exception {
		GreenMail gmail = new GreenMail(new ServerSetup(Integer.getInteger("mail.imaps.port"), System.getProperty("mail.imaps.host"), ServerSetup.PROTOCOL_IMAPS));
		gmail.start();
		try {
			GreenMailUser user = gmail.setUser("test_user@gmail.com", "test_user", "YOUR_PASSWORD");
			StartActivity activity = Robolectric.setupActivity(StartActivity.class);
			TextView out = activity.findViewById(R.id.txtOut);
			String strBefore = out.getText().toString();

			user.deliver(GreenMailUtil.createTextEmail("test_user@gmail.com", "mina@example.com", "Seen", "old", gmail.getImaps().getServerSetup()));
			// The first message is flagged seen inside GreenMail's own inbox, so the next read
			// finds no unread mail and must leave txtOut unchanged.
			gmail.getManagers().getImapHostManager().getInbox(user).getMessages().get(0).setFlag(Flags.Flag.SEEN, true);
			activity.testproc();
			assertEquals(strBefore, out.getText().toString());

			// This second message stays unflagged, so the inbox now holds one unread mail and the
			// text turns to OK.
			user.deliver(GreenMailUtil.createTextEmail("test_user@gmail.com", "mina@example.com", "Lunch?", "noon", gmail.getImaps().getServerSetup()));
			activity.testproc();
			assertEquals("OK", out.getText().toString());
			// Each read logs out: GreenMail keeps no client connection.
			LinkTestBase.waitFor(() -> ReflectionHelpers.<List<?>>getField(gmail.getImaps(), "handlers").isEmpty());
		} finally {
			// Stopping in finally frees the port even when an assertion fails, so later tests can
			// bind it again.
			gmail.stop();
		}
	}
}
