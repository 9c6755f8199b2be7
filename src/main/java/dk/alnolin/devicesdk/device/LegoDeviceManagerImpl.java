package dk.alnolin.devicesdk.device;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import dk.alnolin.devicesdk.BuildConfig;
import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.BluetoothDeviceManagerImpl;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDevice;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManager;
import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManagerCallbackListener;
import dk.alnolin.devicesdk.bluetooth.V3.AttachedIOManager;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapperImpl;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is a wrapper for the BluetoothDeviceManager. It takes care of
 * forwarding any callbacks.
 */
public class LegoDeviceManagerImpl implements LegoDeviceManager, LegoBluetoothDeviceManagerCallbackListener {
    /**
     * Instance of the bluetooth manager class
     */
    @Nullable
    private BluetoothDeviceManagerImpl bluetoothDeviceManager;

    /**
     * Registers the callbacks provided by interested listeners
     */
    private final DeviceManagerCallbackHelper callbackHelper = new DeviceManagerCallbackHelper();

    /**
     * Cache of devices in normal mode which are currently appeared
     */
    private final Set<LegoBluetoothDevice> devices = new HashSet<>();

    /**
     * Cache of devices in boot loader mode which are currently appeared
     */
    private final Set<LegoBluetoothDevice> bootLoaderDevices = new HashSet<>();

    /**
     * Use this method to connect to a LegoDevice
     *
     * @param device The device to connect to
     */
    @Override
    public void connectToDevice(LegoDevice device) {
        // A device of any other type is only logged. A Bluetooth device is dropped silently until
        // the first scan or Bluetooth state query has created the manager.
        if (device instanceof LegoBluetoothDevice) {
            if (bluetoothDeviceManager != null) {
                bluetoothDeviceManager.connectToDevice((LegoBluetoothDevice) device);
            }
        } else {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    /**
     * Timeout interval for connect request in milliseconds. The timeout interval is set to stop a connect attempt on
     * a non-responding device.
     */
    private long connectRequestTimeoutInterval = DEFAULT_CONNECT_REQUEST_TIMEOUT;

    /**
     * Set timeout interval for connect request. The timeout interval is set to stop a connect attempt on a
     * non-responding device. The timeout interval will be stored regardless if the controller has been initialised
     * or not.
     *
     * @param timeoutInterval Timeout interval in milliseconds
     */
    @Override
    public void setConnectRequestTimeoutInterval(long timeoutInterval) {
        // The value is kept here even when no manager exists yet, and scan pushes it into the
        // manager, so a timeout set early is not lost. The default is 10000 ms, that is 10
        // seconds.
        connectRequestTimeoutInterval = timeoutInterval;
        if (bluetoothDeviceManager != null) {
            bluetoothDeviceManager.setConnectRequestTimeoutInterval(connectRequestTimeoutInterval);
        }
    }

    /**
     * Returns the connect request timeout interval in milliseconds
     *
     * @return the connect timeout interval in milliseconds
     */
    @Override
    public long getConnectRequestTimeoutInterval() {
        return connectRequestTimeoutInterval;
    }

    /**
     * Enabling this flag will register the controller for automatic reconnections, in case the connection to the outside
     * world is lost.
     *
     * @see #isAutomaticReconnectOnConnectionLostEnabled()
     */
    private boolean automaticReconnectOnConnectionLostEnabled;

    @Override
    public void setAutomaticReconnectOnConnectionLostEnabled(boolean automaticReconnectOnConnectionLostEnabled) {
        // Kept locally for the same reason as the timeout: scan applies the stored flag to the
        // manager every time.
        this.automaticReconnectOnConnectionLostEnabled = automaticReconnectOnConnectionLostEnabled;
        if (bluetoothDeviceManager != null) {
            bluetoothDeviceManager.setAutomaticReconnectOnConnectionLostEnabled(this.automaticReconnectOnConnectionLostEnabled);
        }
    }

    /**
     * Determines whether the library will automatically attempt to reconnection, in case the connection to the outside
     * world is lost.
     *
     * @return true if automatic reconnect has been enabled
     */
    @Override
    public boolean isAutomaticReconnectOnConnectionLostEnabled() {
        return automaticReconnectOnConnectionLostEnabled;
    }

    /**
     * Use this method to disconnect a LegoDevice
     *
     * @param device the device to disconnect from
     */
    @Override
    public void disconnect(LegoDevice device) {
        if (device instanceof LegoBluetoothDevice) {
            if (bluetoothDeviceManager != null) {
                bluetoothDeviceManager.disconnect((LegoBluetoothDevice) device);
            }
        } else {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }

    }

    /**
     * Use this method to send a Power Off PUP message
     * The device should be connected to run the command
     */
    @Override
    public void requestDeviceToSwitchOff(LegoDevice device) {
        if (device instanceof LegoBluetoothDevice) {
            if (bluetoothDeviceManager != null) {
                bluetoothDeviceManager.requestDeviceToSwitchOff((LegoBluetoothDevice) device);
            }
        } else {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    /**
     * Use this method to request the device to disconnect
     * The device should be connected to run the command
     */
    @Override
    public void requestDeviceToDisconnect(LegoDevice device) {
        if (device instanceof LegoBluetoothDevice) {
            if (bluetoothDeviceManager != null) {
                bluetoothDeviceManager.requestDeviceToDisconnect((LegoBluetoothDevice) device);
            }
        } else {
            LDSDKLogger.e("Can only connect to devices of type LegoBluetoothDevice");
        }
    }

    /**
     * Returns a list of LegoDevices in a certain state
     *
     * @param connectionState filter to filter by
     * @return list of devices matching the filter
     */
    @NonNull
    @Override
    public List<? extends LegoDevice> devicesInState(LegoDevice.DeviceState connectionState) {
        // Until the manager exists, each of these queries answers an empty list rather than null.
        return bluetoothDeviceManager != null ? bluetoothDeviceManager.devicesInState(connectionState) : Collections.<LegoDevice>emptyList();
    }

    /**
     * Returns a list of LegoDevices in a certain state in boot loader state
     *
     * @param connectionState filter to filter by
     * @return list of devices matching the filter
     */
    @Override
    public List<? extends LegoDevice> bootLoaderDevicesInState(LegoDevice.DeviceState connectionState) {
        return bluetoothDeviceManager != null ? bluetoothDeviceManager.bootLoaderDevicesInState(connectionState) : Collections.<LegoDevice>emptyList();
    }

    /**
     * Returns a list of LegoDevices in a certain state in non boot loader state
     *
     * @param connectionState filter to filter by
     * @return list of devices matching the filter
     */
    @Override
    public List<? extends LegoDevice> nonBootLoaderDevicesInState(LegoDevice.DeviceState connectionState) {
        return bluetoothDeviceManager != null ? bluetoothDeviceManager.nonBootLoaderDevicesInState(connectionState) : Collections.<LegoDevice>emptyList();
    }

    /**
     * @return list of all the appeared devices. These include non boot loader devices and boot loader devices
     */
    @NonNull
    @Override
    public List<? extends LegoDevice> allDevices() {
        return bluetoothDeviceManager != null ? bluetoothDeviceManager.allDevices() : Collections.<LegoDevice>emptyList();
    }

    /**
     * @return list of all the appeared boot loader devices
     */
    @NonNull
    @Override
    public List<? extends LegoDevice> allBootLoaderDevices() {
        return bluetoothDeviceManager != null ? bluetoothDeviceManager.allBootLoaderDevices() : Collections.<LegoDevice>emptyList();
    }

    /**
     * @return list of all the appeared non boot loader devices
     */
    @NonNull
    @Override
    public List<? extends LegoDevice> allNonBootLoaderDevices() {
        return bluetoothDeviceManager != null ? bluetoothDeviceManager.allNonBootLoaderDevices() : Collections.<LegoDevice>emptyList();
    }

    /**
     * Clear the cache containing mode information for port IDs. The cache manager is told whether any device is
     * currently interrogating or has finished interrogating.
     */
    @Override
    public void clearPersistedModeInformationCache() {
        // This is true only when no device is interrogating or has finished interrogating. Before
        // any scan both lists are empty, so the cache manager is told it may clear.
        boolean canClearCache = devicesInState(LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_INTERROGATING).isEmpty() &&
                devicesInState(LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED).isEmpty();
        AttachedIOManager.getInstance().clearCache(canClearCache);
    }

    /**
     * Registers a callback listener to listen for controller callbacks
     *
     * @param callbackListener listener which is to be registered
     */
    @Override
    public void registerCallbackListener(DeviceManagerCallbackListener callbackListener) {
        callbackHelper.registerCallbackListener(callbackListener);
    }

    /**
     * Unregisters a callback listener to stop listening. This should be used if the implementing class is to be
     * garbage collected.
     *
     * @param callbackListener listener which is to be unregistered.
     */
    @Override
    public void unregisterCallbackListener(DeviceManagerCallbackListener callbackListener) {
        callbackHelper.unregisterCallbackListener(callbackListener);
    }

    /**
     * Starts scanning for BLE devices within reach and calls you back when it has found any new ones.
     *
     * @param applicationContext the application in android
     */
    @Override
    public void scan(@Nullable Application applicationContext) {

        //Restore context
        if (applicationContext != null) {
            // Only the first non-null context is kept, and later calls reuse it. What is stored is
            // the Application's own getApplicationContext result, not the argument itself.
            if (this.applicationContext == null)
                this.applicationContext = applicationContext.getApplicationContext();
        }

        // The manager is built once. Later scans only register it again for Bluetooth state
        // changes.
        if (bluetoothDeviceManager == null) {
            bluetoothDeviceManager = new BluetoothDeviceManagerImpl(getAndroidBluetoothAdapter(this.applicationContext));
        } else {
            bluetoothDeviceManager.registerListenerForBluetoothChanges();
        }

        // The stored settings and this listener are applied on every scan, before the permission
        // and Bluetooth checks. A manager first created by getBlueToothState receives them here.
        bluetoothDeviceManager.setAutomaticReconnectOnConnectionLostEnabled(automaticReconnectOnConnectionLostEnabled);
        bluetoothDeviceManager.setConnectRequestTimeoutInterval(connectRequestTimeoutInterval);
        bluetoothDeviceManager.registerCallbackListener(this);

        // Listeners are called through HandlerHelper, so it needs the main handler before the
        // permission check can report a failure. BluetoothDeviceManagerImpl.scan reuses it.
        if (HandlerHelper.getInstance().getMainHandler() == null) {
            HandlerHelper.getInstance().setMainHandler(new Handler(this.applicationContext.getMainLooper()));
        }

        //Make sure we have permissions to scan
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions apply from Android 6.0 (API 23). Without coarse location the
            // scan is abandoned and listeners are told which permission failed.
            if (ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LDSDKLogger.e("Permissions for ACCESS_COARSE_LOCATION must be acquired by using application. Scanning request ignored.");
                callbackHelper.performOnDidFailPermissionsCheck(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
                return;
            }
        }

        //Make sure the user has bluetooth on
        if (bluetoothDeviceManager.getBluetoothState() == LegoBluetoothDeviceManager.BluetoothState.BLUETOOTH_OFF) {
            // With Bluetooth off the request is only logged and no listener callback is fired.
            LDSDKLogger.w("Bluetooth is disabled. Cannot scan for devices");
            return;
        }

        //Let the BluetoothDeviceManager handle the scanning
        bluetoothDeviceManager.scan(this.applicationContext);
    }

    /**
     * Stops any ongoing scanning for device
     */
    @Override
    public void stopScanning() {
        // Does nothing before the manager exists.
        if (bluetoothDeviceManager != null) {
            bluetoothDeviceManager.stopScanning();
        }
    }

    /**
     * Fetch the scan state of the BluetoothDeviceManager
     *
     * @return device manager scanning state
     */
    @Override
    public DeviceManagerState getScanState() {
        DeviceManagerState state;
        if (bluetoothDeviceManager != null) {
            state = bluetoothDeviceManager.getScanState();
        } else {
            // NOT_SCANNING is reported while no manager exists. Nothing gets created or started
            // here.
            state = DeviceManagerState.NOT_SCANNING;
            LDSDKLogger.d("BluetoothDeviceManager has not been initialized! Returning " + state.name());
        }

        return state;
    }

    /**
     * Fetch the bluetooth state of the BluetoothDeviceManager
     *
     * @return bluetooth adapter state
     */
    @Override
    public LegoBluetoothDeviceManager.BluetoothState getBlueToothState(Context applicationContext) {
        // This creates the manager from the given context without applying the reconnect and
        // timeout settings. The next scan applies those. The context is kept as scan keeps it, so a
        // later scan without an application reuses it.
        if (this.applicationContext == null && applicationContext != null)
            this.applicationContext = applicationContext.getApplicationContext();
        if (bluetoothDeviceManager == null) {
            bluetoothDeviceManager = new BluetoothDeviceManagerImpl(getAndroidBluetoothAdapter(applicationContext));
        }
        return bluetoothDeviceManager.getBluetoothState();
    }

    /**
     * Returns the software development kit version
     *
     * @return the version
     */
    @Override
    public String getSDKVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Retrieve the applications context
     *
     * @return application context manager
     */
    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }


    // region FlashFirmware
    @Override
    public void flashFirmware(LegoDevice device, byte[] firmwareFileAsByteArray, FlashCompletionActions completionAction) {
        if (device instanceof LegoBluetoothDevice) {
            // Scanning stops before flashing begins. A non-Bluetooth device is ignored with no log
            // entry.
            stopScanning();
            if (bluetoothDeviceManager != null) {
                bluetoothDeviceManager.flashFirmwareFile(firmwareFileAsByteArray, (LegoBluetoothDevice) device, completionAction);
            }
        }
    }

    /**
     * Returns the enumerated state of the firmware update.
     *
     * @return state of the firmware update
     */
    @NonNull
    @Override
    public FlashFirmwareState getFlashFirmwareState() {
        FlashFirmwareState state;
        if (bluetoothDeviceManager != null) {
            state = bluetoothDeviceManager.getFlashFirmwareState();
        } else {
            // IDLE is reported while no manager exists, so callers always get a non-null state.
            state = FlashFirmwareState.IDLE;
            LDSDKLogger.e("BluetoothDeviceManager not available! Returning state: " + state.name());
        }

        return state;
    }

    //endregion

    //region LegoDeviceManagerCallback

    /**
     * Called when a device appeared during the scanning
     *
     * @param device The device that appeared
     */
    @Override
    public void onDeviceDidAppear(LegoBluetoothDevice device) {
        // The set keeps one entry per device as its equals defines it. Repeated appearances still
        // notify listeners every time.
        if (!devices.contains(device)) {
            devices.add(device);
        }

        callbackHelper.performDeviceAppearedCallback(device);
    }

    /**
     * Called when a device appeared in boot loader mode during the scanning
     *
     * @param device The device that appeared
     */
    @Override
    public void onBootLoaderDeviceDidAppear(LegoBluetoothDevice device) {
        // Boot loader devices go into their own set, apart from devices in normal mode.
        if (!bootLoaderDevices.contains(device)) {
            bootLoaderDevices.add(device);
        }

        callbackHelper.performBootLoaderAppearedCallback(device);
    }

    /**
     * Called when a device disappears meaning that the device was found during the scanning and suddenly
     * disappeared.
     *
     * @param device The device that disappeared
     */
    @Override
    public void onDeviceDidDisappear(LegoBluetoothDevice device) {
        // Removing a device that is not in the set changes nothing, and listeners are notified
        // regardless.
        devices.remove(device);

        callbackHelper.performDeviceDisappearedCallback(device);
    }

    /**
     * Called when a device that is in boot loader mode disappears
     *
     * @param bluetoothDevice the boot loader device that disappeared
     */
    @Override
    public void onBootLoaderDidDisappear(LegoBluetoothDevice bluetoothDevice) {
        bootLoaderDevices.remove(bluetoothDevice);
        callbackHelper.performBootLoaderDisappearedCallback(bluetoothDevice);
    }

    /**
     * Called when the connection process is about to start
     *
     * @param device the device that has started connecting
     */
    @Override
    public void onWillStartConnectingToDevice(LegoBluetoothDevice device) {
        // This and the callbacks below pass their arguments to callbackHelper unchanged.
        callbackHelper.performWillStartConnectingToDeviceCallback(device);
    }

    /**
     * Invoked when failed to connect to a device
     *
     * @param device The device that it failed to connect to
     */
    @Override
    public void onDidFailToConnectToDevice(LegoBluetoothDevice device, boolean automaticReconnectEnabled, @Nullable LDSDKError error) {
        callbackHelper.performDidFailToConnectToDevice(device, automaticReconnectEnabled, error);
    }

    /**
     * Invoked when the device has disconnected
     *
     * @param device the device that has disconnected
     */
    @Override
    public void onDidDisconnectFromDevice(LegoBluetoothDevice device, boolean automaticReconnectEnabled, @Nullable LDSDKError error) {
        callbackHelper.performDidDisconnectFromDevice(device, automaticReconnectEnabled, error);
    }

    /**
     * Invoked when the interrogation of a device has started
     *
     * @param connectedDevice the device which initiated the connection process and is now interrogating
     */
    @Override
    public void onDidStartInterrogatingDevice(LegoBluetoothDevice connectedDevice) {
        callbackHelper.performDidStartInterrogatingDevice(connectedDevice);
    }

    /**
     * Invoked after the interrogation of a device has finished
     *
     * @param connectedDevice the device in question
     */
    @Override
    public void onDidFinishInterrogatingDevice(LegoBluetoothDevice connectedDevice) {
        callbackHelper.performDidFinishInterrogratingDevice(connectedDevice);
    }

    /**
     * The state of the flash firmware context
     *
     * @param state the new flash firmware state
     * @param error in case there is an error this will contain the error details.
     */
    @Override
    public void onDidUpdateFlashState(FlashFirmwareState state, @Nullable LDSDKError error) {
        callbackHelper.performDidUpdateFlashState(state, error);
    }

    /**
     * Returns the updated flash firmware progress
     *
     * @param progressInPercent the flash firmware progress in percentage
     */
    @Override
    public void onDidUpdateFlashProgress(int progressInPercent) {
        callbackHelper.performDidUpdateFlashProgress(progressInPercent);
    }

    /**
     * Callback from the device manager when the state of the controller has changed
     *
     * @param newState new controller state
     */
    @Override
    public void onDidChangeState(DeviceManagerState newState) {
        callbackHelper.performDidChangeState(newState);
    }

    //endregion LegoDeviceManagerCallback


    //region Private members

    /**
     * Applications context
     */
    private Context applicationContext;

    /**
     * Static holder to the singleton instance
     */
    private static class Holder {
        /**
         * Holder is loaded on the first getInstance call, so the singleton is built lazily and JVM
         * class initialization makes that creation happen only once across threads.
         */
        static final LegoDeviceManagerImpl INSTANCE = new LegoDeviceManagerImpl();
    }

    /**
     * Retrieves the singleton instance of this class
     *
     * @return singleton instance
     */
    @NonNull
    public static LegoDeviceManagerImpl getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Returns the android bluetooth adapter
     *
     * @param applicationContext applications context
     * @return an instance of android bluetooth adapter
     */
    @NonNull
    private AndroidBluetoothAdapterWrapper getAndroidBluetoothAdapter(@NonNull Context applicationContext) throws IllegalStateException {
        // A new wrapper is built on every call. It is only called when the manager is first
        // created.
        return new AndroidBluetoothAdapterWrapperImpl(applicationContext);
    }

    //endregion Private members
}
