package com.norvefen.btlink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Host data, Bluetooth and a watch on the RFCOMM link, for the tests that run the service. */
@RunWith(RobolectricTestRunner.class)
public abstract class LinkTestBase {
	protected Application context;
	protected WatchLinkService service;
	protected BluetoothSocket watch;
	/** Everything the service has written to the watch. */
	protected final StringBuffer fromService = new StringBuffer();

	@Before
	public void setUpHost() {
		context = RuntimeEnvironment.getApplication();
		WatchLinkService.bStarted = false;
		WatchLinkService.bConnected = false;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		for (String strAuthority : new String[] { "sms", "call_log", "com.android.contacts" }) {
			Robolectric.setupContentProvider(HostData.class, strAuthority);
		}
	}

	protected void addHost(String strUri, Object... keyValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < keyValues.length; i += 2) {
			values.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
		}
		context.getContentResolver().insert(Uri.parse(strUri), values);
	}

	protected WatchLinkService startService(Intent intent) {
		ServiceController<WatchLinkService> controller = Robolectric.buildService(WatchLinkService.class, intent);
		service = controller.create().startCommand(0, 1).get();
		return service;
	}

	protected void request(String strAction, String strExtra, String strValue) {
		Intent intent = new Intent(context, WatchLinkService.class).setAction(strAction).putExtra(strExtra, strValue);
		service.onStartCommand(intent, 0, 2);
		idle();
	}

	protected ArrayList<ReceiveData> received() {
		return ReflectionHelpers.getField(service, "mlistReceive");
	}

	protected WatchThread server() {
		return ReflectionHelpers.getField(service, "mwatchThread");
	}

	/** The watch connects to the service's RFCOMM server; its output is collected. */
	protected void connectWatch() {
		BluetoothServerSocket serverSocket = ReflectionHelpers.getField(server(), "mbtServer");
		watch = shadowOf(serverSocket).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		final InputStream sink = shadowOf(watch).getOutputStreamSink();
		Thread collector = new Thread(() -> {
			try {
				while (true) { // polls: the service writes without flushing, which a blocked read would wait out
					byte[] data = new byte[sink.available()];
					if (data.length == 0) Thread.sleep(5);
					else fromService.append(new String(data, 0, sink.read(data)));
				}
			} catch (Exception e) {
				// the link is gone
			}
		});
		collector.setDaemon(true);
		collector.start();
		waitFor(() -> WatchLinkService.bConnected);
	}

	/** Sends one AT command as the watch does and returns the lines of the answer up to OK or ERROR. */
	protected String command(String strCmd) throws Exception {
		return send((strCmd + "\r").getBytes());
	}

	/** Sends bytes in one write, as one read of the link, and returns the answer as command() does. */
	protected String send(byte[] data) throws Exception {
		fromService.setLength(0);
		shadowOf(watch).getInputStreamFeeder().write(data);
		shadowOf(watch).getInputStreamFeeder().flush();
		waitFor(() -> fromService.toString().endsWith("\r\nOK\r\n") || fromService.toString().endsWith("\r\nERROR\r\n"));
		return fromService.toString().replace("\r\n\r\n", "\n").trim();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets real threads work and the main looper run until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long nEnd = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < nEnd);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}
}
