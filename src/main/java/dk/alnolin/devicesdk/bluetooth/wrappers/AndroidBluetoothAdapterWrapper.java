package dk.alnolin.devicesdk.bluetooth.wrappers;

import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManager;

/**
 * This is an interface between {@link LegoBluetoothDeviceManager} and the Bluetooth implementation.
 * In this way if the implementation changes only the classes implementing this interface should be edited.
 * The clients of this interface should not be editing at all, but only use the methods.
 */
public interface AndroidBluetoothAdapterWrapper {

    /**
     * Connect a listener for bluetooth scanning
     * The interface is {@link AndroidBluetoothScanCallbackListener}
     *
     * @param listener an AndroidBluetoothScanCallbackListener
     */
    void connectCallbackListener(AndroidBluetoothScanCallbackListener listener);

    /**
     * Start the Bluetooth scan. Found devices are reported to the connected
     * {@link AndroidBluetoothScanCallbackListener}.
     */
    void startScan();


    /**
     * Stop the Bluetooth scan.
     */
    void stopScan();

    /**
     * Propagate the enum value for BluetoothState
     * This should check first that that Location permission is granted - if not return a value of {@link LegoBluetoothDeviceManager.BluetoothState#BLUETOOTH_MISSING_LOCATION_PERMISSION}
     * This should check that Bluetooth is enabled - if not return value of {@link LegoBluetoothDeviceManager.BluetoothState#BLUETOOTH_OFF}
     *
     * @return a LegoBluetoothDeviceManager.BluetoothState enumeration
     */
    LegoBluetoothDeviceManager.BluetoothState getBluetoothState();

    /**
     * Register a callback listener to listen for connectivity failure for Bluetooth adapter.
     * When Bluetooth connectivity fail to the {@link AndroidBluetoothConnectivityListener#onConnectionLost()} callback will be called
     *
     * @param listener is a AndroidBluetoothConnectivityListener
     */
    void registerConnectivityChangesCallbackListener(AndroidBluetoothConnectivityListener listener);
}
