/*
 * Drives one firmware flash of a Bluetooth device as a state machine. flashFirmwareData saves the
 * target's ID, name and network ID. If the device is already a boot loader, it starts flashing at
 * once; otherwise it restarts the device in boot mode and waits for a boot loader to appear.
 * Device-manager callbacks (appearance, interrogation, disconnect, connection failure) and the
 * device's flash-complete and progress callbacks move the state forward. Two timeouts posted on
 * HandlerHelper guard the waits. Failures, timeouts and completion end in reset, which unregisters
 * from the device manager, clears the saved data and returns to IDLE; the listener hears each
 * state change together with the last error.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;
import dk.alnolin.devicesdk.device.DeviceManagerCallbackListener;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager.DeviceManagerState;
import dk.alnolin.devicesdk.device.LegoDeviceManager.FlashCompletionActions;
import dk.alnolin.devicesdk.device.LegoDeviceManager.FlashFirmwareState;
import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Locale;

public class FlashFirmwareManager implements DeviceManagerCallbackListener {

	/**
	 * The boot loader must appear within 10 s of the restart, and the reflashed app device must
	 * advertise within 60 s of leaving the boot loader.
	 */
	private static final long WAIT_FOR_CONNECTION_TO_BOOT_LOADER_TIME_OUT_INTERVAL = 10000; // ms
	private static final long WAIT_FOR_CONNECTION_TO_FLASHED_DEVICE_TIME_OUT_INTERVAL = 60000; // ms

	@NonNull
	private FlashFirmwareState flashFirmwareState = FlashFirmwareState.IDLE;

	/**
	 * Held only until the boot loader's interrogation starts, where it is handed to the device and
	 * set to null, so a second interrogation finds no data and aborts.
	 */
	@Nullable private byte[] firmwareData;
    private FlashCompletionActions flashCompletionActions;
    /**
     * ID of the app-mode device; isFlashingDevice uses it to recognise that device again after
     * reflashing. name and networkId are saved here and written back onto the reflashed device
     * once its interrogation finishes.
     */
    @Nullable private String deviceIdBeingFlashed = null;
    @Nullable private String name;
    private int networkId;

	@Nullable private FlashFirmwareManagerCallbackListener listener;

	/**
	 * Set before reset is called, so the IDLE notification that reset sends carries the cause of
	 * the abort; reset clears it afterwards.
	 */
	@Nullable
	private LDSDKError lastReportedError = null;

	/**
	 * removeCallbacks alone cannot stop a run that is already executing, so run also checks this
	 * flag, which the stop method clears.
	 */
	private boolean timerBootLoaderConnectionEnabled;
	private final Runnable waitForConnectionToBootLoader = new Runnable() {
		@Override
		public void run() {
			if (timerBootLoaderConnectionEnabled) {
				LDSDKLogger.w("Timed out waiting for boot loader device to appear - giving up and resetting all flash firmware state");
				lastReportedError = LDSDKError.deviceError(
						LDSDKError.ErrorCode.FIRMWARE_UPDATE_TIME_OUT_CONNECTING_TO_BOOT_LOADER,
						"Timed out waiting for boot loader device to appear");
				reset();
			}
		}
	};

	private boolean timerDeviceConnectionEnabled;
	private final Runnable waitForConnectionToFlashedDevice = new Runnable() {
		@Override
		public void run() {
			if (timerDeviceConnectionEnabled) {
				LDSDKLogger.w("Timed out waiting for flashed device connection - giving up and resetting all flash firmware state");
				lastReportedError = LDSDKError.deviceError(
						LDSDKError.ErrorCode.FIRMWARE_UPDATE_TIME_OUT_CONNECTING_TO_FLASHED_DEVICE,
						"Timed out waiting for flashed app device to appear");
				reset();
			}
		}
	};

	/**
	 * Holder is loaded only on first use, and JVM class initialisation creates exactly one
	 * instance without explicit locking.
	 */
	@NonNull
	public static FlashFirmwareManager getInstance() {
		return FlashFirmwareManager.Holder.INSTANCE;
	}

	@NonNull
	public FlashFirmwareState getFlashFirmwareState() {
		return flashFirmwareState;
	}

	public void setListener(@Nullable FlashFirmwareManagerCallbackListener listener) {
		this.listener = listener;
	}

	public void flashFirmwareData(byte[] firmwareData, FlashCompletionActions action, @NonNull LegoBluetoothDevice device) {
		// A request made while any flash is in progress is only logged; the caller gets no
		// callback or error.
		if (this.flashFirmwareState != FlashFirmwareState.IDLE) {
			LDSDKLogger.w("Will ignore call to flash firmware while already flashing firmware");
		} else {
			// Registering here lets the appearance, connection and interrogation callbacks below
			// reach this manager; reset unregisters it.
			LegoDeviceManagerImpl.getInstance().registerCallbackListener(this);
			this.lastReportedError = null;
			this.firmwareData = firmwareData;
            this.flashCompletionActions = action;
            this.deviceIdBeingFlashed = device.getDeviceID();
            this.name = device.getName();
            this.networkId = device.getNetworkId();
            registerCallbacks(device);

            if (device.isBootLoader()) {
                // When connected directly to a boot loader, auto-connect is swapped for
                // ADVERTISE_NEW_IMAGE before the flash operation is configured.
                if (this.flashCompletionActions == FlashCompletionActions.ADVERTISE_AND_AUTO_CONNECT) {
                    LDSDKLogger.w(String.format(
							Locale.getDefault(),
							"CompletionAction: %s is illegal when connected to a Boot Loader. Will use %s instead",
							this.flashCompletionActions.name(),
							FlashCompletionActions.ADVERTISE_NEW_IMAGE.name()
					));
                    this.flashCompletionActions = FlashCompletionActions.ADVERTISE_NEW_IMAGE;
                }
                device.configureFlashOperation(this.firmwareData, this.flashCompletionActions);
                device.startFlashing();
                // Set after startFlashing; the first progress report then moves the state to
                // FLASHING through onDidUpdateFlashProgress.
                setFlashFirmwareState(FlashFirmwareState.CONNECTED_TO_BOOT_LOADER);
            } else {
                // Set before the restart, so that isCurrentStateAllowingConnectionToDevice already
                // permits the boot loader when it appears.
                setFlashFirmwareState(FlashFirmwareState.WAITING_TO_CONNECT_TO_BOOT_LOADER);
                device.restartInBootMode();
                LDSDKLogger.d("Waiting for Boot Loader Connection!!!");
                startBootLoaderConnectionTimer();
            }
		}
	}

	/**
	 * Setting the same state again does nothing, so repeated progress events produce a single
	 * FLASHING notification.
	 */
	private void setFlashFirmwareState(@NonNull FlashFirmwareState flashFirmwareState) {
		if (this.flashFirmwareState != flashFirmwareState) {
			LDSDKLogger.i(String.format(
					"FlashFirmwareManager: state changing from %s to %s",
					this.flashFirmwareState.name(),
					flashFirmwareState.name()
			));
			this.flashFirmwareState = flashFirmwareState;
			if (listener != null) {
				listener.onChangedState(this, this.flashFirmwareState, lastReportedError);
			}
		}
	}

	private void reset() {
		LegoDeviceManagerImpl.getInstance().unregisterCallbackListener(this);
		this.firmwareData = null;
		this.flashCompletionActions = FlashCompletionActions.NOT_CONFIGURED;
		this.deviceIdBeingFlashed = null;
		this.name = null;
		this.networkId = 0;
		// IDLE is announced before lastReportedError is cleared, so the listener receives the
		// error that caused the reset; when the state is already IDLE, no notification is sent.
		setFlashFirmwareState(FlashFirmwareState.IDLE);
		this.lastReportedError = null;

		stopBootLoaderConnectionTimer();
		stopDeviceConnectionTimer();
	}

	/**
	 * A boot loader never matches, even one with the saved ID, so this only recognises the
	 * app-mode device.
	 */
	private boolean isFlashingDevice(@NonNull LegoDevice device) {
		return deviceIdBeingFlashed != null
				&& !device.isBootLoader()
				&& deviceIdBeingFlashed.equals(device.getDeviceID());
	}

	/**
	 * In IDLE every connection is allowed. In the three connecting/connected states nothing may
	 * connect. In the other states a boot loader is allowed only in
	 * WAITING_TO_CONNECT_TO_BOOT_LOADER, the flashed device only in
	 * WAITING_FOR_NEWLY_FLASHED_DEVICE_TO_ADVERTISE, and unrelated devices always. For example,
	 * during FLASHING a boot loader is refused but another device is allowed.
	 */
	public boolean isCurrentStateAllowingConnectionToDevice(@NonNull LegoDevice device) {
		boolean ret = true;
		if (this.flashFirmwareState != FlashFirmwareState.IDLE) {
			if (this.flashFirmwareState == FlashFirmwareState.CONNECTING_TO_BOOT_LOADER ||
					this.flashFirmwareState == FlashFirmwareState.CONNECTED_TO_BOOT_LOADER ||
					this.flashFirmwareState == FlashFirmwareState.CONNECTING_TO_NEWLY_FLASHED_DEVICE) {
				LDSDKLogger.d(String.format(Locale.getDefault(), "Will not allow new connection in state: %s", this.flashFirmwareState.name()));
				ret = false;
			} else {
				if (device.isBootLoader() && this.flashFirmwareState != FlashFirmwareState.WAITING_TO_CONNECT_TO_BOOT_LOADER) {
					LDSDKLogger.d(String.format(Locale.getDefault(), "Will not allow new connection to bootloader device in state %s", this.flashFirmwareState.name()));
					ret = false;
				}
				else if (isFlashingDevice(device) && this.flashFirmwareState != FlashFirmwareState.WAITING_FOR_NEWLY_FLASHED_DEVICE_TO_ADVERTISE) {
					LDSDKLogger.d(String.format(Locale.getDefault(), "Will not allow connection to device being flashed in state %s", this.flashFirmwareState.name()));
					ret = false;
				}
			}
		}
		return ret;
	}

	private void registerCallbacks(@NonNull LegoBluetoothDevice device) {
        // Called for the app device at start and again for the boot loader once it is found, so
        // flash results from the boot loader reach this manager.
        device.configureDeviceActions(new LegoBluetoothDeviceActions() {
			@Override
			public void onFlashComplete(@Nullable final LDSDKError status) {
				// An error code of 0 counts as success, the same as a null status.
				if (status != null && status.getErrorCode().getValue() != 0) {
					LDSDKLogger.e("Flashing completed with error - aborting flash process");
					lastReportedError = status;
					reset();
				} else {
					setFlashFirmwareState(FlashFirmwareState.FLASHING_COMPLETED);
				}
			}

			@Override
			public void onFlashProgress(int progress) {
				if (listener != null) {
					listener.onFlashFirmwareProgressChange(FlashFirmwareManager.this, progress);
				}
			}
		});
	}

	@Override
	public void onDeviceAppeared(@NonNull LegoDevice device) {
		// This state is entered only on the ADVERTISE_AND_AUTO_CONNECT path, after the boot loader
		// disconnects.
		if (flashFirmwareState == FlashFirmwareState.WAITING_FOR_NEWLY_FLASHED_DEVICE_TO_ADVERTISE
				&& isFlashingDevice(device)) {
			LegoDeviceManagerImpl dm = LegoDeviceManagerImpl.getInstance();
			dm.connectToDevice(device);
			dm.stopScanning();
			setFlashFirmwareState(FlashFirmwareState.CONNECTING_TO_NEWLY_FLASHED_DEVICE);
		}
	}

	@Override
	public void onDeviceDisappeared(LegoDevice device) {
		// ignore
	}

	@Override
	public void onBootLoaderDeviceAppeared(@NonNull LegoDevice device) {
		// Checked before the state test, so a boot loader that reuses the app device's ID aborts
		// the flash in any state; when no flash is active, the saved ID is null and equals returns
		// false.
		if (device.getDeviceID().equals(deviceIdBeingFlashed)) {
			LDSDKLogger.e("Discovered boot loader device has same ID as App device - this i no longer supported by the SDK");
			lastReportedError = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_FIRMWARE_UPDATE, "Discovered boot loader device has same ID as App device");
			reset();
		}
		else if (flashFirmwareState == FlashFirmwareState.WAITING_TO_CONNECT_TO_BOOT_LOADER) {
			LegoDeviceManagerImpl dm = LegoDeviceManagerImpl.getInstance();
			dm.connectToDevice(device);
			dm.stopScanning();

			// The connection is started for any device, but the state moves to
			// CONNECTING_TO_BOOT_LOADER only when flash callbacks can be registered on it.
			if (device instanceof LegoBluetoothDevice) {
				registerCallbacks((LegoBluetoothDevice)device);
				setFlashFirmwareState(FlashFirmwareState.CONNECTING_TO_BOOT_LOADER);
			}
		}
	}

	@Override
	public void onBootLoaderDeviceDisappeared(LegoDevice device) {
		// ignore
	}

	@Override
	public void onDidUpdateFlashState(FlashFirmwareState flashState, LDSDKError status) {}

	@Override
	public void onDidUpdateFlashProgress(int percentage) {
		setFlashFirmwareState(FlashFirmwareState.FLASHING);
	}

	@Override
	public void onDidChangeState(DeviceManagerState newState) {}

	@Override
	public void onWillStartConnectingToDevice(LegoDevice device) {}

	@Override
	public void onDidFailToConnectToDevice(@NonNull LegoDevice device, boolean autoReconnect, LDSDKError error) {
		// Failures that will be retried automatically, or that concern unrelated devices, leave
		// the flash running.
		if (!autoReconnect && (device.isBootLoader() || isFlashingDevice(device))) {
			lastReportedError = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_FIRMWARE_UPDATE, "Failed to connect to device");
			reset();
		}
	}

	@Override
	public void onDidFailPermissionsCheck(String[] permissions) {}

	@Override
	public void onDidDisconnectFromDevice(@NonNull LegoDevice device, boolean autoReconnect, @Nullable LDSDKError error) {
		// Auto-reconnect takes priority, then a reported error; only a clean disconnect reaches
		// the state-dependent handling below.
		if (autoReconnect) {
			LDSDKLogger.w("Did disconnect from device during flash process with auto re-connect set to YES - the flash firmware manager will ignore the event");
		} else if (error != null) {
			LDSDKLogger.e("Did disconnect from device with error during flash process, flash process will be aborted");
			lastReportedError = error;
			reset();
		}
		else {
			// A clean disconnect of the app device is expected only after restartInBootMode; a
			// scan is then requested so the boot loader can be discovered.
			if (!device.isBootLoader()) {
				if (this.flashFirmwareState != FlashFirmwareState.WAITING_TO_CONNECT_TO_BOOT_LOADER) {
					LDSDKLogger.e(String.format(Locale.getDefault(), "Did disconnect from a device with firmware manager active with flash state: %s", this.flashFirmwareState.name()));
					this.lastReportedError = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_FIRMWARE_UPDATE, "Internal flash manager state error");
					reset();
					return;
				}
				else if (listener != null) {
					listener.onRequestScan();
				}
			}

			if (device.isBootLoader()) {
                // After this reset the completion action is NOT_CONFIGURED, so no scan is
                // requested below and the else branch resets once more.
                if (this.flashFirmwareState == FlashFirmwareState.FLASHING) {
                    setFlashFirmwareState(FlashFirmwareState.IDLE);
                    reset();
                }

                if ((this.flashCompletionActions == FlashCompletionActions.ADVERTISE_AND_AUTO_CONNECT
                        || this.flashCompletionActions == FlashCompletionActions.ADVERTISE_NEW_IMAGE)
                        && listener != null)
                    listener.onRequestScan();

                // With auto-connect, the manager waits up to 60 s for the reflashed device to
                // advertise, then reconnects in onDeviceAppeared; any other action ends the
                // process here.
                if (this.flashCompletionActions == FlashCompletionActions.ADVERTISE_AND_AUTO_CONNECT) {
                    setFlashFirmwareState(FlashFirmwareState.WAITING_FOR_NEWLY_FLASHED_DEVICE_TO_ADVERTISE);
                    startDeviceConnectionTimer();
                } else {
                    LDSDKLogger.i(String.format(Locale.getDefault(), "Disconnected from boot loader device completion action %s", this.flashCompletionActions.name()));
                    reset();
                }
            }
		}
	}

	@Override
	public void onDidStartInterrogatingDevice(@NonNull LegoDevice device) {
		// Interrogation of the boot loader means the connection succeeded, so the 10 s boot loader
		// timeout is cancelled before the firmware is handed over.
		if (device.isBootLoader()) {
			LDSDKLogger.d("Removing callbacks for Wait For BootLoader Connection");
			stopBootLoaderConnectionTimer();
			setFlashFirmwareState(FlashFirmwareState.CONNECTED_TO_BOOT_LOADER);

			if (firmwareData != null && firmwareData.length > 0) {
				((LegoBluetoothDevice)device).configureFlashOperation(firmwareData, flashCompletionActions);
				// clear reference to byte array
				firmwareData = null;
			} else {
				LDSDKLogger.e("Internal error - no firmware data available for flashing");
				lastReportedError = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_FIRMWARE_UPDATE, "Internal error - no firmware data available for flashing");
				reset();
			}
		}
	}

    @Override
    public void onDidFinishInterrogatingDevice(@NonNull LegoDevice device) {
        // Last step of the auto-connect path: restore the saved name and network ID on the
        // reflashed device, then return to IDLE.
        if(isFlashingDevice(device)) {
        	LDSDKLogger.i("Restoring device properties after flashing");
            stopDeviceConnectionTimer();
			device.setName(name);
			device.setNetworkId(networkId);
            reset();
        }
    }

    private void startBootLoaderConnectionTimer() {
		timerBootLoaderConnectionEnabled = true;
		// The two timers use separate Runnables and flags, so stopping one never cancels the
		// other.
		HandlerHelper.getInstance().postDelayed(waitForConnectionToBootLoader, WAIT_FOR_CONNECTION_TO_BOOT_LOADER_TIME_OUT_INTERVAL);
	}

	private void startDeviceConnectionTimer() {
		timerDeviceConnectionEnabled = true;
		HandlerHelper.getInstance().postDelayed(waitForConnectionToFlashedDevice, WAIT_FOR_CONNECTION_TO_FLASHED_DEVICE_TIME_OUT_INTERVAL);
	}

	private void stopBootLoaderConnectionTimer() {
		timerBootLoaderConnectionEnabled = false;
		HandlerHelper.getInstance().removeCallbacks(waitForConnectionToBootLoader);
	}

	private void stopDeviceConnectionTimer() {
		timerDeviceConnectionEnabled = false;
		HandlerHelper.getInstance().removeCallbacks(waitForConnectionToFlashedDevice);
	}

    /**
     * Private, so the only instance is the one created through getInstance.
     */
    private FlashFirmwareManager() {}

    private static class Holder {
    	final static FlashFirmwareManager INSTANCE = new FlashFirmwareManager();
    }
}
