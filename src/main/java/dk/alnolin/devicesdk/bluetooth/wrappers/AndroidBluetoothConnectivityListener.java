package dk.alnolin.devicesdk.bluetooth.wrappers;

/**
 * This interface is used to notify on Android Bluetooth connectivity failures.
 * Only one AndroidBluetoothConnectivityListener can be registered at a time.
 */
public interface AndroidBluetoothConnectivityListener {

    /**
     * Method will be call on devices listener when the Bluetooth connectivity failed
     */
    void onConnectionLost();
}
