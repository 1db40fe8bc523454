package com.alredex.clipsmsgreaderplus;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alredex.clipsmsgreaderplus.news.NewsSource;
import com.alredex.clipsmsgreaderplus.svcrcv.ClipsMsgReaderService;
import com.alredex.common.util.AppPrefs;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: a fresh app state, a Bluetooth host, and the reader service. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected AppPrefs prefs;

	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		prefs = new AppPrefs(app);
		// install-time permissions a device grants with the app
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		// the app keeps these in statics, which outlive one test
		ClipsMsgReaderService.messageQueue = null;
		ClipsMsgReaderService.running = false;
		ClipsMsgReaderService.queueIndex = 0;
		ClipsMsgReaderService.skippedCallCount = 0;
		BtDeviceFilter.deviceMatched = false;
		NewsSource.enabled = false;
	}

	/** Switches the adapter on with one paired device of that name. */
	protected BluetoothDevice pairDevice(String name) {
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// getRemoteDevice throws on a malformed address, so a fixed well-formed one is used.
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		// The bonded set is replaced, so after each call exactly one device is paired.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	protected void a2dpState(BluetoothDevice device, int state) {
		app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothA2dp.EXTRA_STATE, state));
		// idle(0) runs the receivers the broadcast queued on the main looper before this returns.
		idle(0);
	}

	/** The enabled reader service with a supported headset connected over A2DP. */
	protected ClipsMsgReaderService startReader() {
		prefs.putBoolean(AppPrefs.serviceEnabledKey, true);
		BluetoothDevice device = pairDevice("NB-M1 PLUS");
		ClipsMsgReaderService service = Robolectric.buildService(ClipsMsgReaderService.class).create().get();
		a2dpState(device, BluetoothA2dp.STATE_CONNECTED);
		// Drops services started during set-up, so a test's started() sees only its own.
		clearStarted();
		return service;
	}

	protected static Intent message(int type, String name, String msg) {
		return new Intent().putExtra("type", type).putExtra("name", name).putExtra("msg", msg);
	}

	/** Hands the intent to the service as Android would and returns what it speaks. */
	protected String speak(ClipsMsgReaderService service, Intent intent) {
		// Cleared first, so a null result means this intent spoke nothing.
		shadowOf(service.tts).clearLastSpokenText();
		// Flags 0 and start id 1. idle(3000) lets delayed speaking finish before the text is read
		// back.
		service.onStartCommand(intent, 0, 1);
		idle(3000);
		return shadowOf(service.tts).getLastSpokenText();
	}

	/** The next started service of that class, or null. */
	protected Intent started(Class<?> cls) {
		Intent intent;
		// Entries of other classes are consumed while searching, so look services up in the order
		// they were started.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
				return intent;
			}
		}
		return null;
	}

	protected void clearStarted() {
		// The body is empty on purpose; each getNextStartedService call removes one entry.
		while (shadowOf(app).getNextStartedService() != null) {
		}
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
