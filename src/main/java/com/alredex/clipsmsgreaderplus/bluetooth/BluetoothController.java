/*
 * Tracks the phone's Bluetooth adapter and its headset, A2DP, health and GATT profile connections,
 * and turns changes into user notifications through MediaNotifier. The constructor gets the
 * adapter, asks for profile proxies, registers a broadcast receiver and checks paired names
 * against the exact-match list. The proxies arrive later in profileListener, which seeds state
 * from devices already connected; after that, broadcasts go through stateReceiver to
 * onIntentReceived and then to one handler per action. The connection flags are public statics
 * shared by all instances, while device and proxy references belong to each instance. close()
 * undoes the receiver and proxy registrations.
 */
package com.alredex.clipsmsgreaderplus.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.alredex.common.log.AppLogger;
import com.alredex.clipsmsgreaderplus.BtDeviceFilter;
import com.alredex.clipsmsgreaderplus.media.MediaNotifier;

import java.util.List;
import java.util.Set;

public class BluetoothController
{

	private static final String logTag = BluetoothController.class.getSimpleName();

	private Context context;

	private BluetoothAdapter adapter;
	/**
	 * Written only by onAdapterStateChanged, so it stays false when the adapter is already on at
	 * construction, until a STATE_ON broadcast arrives.
	 */
	public static boolean adapterOn = false;
	private static int adapterState = 0;

	/**
	 * Set from ACTION_CONNECTION_STATE_CHANGED broadcasts; connectedDevice and deviceState hold
	 * whatever device and state the last such broadcast carried.
	 */
	public static boolean deviceConnected = false;
	private static int deviceState;
	private BluetoothDevice connectedDevice;

	/**
	 * Written only by onHeadsetStateChanged; syncHeadsetState records headsetDevice but leaves
	 * this flag as it is.
	 */
	public static boolean headsetConnected = false;
	private BluetoothDevice headsetDevice;
	private BluetoothHeadset headsetProfile;
	private static int headsetState = 0;

	/**
	 * scoAudioState is written by both onHeadsetStateChanged (headset audio constants) and
	 * onScoAudioStateChanged (AudioManager SCO constants), so it holds whichever kind arrived
	 * last.
	 */
	public static boolean scoAudioConnected = false;
	private BluetoothDevice audioDevice;
	private static int scoAudioState = 0;

	/**
	 * Read by checkBluetoothStatus, and changed only by onA2dpStateChanged when it gets a non-null
	 * device.
	 */
	public static boolean a2dpConnected = false;
	public static boolean a2dpPlaying = false;
	private BluetoothDevice a2dpDevice, playingDevice;
	private BluetoothA2dp a2dpProfile;
	private static int a2dpState = 0;
	private static int a2dpPlayingState;
	private BluetoothHealth healthProfile;
	private BluetoothDevice healthDevice;
	private static int healthState = 0;
	/**
	 * Never reassigned in this class, so registerReceivers always adds the media actions as well.
	 */
	private boolean receiveMediaEvents = true;
	private BluetoothGatt gattProfile;
	private BluetoothGattServer gattServerProfile;


	/**
	 * Static, so callers need no instance; it is 0 until onA2dpStateChanged first stores a state.
	 */
	public static int getA2dpState() {
		return a2dpState;
	}


	/**
	 * initAdapter runs inside the constructor, so the receiver is registered before it returns;
	 * each instance needs a matching close().
	 */
	public BluetoothController(Context context) {
		this.context = context;
		initAdapter();
	}


	/**
	 * Unregisters the receiver and closes the profile proxies; without an adapter neither was set up.
	 */
	public void close() {
		if ((adapter == null)) return;
		// A second close() reaches this call again, and Android throws IllegalArgumentException
		// for a receiver that is no longer registered.
		context.unregisterReceiver(stateReceiver);

		// Close proxy connections
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Proxies exist only from API 11, the same gate used by requestProfileProxies; each is
			// non-null only after profileListener has delivered it.
			if (headsetProfile != null) adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
			if (a2dpProfile != null) adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
			if (healthProfile != null) adapter.closeProfileProxy(BluetoothProfile.HEALTH, healthProfile);
			if (gattProfile != null) adapter.closeProfileProxy(BluetoothProfile.GATT, gattProfile);
			if (gattServerProfile != null) adapter.closeProfileProxy(BluetoothProfile.GATT_SERVER, gattServerProfile);
		}
	}

	// Returns 0 if ok, 1 adapter off, 2 A2DP off, 3 no paired device, 4 unsupported device
	public int checkBluetoothStatus() {

		// The order of the checks decides which code wins. With the adapter on and no A2DP
		// broadcast seen yet, a2dpDevice is null and the result is 3. After a disconnect
		// broadcast, a2dpDevice holds that device and a2dpConnected is false, so the result is 2.
		int ret = 0;

		if ((adapter == null) || !adapter.isEnabled() ){
		    Log.w(logTag, " --> ERROR_BT_ADAPTER_IS_OFF");
			MediaNotifier.notifyAdapterDisconnected(context);
			ret = 1;
		}
		else if ( a2dpDevice == null ) {
		    Log.w(logTag, " --> ERROR_BT_NO_PAIRING_DEV");
			MediaNotifier.notifyPairingDisconnected(context);
			ret = 3;
		}
		else if ( !a2dpConnected ){
		    Log.w(logTag, " --> ERROR_BT_A2DP_IS_OFF");
			MediaNotifier.notifyA2dpDisconnected(context);
			ret = 2;
		}
		else
		{
			// getName can be null; isPairedDeviceSupported then gives false, so the result is 4,
			// unless the filter is disabled.
			final String  connectedName = a2dpDevice.getName();

			// Only the device held in a2dpDevice is checked, not every paired device as
			// checkPairedDevices does.
			if (BluetoothController.isPairedDeviceSupported(connectedName)) {
				Log.w(logTag, "Northwind Paired BT Founded " + connectedName);
				ret = 0;
			} else {
				Log.w(logTag, "Northwind Paired BT NOT Founded " + connectedName);
				MediaNotifier.notifyBluetoothUnsupported(context);
				ret = 4;
			}
		}

		return ret;
	}



	/**
	 * Static and independent of any instance: it looks up its own adapter and returns only 0, 1 or
	 * 4. The local deviceMatched hides BtDeviceFilter.deviceMatched and leaves it unchanged.
	 */
	public static int checkPairedDevices(Context ctx)
	{
		AppLogger.log(logTag, "verifyBluetooth( cx )");
		boolean deviceMatched = false;
		int ret = 0;

		BluetoothAdapter btAdapter = null;

		// BluetoothManager exists from API 18 (JELLY_BEAN_MR2); older versions use the default
		// adapter instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

			BluetoothManager btManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
			btAdapter = btManager.getAdapter();
		}
		else{
			btAdapter = BluetoothAdapter.getDefaultAdapter();
		}


        if ((btAdapter == null) || !btAdapter.isEnabled() ) {

			ret = 1;

			MediaNotifier.notifyAdapterDisconnected(ctx);
        }
		else {

			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
			// An empty bonded set leaves deviceMatched false and gives 4, even with the filter
			// disabled, because the filter check is only reached inside the loop.
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					String deviceAddr = device.getAddress();
					String deviceName = device.getName();

					if ( isPairedDeviceSupported(deviceName)  ) {

						deviceMatched = true;
						// One supported bonded device is enough; the rest are not examined.
						break;
					}
				}
			}

			if (!deviceMatched) {
				Log.w(logTag, "Northwind Paired BT NOT Founded ");

				MediaNotifier.notifyBluetoothUnsupported(ctx);

				ret = 4;
			}
		}
		

		return ret;
    }

    // Verify  light model


    public static void verifyLightModel(Context ctx)
    {
		// Only ever sets BtDeviceFilter.deviceMatched to true, so a true from an earlier call
		// remains. With pairedDeviceNames empty, no name can match and the flag stays as it was.
		AppLogger.log(logTag, "verifyLightModel");

		BluetoothAdapter btAdapter = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothManager btManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
			btAdapter = btManager.getAdapter();
		} else {
			btAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// Unlike checkPairedDevices, an adapter that is present but disabled is not reported here,
		// and getBondedDevices is still called.
		if (btAdapter == null) {
			MediaNotifier.notifyAdapterDisconnected(ctx);
		} else {

			// Get a set of currently paired devices
			Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

			// Look for an exact name match among the paired devices
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					String deviceAddr = device.getAddress();
					String deviceName = device.getName();
					// Every bonded device is logged up to and including the first exact match.
					AppLogger.log(logTag, "Device name:" + deviceName + " addr:" + deviceAddr + " bond state:" + device.getBondState());

					if ( BluetoothController.isExactMatchDevice(deviceName) ){
						BtDeviceFilter.deviceMatched = true;
						break;
					}
				}
				if (!BtDeviceFilter.deviceMatched) {
					AppLogger.log(logTag, "verifyLightModel: Not Founded ");
				}
			}
		}

    }

    // check paired device - whether is one of the member of filter list
    private static boolean isPairedDeviceSupported(String deviceName)
    {

        // Check device Name in Filter List
		if (!BtDeviceFilter.filterEnabled)
			return true;

		// This is a prefix test: "NB-M1 PLUS" already matches the entry "NB-M1", and "CANDY 7X"
		// would match "CANDY 7". A null name never matches while the filter is on, but passes when
		// it is off.
		for (String device : BtDeviceFilter.deviceNames) {
			if ((deviceName != null) && deviceName.startsWith(device)) {
				return true;
			}
		}

		return false;
    }

	private static boolean isExactMatchDevice(final String deviceName)
	{

		for (String device : BtDeviceFilter.pairedDeviceNames) {
			// contentEquals needs the whole name to be equal, including case; "NB-K1 " with a
			// trailing space would not match "NB-K1".
			if ((deviceName != null) && deviceName.contentEquals(device)) {
				return true;
			}
		}

		return false;
	}


	/**
	 * Every registered action is passed on; onIntentReceived decides which ones have an effect.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			onIntentReceived(intent);
		}
	};


	@SuppressLint("NewApi")
	private void initAdapter() {

		// Get adapter
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = btManager.getAdapter();
		}
		else{
			adapter = BluetoothAdapter.getDefaultAdapter();
		}

        // With no adapter, no proxies or receiver are registered, so close() unregisters nothing.
        if (adapter == null) {

			MediaNotifier.notifyAdapterDisconnected(context);
        } else {

			// Proxies are requested before the receiver is registered, and they arrive
			// asynchronously through profileListener. verifyLightModel runs last and only reads
			// bonded devices.
			requestProfileProxies(context, adapter);
			registerReceivers(context, stateReceiver);

	        verifyLightModel(context);

        }				
	}

	/**
	 * Request instances of all profiles. The listener receives them later.
	 */
	@SuppressLint("NewApi")
	private void requestProfileProxies(Context context, BluetoothAdapter adapter) {
		// Any exception is reported as an adapter disconnect; proxies requested before the failing
		// call stay requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
				adapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
				adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEALTH);
				adapter.getProfileProxy(context, profileListener, BluetoothProfile.GATT);
				adapter.getProfileProxy(context, profileListener, BluetoothProfile.GATT_SERVER);
			} catch (Exception e)
			{
				MediaNotifier.notifyAdapterDisconnected(context);

				e.printStackTrace();
			}
		}
	}

	private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {


		public void onServiceDisconnected(int profile) {


			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				switch (profile) {
					case BluetoothProfile.HEADSET:
						// 0 equals BluetoothProfile.STATE_DISCONNECTED, so the handlers record a
						// disconnect. For A2DP with a known a2dpDevice, this runs the full
						// disconnect branch: a notification, a2dpConnected cleared, and music
						// paused.
						adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
						setHeadsetDevice(headsetDevice, 0);
						break;
					case BluetoothProfile.A2DP:
						adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
						onA2dpStateChanged(a2dpDevice, 0);
						break;
					case BluetoothProfile.HEALTH:
						adapter.closeProfileProxy(BluetoothProfile.HEALTH, healthProfile);
						setHealthDevice(healthDevice, 0);
						break;
					case BluetoothProfile.GATT:
						adapter.closeProfileProxy(BluetoothProfile.GATT, gattProfile);
						gattProfile = null;
						break;
					case BluetoothProfile.GATT_SERVER:
						adapter.closeProfileProxy(BluetoothProfile.GATT_SERVER, gattServerProfile);
						gattServerProfile = null;
						break;
				}
			}
		}

		@SuppressLint("NewApi")
		public void onServiceConnected(int profile, BluetoothProfile proxy) {


			// Broadcasts report only later changes, so each sync call reads devices that are
			// already connected when the proxy arrives.
			switch (profile) {
				case BluetoothProfile.HEADSET:
					headsetProfile = (BluetoothHeadset) proxy;
					syncHeadsetState(headsetProfile);
					break;
				case BluetoothProfile.A2DP:
					a2dpProfile = (BluetoothA2dp) proxy;
					syncA2dpState(a2dpProfile);
					break;
				case BluetoothProfile.HEALTH:
					healthProfile = (BluetoothHealth) proxy;
					syncHealthState(healthProfile);
					break;
				case BluetoothProfile.GATT:
					gattProfile = (BluetoothGatt) proxy;
					break;
				case BluetoothProfile.GATT_SERVER:
					gattServerProfile = (BluetoothGattServer) proxy;
					break;
			}
		}
	};

	// Takes over the first connected device only
	private void syncA2dpState(BluetoothA2dp a2dp) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// a2dpPlaying is assigned for every device visited before the state test, so it
			// reflects the last device checked; the loop stops at the first connected device.
			List<BluetoothDevice> devs = a2dp.getConnectedDevices();

			for (BluetoothDevice dev : devs) {
				String addr = dev.getAddress();
				int state = a2dp.getConnectionState(dev);
				a2dpPlaying = a2dp.isA2dpPlaying(dev);

				if (state == BluetoothA2dp.STATE_CONNECTED) {
					onA2dpStateChanged(dev, state);
					break;
				}
			}
		}

	}

	@SuppressLint("NewApi")
	private void syncHeadsetState(BluetoothHeadset headset) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			List<BluetoothDevice> devs = headset.getConnectedDevices();
			for (BluetoothDevice dev : devs) {
				String addr = dev.getAddress();
				int state = headset.getConnectionState(dev);
				boolean audio = headset.isAudioConnected(dev);

				if (state == BluetoothHeadset.STATE_CONNECTED) {

					setHeadsetDevice(dev, state);
					// Taken from isAudioConnected for the first connected headset only.
					scoAudioConnected = audio;
					break;
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void syncHealthState(BluetoothHealth health) {
		// Health devices are read only from API 14; on older versions healthDevice stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			List<BluetoothDevice> devs = health.getConnectedDevices();
			for (BluetoothDevice dev : devs) {
				String addr = dev.getAddress();
				int state = health.getConnectionState(dev);

				boolean r = health.registerSinkAppConfiguration("Health Name", BluetoothHealth.SOURCE_ROLE, new BluetoothHealthCallback() {

				});
				// Only the first connected health device is recorded; the loop stops there.
				if (state == BluetoothHealth.STATE_CONNECTED) {
					setHealthDevice(dev, state);
					break;
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void registerReceivers(Context context, BroadcastReceiver receiver) {
		// onIntentReceived acts on only six of these actions. The other media and ACL actions are
		// delivered but have no effect.
		IntentFilter inf = new IntentFilter();

		if (receiveMediaEvents) {
			// Media related
			inf.addAction(BluetoothDevice.ACTION_UUID);
			inf.addAction(BluetoothDevice.ACTION_FOUND);
			inf.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			inf.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			inf.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			inf.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
			// ACTION_PAIRING_REQUEST is public only from API 19 (KITKAT).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				inf.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			}
			inf.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			inf.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			inf.addAction(Intent.ACTION_MEDIA_BUTTON);
			inf.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		}

		// State related
		inf.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		inf.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		inf.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		inf.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		inf.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
		inf.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		inf.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		inf.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);


		// ACTION_SCO_AUDIO_STATE_UPDATED exists only from API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			inf.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		}

		context.registerReceiver(receiver, inf);
	}

	private void onIntentReceived(Intent intent) {
		String action = intent.getAction();
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

			// A missing extra counts as STATE_OFF, which sends the pairing-disconnected
			// notification.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
			onAdapterStateChanged(state);
		} else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {

			final BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// A missing state counts as STATE_DISCONNECTED, which leads to dev.getName() in
			// onConnectionStateChanged.
			final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
			final int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
			onConnectionStateChanged(dev, state);
		} else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {

			final BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
			final int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_DISCONNECTED);
			onHeadsetStateChanged(dev, state);
		} else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {

			final BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			final int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);
			final int prevState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, BluetoothA2dp.STATE_DISCONNECTED);
			onA2dpStateChanged(dev, state);
		} else if (action.equals(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)) {

			final BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			final int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
			final int prevState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
			onA2dpPlayingStateChanged(dev, state);
		} else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {

			final int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
			final int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
			onScoAudioStateChanged(state);
		}
	}

	/**
	 * The transitional states are only logged and leave adapterOn unchanged; only STATE_OFF sends
	 * a notification.
	 */
	private void onAdapterStateChanged(int state) {
		adapterState = state;

		switch (state) {
			case BluetoothAdapter.STATE_OFF:
				Log.d(logTag, "   --> BluetoothAdapter.STATE_OFF");
				adapterOn = false;

				MediaNotifier.notifyPairingDisconnected(context);

        		break;
        	case BluetoothAdapter.STATE_TURNING_OFF:
        		Log.d(logTag, "   --> BluetoothAdapter.STATE_TURNING_OFF");
        		break;
        	case BluetoothAdapter.STATE_ON:
        		Log.d(logTag, "   --> BluetoothAdapter.STATE_ON");

				adapterOn = true;

        		break;
        	case BluetoothAdapter.STATE_TURNING_ON:
        		Log.d(logTag, "   --> BluetoothAdapter.STATE_TURNING_ON");
        		break;
		}
	}

	private void onConnectionStateChanged(BluetoothDevice dev, int state) {
		connectedDevice = dev;
		deviceState = state;

		switch (state) {
        	case BluetoothAdapter.STATE_CONNECTED:
        		Log.d(logTag, "   --> BluetoothAdapter.STATE_CONNECTED --> updateNotification");

				MediaNotifier.showNotification(context, "Link");

				deviceConnected = true;

        		break;
        	case BluetoothAdapter.STATE_CONNECTING:
        		Log.d(logTag, "   --> BluetoothAdapter.STATE_CONNECTING");
        		break;
        	case BluetoothAdapter.STATE_DISCONNECTING:
        		Log.d(logTag, "   --> BluetoothAdapter.STATE_DISCONNECTING");
        		break;
        	case BluetoothAdapter.STATE_DISCONNECTED:
        		Log.d(logTag, "   --> BluetoothAdapter.STATE_DISCONNECTED --> setActiveAdapter");

				// With the filter disabled, every disconnect notifies; with it enabled, only names
				// with a listed prefix do.
				if (isPairedDeviceSupported(dev.getName()))
					MediaNotifier.notifyAdapterDisconnected(context);

				deviceConnected = false;

        		break;
        }	
	}

	/**
	 * The state here is the headset audio state, stored in scoAudioState; headsetConnected follows
	 * it.
	 */
	private void onHeadsetStateChanged(BluetoothDevice dev, int state) {
		audioDevice = dev;
		scoAudioState = state;

		switch (state) {
			case BluetoothHeadset.STATE_AUDIO_CONNECTED:
				Log.w(logTag, "   --> BluetoothHeadset.STATE_AUDIO_CONNECTED");
				headsetConnected = true;
				break;
			case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
				Log.w(logTag, "   --> BluetoothHeadset.STATE_AUDIO_DISCONNECTED");
				headsetConnected = false;
				break;
		}

	}

	private void onA2dpStateChanged(BluetoothDevice dev, int state) {

		// The device and state are stored before the null check. A null device therefore clears
		// a2dpDevice, and checkBluetoothStatus then returns 3.
		a2dpDevice = dev;
		a2dpState = state;

		if (dev == null) {

			Log.w(logTag, "   --> setActiveA2dp: device" + dev);
			return;
		}

		switch (state) {
        	case BluetoothA2dp.STATE_CONNECTED:
        		Log.d(logTag, "   --> BluetoothA2dp.STATE_CONNECTED --> updateNotification");
				// The intro message is sent before the link notification on every A2DP connect,
				// including the one replayed by syncA2dpState.
				MediaNotifier.sendIntroMessage(context);
				MediaNotifier.showNotification(context, "Link");

				a2dpConnected = true;

        		break;
        	case BluetoothA2dp.STATE_DISCONNECTED:
        		Log.d(logTag, "   --> BluetoothA2dp.STATE_DISCONNECTED --> notiA2dpDisconnection");
        		// Unsupported names get no notification, but the flag is still cleared and the
        		// music is still paused.
        		if (isPairedDeviceSupported(dev.getName()))
					MediaNotifier.notifyA2dpDisconnected(context);

				a2dpConnected = false;

				MediaNotifier.pauseMusic(context);

        		break;
        }
	}

	@SuppressLint("NewApi")
	private void onA2dpPlayingStateChanged(BluetoothDevice dev, int state) {
		playingDevice = dev;
		a2dpPlayingState = state;
		// STATE_PLAYING and STATE_NOT_PLAYING are handled explicitly; any other state leaves
		// a2dpPlaying as it was.
		switch (state) {
			case BluetoothA2dp.STATE_PLAYING:
				a2dpPlaying = true;
				break;
			case BluetoothA2dp.STATE_NOT_PLAYING:
				a2dpPlaying = false;
				break;
		}
	}

	private void onScoAudioStateChanged(int state) {
		// Stores an AudioManager SCO constant in the same field onHeadsetStateChanged uses for
		// headset audio states.
		scoAudioState = state;
	}

	private void setHeadsetDevice(BluetoothDevice device, int state) {
		headsetDevice = device;
		headsetState = state;

	}

	private void setHealthDevice(BluetoothDevice device, int state) {
		healthDevice = device;
		healthState = state;

	}
}
