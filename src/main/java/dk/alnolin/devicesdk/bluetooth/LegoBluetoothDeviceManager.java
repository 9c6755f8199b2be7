package dk.alnolin.devicesdk.bluetooth;

import android.content.Context;
import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;

import java.util.List;

@SuppressWarnings("unused")
public interface LegoBluetoothDeviceManager {

    /**
     * State of the Bluetooth adapter as seen by the manager. getValue gives the label passed with
     * each constant; for example, BLUETOOTH_OFF yields "Off".
     */
    enum BluetoothState {
        /***
         *  If location permission has not been granted by the user for the app.
         */
        BLUETOOTH_MISSING_LOCATION_PERMISSION("LocationPermission"),
        /***
         *  If bluetooth is off
         */
        BLUETOOTH_OFF("Off"),
        /***
         *  If bluetooth is on
         */
        BLUETOOTH_ON("On");

        private final String value;

        BluetoothState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Return a List of all active devices.
     * @return List containing all active devices
     */
    @NonNull List<? extends LegoDevice> allDevices();

    /**
     * Return a List of all active boot loader devices.
     * @return List containing all active boot loader devices
     */
    @NonNull List<? extends LegoDevice> allBootLoaderDevices();

    /**
     * Return a List of all active non boot loader devices.
     * @return List containing all active non boot loader devices
     */
    @NonNull List<? extends LegoDevice> allNonBootLoaderDevices();

    /**
     * Return a List of active devices which are in a given state.
     * @return List containing active devices in a given state
     */
    @NonNull List<? extends LegoDevice> devicesInState(LegoDevice.DeviceState state);

    /**
     * Return a List of active boot loader devices which are in a given state.
     * @return List containing active boot loader devices in a given state
     */
    @NonNull List<? extends LegoDevice> bootLoaderDevicesInState(LegoDevice.DeviceState state);

    /**
     * Return a List of active non boot loader devices which are in a given state.
     * @return List containing active non boot loader devices in a given state
     */
    @NonNull List<? extends LegoDevice> nonBootLoaderDevicesInState(LegoDevice.DeviceState state);

    /**
     * Listeners receive the manager events declared in LegoBluetoothDeviceManagerCallbackListener.
     */
    void registerCallbackListener(LegoBluetoothDeviceManagerCallbackListener callbackListener);

    void unregisterCallbackListener(LegoBluetoothDeviceManagerCallbackListener callbackListener);

    void connectToDevice(LegoBluetoothDevice device);

    void disconnect(LegoBluetoothDevice device);

    void requestDeviceToDisconnect(LegoBluetoothDevice device);

    void requestDeviceToSwitchOff(LegoBluetoothDevice device);

    /**
     * Needs a Context and may throw LDSDKError instead of starting a scan.
     */
    void scan(@NonNull Context context) throws LDSDKError;

    void stopScanning();

    LegoDeviceManager.DeviceManagerState getScanState();

    BluetoothState getBluetoothState();

    long getAdvertisingDevicesInterval();

    /**
     * Updated together with getAdvertisingDevicesInterval, in the same unit.
     */
    void updateAdvertisingDevicesInterval(long timeout);

    long getConnectRequestTimeoutInterval();

    /**
     * Read back with getConnectRequestTimeoutInterval, in the same unit.
     */
    void setConnectRequestTimeoutInterval(long timeout);

    boolean isAutomaticReconnectOnConnectionLostEnabled();

    void setAutomaticReconnectOnConnectionLostEnabled(boolean isEnabled);

}
