/*
 * Drives the app's screens and receivers under Robolectric and checks what they save to ConfigData
 * and which services or activities they start. It covers the config options and period seek bars,
 * the spam filter list and its dialogs, the Bluetooth reset flow, the help page, the Bluetooth
 * state receiver, the accessibility service and the Gmail receiver. Started intents are read back
 * in order from the application shadow, so each nextService or nextActivity call consumes one
 * entry.
 */
package com.norvefen.btlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts with the host providers registered, Bluetooth enabled and the service flags
 * cleared by LinkTestBase.
 */
public class ScreensTest extends LinkTestBase {

	/**
	 * Returns null when no further service start was recorded, which the tests use to show that a
	 * broadcast started nothing.
	 */
	private Intent nextService() {
		return shadowOf(context).getNextStartedService();
	}

	private String nextActivity() {
		return shadowOf(context).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void configShowsAndSavesOptionsAndPeriods() {
		// Settings are changed and saved before the screen opens, so the check boxes and labels
		// show the stored values.
		ConfigData.loadConfigData(context);
		ConfigData.bAutoStart = false;
		ConfigData.nFacebookUpdateInterval = 4;
		ConfigData.saveConfigData(context);
		ConfigActivity config = Robolectric.setupActivity(ConfigActivity.class);
		CheckBox light = config.findViewById(R.id.chkLight);
		assertFalse(((CheckBox) config.findViewById(R.id.chkAutoStart)).isChecked());
		assertTrue(light.isChecked());
		// One click both unchecks chkLight and saves bLightOffNoti as false, as the reload after
		// it shows.
		light.performClick();
		ConfigData.loadConfigData(context);
		assertFalse(ConfigData.bLightOffNoti);

		TextView label = config.findViewById(R.id.txtFacebook);
		// A stored interval of 4 reads as every 2 hours. Further down, progress 0 reads as manual
		// and progress 2 as 30 minutes, and 2 is also the value saved.
		assertEquals("Update every 2 hours", label.getText().toString());
		assertEquals("Update every 4 hours", ((TextView) config.findViewById(R.id.txtTwitter)).getText().toString());
		SeekBar seek = config.findViewById(R.id.seekFacebook);
		seek.setProgress(0);
		assertEquals("Update manually", label.getText().toString());
		seek.setProgress(2);
		assertEquals("Update every 30 minutes", label.getText().toString());
		// bStarted is set before the touch ends. After that, the saved interval is 2 and a
		// SET_TIMER_REQ intent with EXTRA_FACEBOOK true has been started.
		WatchLinkService.bStarted = true;
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		ConfigData.loadConfigData(context);
		assertEquals(2, ConfigData.nFacebookUpdateInterval);
		Intent intent = nextService();
		assertEquals(WatchLinkService.SET_TIMER_REQ, intent.getAction());
		assertTrue(intent.getBooleanExtra(WatchLinkService.EXTRA_FACEBOOK, false));
		seek = config.findViewById(R.id.seekTwitter);
		seek.setProgress(7);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		// The Twitter bar sends the same request with EXTRA_FACEBOOK false. The default of true
		// makes a missing extra fail this check.
		assertFalse(nextService().getBooleanExtra(WatchLinkService.EXTRA_FACEBOOK, true));

		config.findViewById(R.id.btnSpam).performClick();
		assertEquals(SpamActivity.class.getName(), nextActivity());
	}

	/**
	 * Fills the newest dialog and confirms it, then idles so its posted work runs. Judging by the
	 * list labels, radio2 adds a number entry and radio1 adds a text entry.
	 */
	private void fillSpamDialog(int nRadio, String strText) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((RadioButton) dialog.findViewById(nRadio)).setChecked(true);
		((EditText) dialog.findViewById(R.id.editInput)).setText(strText);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void spamFiltersAreAddedEditedRemovedAndSaved() {
		ConfigData.loadConfigData(context);
		ActivityController<SpamActivity> controller = Robolectric.buildActivity(SpamActivity.class).setup();
		SpamActivity spam = controller.get();
		ListView list = spam.findViewById(R.id.listSpam);
		spam.findViewById(R.id.btnAdd).performClick();
		fillSpamDialog(R.id.radio2, "0601");
		spam.findViewById(R.id.btnAdd).performClick();
		fillSpamDialog(R.id.radio1, "loan");
		spam.findViewById(R.id.btnAdd).performClick();
		// An empty input is refused with a toast and adds nothing, so the list keeps its two
		// entries.
		fillSpamDialog(R.id.radio1, "");
		assertEquals("Input please", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Number includes\n0601", list.getAdapter().getItem(0));

		// A long press on position 1 opens the dialog prefilled with that entry's text, and
		// confirming replaces the entry in place.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("loan", ((EditText) dialog.findViewById(R.id.editInput)).getText().toString());
		fillSpamDialog(R.id.radio1, "casino");
		assertEquals("Text includes\ncasino", list.getAdapter().getItem(1));
		// btnRemove deletes the checked rows, so removing row 0 leaves only the edited text entry.
		list.setItemChecked(0, true);
		spam.findViewById(R.id.btnRemove).performClick();
		assertEquals(1, list.getAdapter().getCount());

		// The activity is taken through pause, stop and destroy before reloading, and the reload
		// then holds the one text entry.
		controller.pause().stop().destroy();
		ConfigData.loadConfigData(context);
		assertEquals(1, ConfigData.getSpamDataNum());
		assertEquals(ConfigData.SPAM_TYPE_TEXT, ConfigData.getSpamType(0));
		assertEquals("casino", ConfigData.getSpamText(0));
	}

	/**
	 * Broadcasts an adapter state change and runs the main looper, so receivers handle it before
	 * the next assertion.
	 */
	private void bluetoothState(int nState) {
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, nState));
		idle();
	}

	@Test
	public void bluetoothResetSwitchesOffAndOnAndStartsTheService() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BTResetActivity reset = Robolectric.setupActivity(BTResetActivity.class);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming disables the adapter. STATE_OFF then enables it again, and STATE_ON starts
		// WatchLinkService, shows resetComplete and finishes the activity.
		assertFalse(adapter.isEnabled());
		bluetoothState(BluetoothAdapter.STATE_OFF);
		assertTrue(adapter.isEnabled());
		bluetoothState(BluetoothAdapter.STATE_ON);
		assertEquals(WatchLinkService.class.getName(), nextService().getComponent().getClassName());
		assertEquals(context.getString(R.string.resetComplete), ShadowToast.getTextOfLatestToast());
		assertTrue(reset.isFinishing());

		reset = Robolectric.setupActivity(BTResetActivity.class);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Both the negative button and cancelling the dialog finish the activity and leave the
		// adapter enabled.
		assertTrue(reset.isFinishing());
		reset = Robolectric.setupActivity(BTResetActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(reset.isFinishing());
		assertTrue(adapter.isEnabled());

		// Already off, the adapter is switched on at once, with no STATE_OFF to wait for.
		adapter.disable();
		Robolectric.setupActivity(BTResetActivity.class);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(adapter.isEnabled());
	}

	@Test
	public void helpShowsTheHowToAsset() throws Exception {
		HelpWebActivity help = Robolectric.setupActivity(HelpWebActivity.class);
		WebView web = (WebView) shadowOf(help).getContentView();
		// The content view is a WebView loaded with the howto asset, and the asset itself must
		// exist and contain the expected text.
		assertEquals("file:///android_asset/html/howto.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(new String(help.getAssets().open("html/howto.html").readAllBytes()).contains("How to use"));
	}

	@Test
	public void bluetoothReceiverStartsAndEndsTheService() {
		ConfigData.loadConfigData(context);
		bluetoothState(BluetoothAdapter.STATE_ON);
		// With the loaded config, STATE_ON starts WatchLinkService. Once bAutoStart is saved as
		// false, the same broadcast starts nothing. STATE_OFF with bStarted set sends
		// END_SERVICE_REQ.
		assertEquals(WatchLinkService.class.getName(), nextService().getComponent().getClassName());
		ConfigData.bAutoStart = false;
		ConfigData.saveConfigData(context);
		bluetoothState(BluetoothAdapter.STATE_ON);
		assertNull(nextService());
		WatchLinkService.bStarted = true;
		bluetoothState(BluetoothAdapter.STATE_OFF);
		assertEquals(WatchLinkService.END_SERVICE_REQ, nextService().getAction());
	}

	/**
	 * Builds a notification-changed event whose text list holds one string, as other apps' notices
	 * arrive at the accessibility service.
	 */
	private static AccessibilityEvent notice(String strPackage, String strText) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(strPackage);
		event.getText().add(strText);
		return event;
	}

	@Test
	public void accessibilityServiceForwardsKakaoTalkUntilItsTimerEnds() {
		AccessNotiService access = Robolectric.buildService(AccessNotiService.class).create().get();
		access.onServiceConnected();
		// Connecting puts the service in the foreground with discon_icon.
		assertEquals(R.drawable.discon_icon, shadowOf(access).getLastForegroundNotification().icon);
		WatchLinkService.bStarted = true;
		access.onAccessibilityEvent(notice("com.kakao.talk", "Jun : lunch?"));
		Intent intent = nextService();
		assertEquals(WatchLinkService.NOTIFY_KAKAO_REQ, intent.getAction());
		// Only events from com.kakao.talk are forwarded, with the text list rendered in brackets
		// in KAKAO_STRING. Events from other packages start nothing.
		assertEquals("[Jun : lunch?]", intent.getStringExtra(WatchLinkService.KAKAO_STRING));
		access.onAccessibilityEvent(notice("com.example.chat", "Dae : hi"));
		assertNull(nextService());

		// mtimerEnd is static. A one-second timer, run to its end by idling the looper, stops the
		// service and takes it out of the foreground.
		AccessNotiService.mtimerEnd.startTimer(1000, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(access).isStoppedBySelf());
		assertTrue(shadowOf(access).isForegroundStopped());
	}

	@Test
	public void mailReceiverTakesGmailBroadcasts() {
		Intent intent = new Intent("android.intent.action.PROVIDER_CHANGED", Uri.parse("content://gmail-ls/unread/inbox"))
				.putExtra("account", "test_user@gmail.com").putExtra("count", 1);
		// The manifest must route PROVIDER_CHANGED on the gmail-ls unread inbox URI to
		// MailReceiver.
		assertEquals(MailReceiver.class.getName(), context.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
		context.sendBroadcast(intent);
		idle();
		// Robolectric's copy of the filter drops its data, so a broadcast without extras is handed on here.
		new MailReceiver().onReceive(context, new Intent(intent.getAction(), intent.getData()));
	}
}
