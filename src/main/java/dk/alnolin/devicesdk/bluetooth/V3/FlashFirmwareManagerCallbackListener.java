package dk.alnolin.devicesdk.bluetooth.V3;

import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.LegoDeviceManager;

/**
 * Events for clients of the singleton; state changes are reported only when the state actually
 * changes, and the error is non-null only on failure.
 */
public interface FlashFirmwareManagerCallbackListener {
	/**
	 * Callback when the state is changed
	 *
	 * @param manager the manager itself
	 * @param flashState the new state
	 * @param error if an error occured in connection with the new state then an error reference is returned - otherwise null
	 */
	void onChangedState(FlashFirmwareManager manager, LegoDeviceManager.FlashFirmwareState flashState, @Nullable LDSDKError error);

	/**
	 * Callback with progressive update in percent while flashing firmware
	 *
	 * @param manager the manager itself
	 * @param percentage the flash progress in percent
	 */
	void onFlashFirmwareProgressChange(FlashFirmwareManager manager, int percentage);

	/**
	 * Callback to client of the SDK that it should initiate scanning as it is required for the flash firmware process
	 */
	void onRequestScan();
}
