/*
 * Robolectric tests that drive the watch link service end to end through the test base: they seed
 * content providers, start the service, connect a fake watch over Bluetooth and check what the
 * service writes back, stores or starts. Watch commands travel as AT text and the replies are
 * compared character for character. Phone state, SMS and notification events arrive as broadcasts
 * or request intents. The service's static flags bStarted and bConnected are read, and sometimes
 * set, directly by the tests.
 */
package com.norvefen.btlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class WatchLinkServiceTest extends LinkTestBase {
	private static final String NUMBER = "+821012345678";
	private static final String NAME_HEX = "004d0069006e0061"; // "Mina"

	/** A host whose RFCOMM server socket can't be had. */
	@Implements(BluetoothAdapter.class)
	public static class NoServerSocket extends ShadowBluetoothAdapter {
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			throw new IOException("no RFCOMM");
		}
	}

	/**
	 * Seeds one contact and four inbox messages dated 1000 to 4000 ms, where messages 1 and 2 are
	 * unread and 3 and 4 read; later assertions on order and unread counts rest on these values.
	 */
	private void addInbox() {
		addHost("content://com.android.contacts/phone_lookup", "number", NUMBER, "display_name", "Mina");
		for (int i = 1; i <= 4; i++) {
			addHost("content://sms/inbox", "address", NUMBER, "date", 1000L * i, "read", i >= 3 ? 1 : 0, "body", "text " + i);
		}
	}

	@Test
	public void startsWithBluetoothOnAndStopsItselfWithItOff() {
		addInbox();
		startService(new Intent(context, WatchLinkService.class));

		assertTrue(WatchLinkService.bStarted);
		assertEquals(R.drawable.discon_icon, shadowOf(service).getLastForegroundNotification().icon);
		assertTrue(server().isAlive());
		// Three of the four seeded messages are expected in the received store, in the order text
		// 2, text 1, then the read text 4.
		assertEquals(3, received().size());
		assertEquals("text 2", received().get(0).getData());
		assertEquals("Mina", received().get(0).getName());
		assertEquals("text 1", received().get(1).getData());
		assertEquals("text 4", received().get(2).getData());

		// Clears the flag left by the first start so the second start, with Bluetooth disabled,
		// can be checked: the service must stop itself without setting it again.
		WatchLinkService.bStarted = false;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		startService(new Intent(context, WatchLinkService.class));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(WatchLinkService.bStarted);
	}

	@Test
	public void watchConnectsAndDisconnects() throws Exception {
		startService(new Intent(context, WatchLinkService.class));
		WatchThread first = server();
		connectWatch();
		// Before the watch connects the foreground notification shows the disconnected icon; after
		// connecting, the one under NOTIFICATION_ID must show the connected icon.
		assertEquals(R.drawable.conn_icon, shadowOf(context.getSystemService(android.app.NotificationManager.class)).getNotification(WatchLinkService.NOTIFICATION_ID).icon);

		shadowOf(watch).getInputStreamFeeder().close();
		// Closing the watch's input feed ends the link; the wait holds until the connected flag
		// drops and server() returns a different thread than before, showing a fresh listener
		// replaced the old one.
		waitFor(() -> !WatchLinkService.bConnected && server() != first);
		assertEquals(context.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
		assertTrue(server().isAlive());
	}

	@Test
	@Config(shadows = NoServerSocket.class)
	public void serverSocketFailureOpensBluetoothReset() {
		startService(new Intent(context, WatchLinkService.class));
		// Polls until the service stops itself, then expects the Bluetooth reset screen to be the
		// next activity started from the context.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		Intent intent = shadowOf(context).getNextStartedActivity();
		assertEquals(BTResetActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void answersTheWatchsCommands() throws Exception {
		addInbox();
		// Two call-log rows: a missed call from the contact's number at 5000 ms and an unknown
		// outgoing call of 42 seconds at 4000 ms, later expected newest first in the AT-CHST
		// reply.
		addHost("content://call_log/calls", "number", NUMBER, "type", CallLog.Calls.MISSED_TYPE, "duration", 0, "date", 5000);
		addHost("content://call_log/calls", "number", "0212345678", "type", CallLog.Calls.OUTGOING_TYPE, "duration", 42, "date", 4000);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Vibrate mode is set before the commands so a later check can confirm that AT+CHUP and
		// AT+BTRH? left the ringer mode unchanged.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		startService(new Intent(context, WatchLinkService.class));
		connectWatch();

		assertEquals("+CIND:(\"service\",(0-1)),(\"callheld\",(0-2)),(\"call\",(0-1)),(\"callsetup\",(0-3))\nOK", command("AT+CIND=?"));
		assertEquals("+CIND:1,0,0,0\nOK", command("AT+CIND?"));
		assertEquals("OK", command("AT+CLIP=1"));
		assertEquals("OK", command("AT+CHUP"));
		assertEquals("+BTRH:0\nOK", command("AT+BTRH?"));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// Two unread messages are reported; after AT+MSGR=0 returns text 2, dated 2000 ms, the
		// count drops to one.
		assertEquals("-MSGU:2\nOK", command("AT-MSGU"));
		String strDate = CmdProcessor.convertToWatchDate(2000);
		assertEquals("-MSGR:0,\"SMS\",\"" + NUMBER + "\",145,\"" + NAME_HEX + "\"," + strDate + ",0,0\r\n\""
				+ CmdProcessor.convertStringToUCS2Code("text 2") + "\"\r\nOK", command("AT+MSGR=0"));
		assertEquals("-MSGU:1\nOK", command("AT-MSGU"));
		String strList = command("AT-MSGL=1,5");
		// The list from index 1 to 5 starts with text 1 marked REC READ; the fields before each
		// body end in 1,0 for text 1 and 0,0 for text 4.
		assertTrue(strList, strList.startsWith("-MSGL:1,\"SMS\",\"REC READ\",\"" + NUMBER + "\",145,\"" + NAME_HEX + "\","));
		assertTrue(strList, strList.contains(",1,0\r\n\"" + CmdProcessor.convertStringToUCS2Code("text 1") + "\"\r\n-MSGL:2,"));
		assertTrue(strList, strList.endsWith(",0,0\r\n\"" + CmdProcessor.convertStringToUCS2Code("text 4") + "\"\nOK"));
		assertEquals("OK", command("AT-MSGI"));
		// Both calls come back newest first; the number with a plus carries 145 and the contact's
		// name, while the local number carries 161 and an empty name, as no contact matches it.
		assertEquals("-CHST:0,2,\"" + NUMBER + "\",145,\"" + NAME_HEX + "\"," + CmdProcessor.convertToWatchDate(5000) + ",0\r\n"
				+ "-CHST:1,0,\"0212345678\",161,\"\"," + CmdProcessor.convertToWatchDate(4000) + ",42\nOK", command("AT-CHST=5"));
		assertEquals("-MICL:1\nOK", command("AT-MICL?"));
		// The reply must end with the zone offset in hours, here "-5"; setting the default back to
		// null afterwards restores the JVM's own zone for the tests that follow.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
		assertTrue(command("AT-DCLK").matches("-DCLK:\\d{4},\\d+,\\d+,\\d+,\\d+,\\d+,\\d+,\"-5\"\nOK"));
		TimeZone.setDefault(null);
		assertEquals("OK", command("AT-ALRM=1"));
		assertEquals("OK", command("AT+COPS?"));
		// A non-numeric index, an index past the three stored messages and a list request missing
		// its end argument must each answer ERROR.
		assertEquals("ERROR", command("AT+MSGR=x"));
		assertEquals("ERROR", command("AT+MSGR=3"));
		assertEquals("ERROR", command("AT-MSGL=1"));
		// Without a carriage return the text is what this read brought: nothing of the longer
		// command before it stays, and a full buffer of multibyte text is decoded whole.
		assertEquals("+CIND:1,0,0,0\nOK", send("AT+CIND?".getBytes()));
		// The UTF-8 text is 8 bytes of command plus 76 two-byte characters, 160 bytes in all.
		assertEquals("OK", send(("AT-ALRM=" + "\u00e9".repeat(76)).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Broadcasts a phone state change with an optional caller number, then calls idle() before
	 * returning.
	 */
	private void phoneState(String strState, String strNumber) {
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, strState).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, strNumber));
		idle();
	}

	@Test
	public void tellsTheWatchOfIncomingCalls() throws Exception {
		addInbox();
		// Adds 0601 to the saved spam numbers before the service starts, so the first ring, from
		// 06011112222, must produce no output at all.
		ConfigData.loadConfigData(context);
		ConfigData.addSpamData(ConfigData.SPAM_TYPE_NUMBER, "0601");
		ConfigData.saveSpamData(context);
		startService(new Intent(context, WatchLinkService.class));
		connectWatch();
		// Expected text of one ring alert; the comparisons strip carriage returns, so only line
		// feeds count.
		String strRing = "+CIEV:3,1\n\nRING\n\n+CLIP:\"" + NUMBER + "\",145,,,\"" + NAME_HEX + "\",0\n";

		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "06011112222");
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
		waitFor(() -> fromService.length() > 0);
		// Advancing the main looper by 500 ms lets a second alert follow, and the expected text
		// holds exactly two copies of it.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		waitFor(() -> fromService.toString().replace("\r", "").equals("\n" + strRing + "\n" + strRing));
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		// Answering and then hanging up must append four +CIEV lines, in the order shown, after
		// the last ring.
		waitFor(() -> fromService.toString().replace("\r", "").endsWith(
				strRing + "\n+CIEV:2,1\n\n+CIEV:3,0\n\n+CIEV:2,0\n\n+CIEV:3,0\n"));
		// The short sleep gives a late alert time to arrive, so the count of exactly two RING
		// lines also rules out a third.
		Thread.sleep(100);
		assertEquals(2, fromService.toString().split("RING").length - 1);
	}

	/** A GSM SMS-DELIVER pdu with a UCS-2 body. */
	private static byte[] smsPdu(String strFrom, String strBody) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The leading plus is dropped and an F pads an odd digit count; the 13-character NUMBER
		// gives 12 digits and no padding.
		String strDigits = strFrom.substring(1) + (strFrom.length() % 2 == 0 ? "F" : "");
		pdu.write(0);
		pdu.write(0x04);
		// The length byte counts address digits, 12 for NUMBER.
		pdu.write(strFrom.length() - 1);
		pdu.write(0x91);
		for (int i = 0; i < strDigits.length(); i += 2) {
			// Digits are written in swapped pairs, so "82" from NUMBER becomes 0x28.
			pdu.write(Integer.parseInt("" + strDigits.charAt(i + 1) + strDigits.charAt(i), 16));
		}
		pdu.write(0);
		pdu.write(0x08);
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x61, 0x12, 0x00, 0x00, 0x00 });
		byte[] body = strBody.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
		// The body length is in bytes of UTF-16BE, two per character, so "at 7" gives 8.
		pdu.write(body.length);
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	private void receiveSms(String... strBodies) {
		context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", Arrays.stream(strBodies).map(strBody -> smsPdu(NUMBER, strBody)).toArray()));
		idle();
	}

	@Test
	public void tellsTheWatchOfNewSmsButNotSpam() throws Exception {
		ConfigData.loadConfigData(context);
		// "loan" is saved as spam text, so "cheap loan today" must leave no trace and only one
		// -MSGI notice, for index 0, reaches the watch.
		ConfigData.addSpamData(ConfigData.SPAM_TYPE_TEXT, "loan");
		ConfigData.saveSpamData(context);
		addHost("content://com.android.contacts/phone_lookup", "number", NUMBER, "display_name", "Mina");
		startService(new Intent(context, WatchLinkService.class));
		connectWatch();

		receiveSms("cheap loan today");
		receiveSms("See you ", "at 7");
		waitFor(() -> fromService.toString().equals("\r\n-MSGI:0,1\r\n"));
		assertEquals(1, received().size());
		assertEquals("Mina", received().get(0).getName());
		assertEquals(NUMBER, received().get(0).getNumber());
		assertEquals("See you at 7", received().get(0).getData());
	}

	@Test
	public void tellsTheWatchOfKakaoTalkWhileTheScreenIsOff() throws Exception {
		startService(new Intent(context, WatchLinkService.class));
		connectWatch();
		PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// With the screen on, the KakaoTalk notice must be dropped; once it is off, the same text
		// is stored with the name and message split apart.
		shadowOf(power).setIsScreenOn(true);

		request(WatchLinkService.NOTIFY_KAKAO_REQ, WatchLinkService.KAKAO_STRING, "[Jun : lunch?]");
		assertEquals(0, received().size());
		shadowOf(power).setIsScreenOn(false);
		request(WatchLinkService.NOTIFY_KAKAO_REQ, WatchLinkService.KAKAO_STRING, "[Jun : lunch?]");
		waitFor(() -> fromService.toString().equals("\r\n-MSGI:0,1\r\n"));
		assertEquals("Jun", received().get(0).getName());
		assertEquals("lunch?", received().get(0).getData());
	}

	@Test
	public void endServiceRequestStopsTheService() {
		startService(new Intent(context, WatchLinkService.class));
		// The stop request carries empty strings for its two payload arguments.
		request(WatchLinkService.END_SERVICE_REQ, "", "");
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
