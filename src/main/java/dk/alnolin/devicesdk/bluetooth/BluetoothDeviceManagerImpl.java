package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.V3.AttachedIOManager;
import dk.alnolin.devicesdk.bluetooth.V3.FlashFirmwareManager;
import dk.alnolin.devicesdk.bluetooth.V3.FlashFirmwareManagerCallbackListener;
import dk.alnolin.devicesdk.bluetooth.V3.PortOutputCommandTrackerManager;
import dk.alnolin.devicesdk.bluetooth.V3.messages.ErrorType;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAlert;
import dk.alnolin.devicesdk.bluetooth.V3.messages.LegoMessageType;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothConnectivityListener;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothScanCallbackListener;
import dk.alnolin.devicesdk.device.DeviceInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BluetoothDeviceManagerImpl implements LegoBluetoothDeviceManager, DeviceCallbackListenerInternal, FlashFirmwareManagerCallbackListener {
    private final AndroidBluetoothAdapterWrapper bluetoothAdapter;

    /**
     * Default interval in ms used for both ageing devices and the delay between cleanup passes.
     */
    private static final long REFRESH_DEVICE_LIST_DEFAULT_INTERVAL = 4000;
    private static final long REFRESH_DEVICE_LIST_MINIMUM_INTERVAL = 1000;
    @Nullable
    private Handler mainHandler;
    private LegoDeviceManager.DeviceManagerState scanState;

    private static final String DEFAULT_V2X_DEVICE_NAME = "LPF2 Smart Hub 2 I/O";

    private AndroidBluetoothConnectivityListener androidBluetoothConnectivityListener = null;

    private final Set<LegoBluetoothDeviceImpl> devices = new HashSet<>();
    /**
     * Keyed by device ID and written on every accepted advertisement. The cleanup pass reads it
     * and removes entries.
     */
    private final Map<String, Long> deviceIdentifierToLastSeenTimeStamp = new HashMap<>();
    /**
     * Holds an entry only between the start of a connect and its success, failure or timeout.
     */
    private final Map<String, DeviceConnectTimeoutCountDownTimer> deviceToConnectTimerDic = new HashMap<>();
    private final Map<String, Long> deviceToReconnectCount = new HashMap<>();
    private static final Comparator<LegoBluetoothDevice> rssiComparatorDescending = new Comparator<LegoBluetoothDevice>() {
        @Override
        public int compare(LegoBluetoothDevice lhs, LegoBluetoothDevice rhs) {
            int lhsRSSI = lhs.getRSSIValue();
            int rhsRSSI = rhs.getRSSIValue();
            // Sorts descending by RSSI, so -40 comes before -70. Equal values compare as 0.
            return lhsRSSI == rhsRSSI ? 0 : lhsRSSI < rhsRSSI ? 1 : -1;
        }
    };

    // Defaults
    private long updateAdvertisingDevicesInterval = REFRESH_DEVICE_LIST_DEFAULT_INTERVAL;
    /**
     * Interval until a connect request times out.
     */
    private long connectRequestTimeoutInterval = 10000;

    private boolean automaticReconnectOnConnectionLostEnabled = false;

    private boolean repeatDeviceDisappearanceDiscovery = true;


    private final BluetoothDeviceManagerCallbackHelper callbackHelper = new BluetoothDeviceManagerCallbackHelper();

    /**
     * ID of the boot-loader device expected to appear while flashing firmware.
     */
    @NonNull
    private String bootLoaderDeviceIDBeingFlashed = "";
    /**
     * Prevents a second connect to the boot loader while the first is in progress.
     */
    private boolean connectingToBootLoader = false;

    /**
     * We always scan for any device, but we instantiate the classes relevant for the LEGO device only.
     */
    public BluetoothDeviceManagerImpl(AndroidBluetoothAdapterWrapper adapter) {
        FlashFirmwareManager.getInstance().setListener(this);

        bluetoothAdapter = adapter;

        bluetoothAdapter.connectCallbackListener(new AndroidBluetoothScanCallbackListener() {

            final int HUB_NAME_MAX_LENGTH = 14;

            @Override
            public synchronized void onScanResult(@Nullable BluetoothDevice device, int rssi, @NonNull ScanRecord scanRecord) {
                if (device != null) {
                    // Nameless devices are dropped before any UUID check.
                    if (device.getName() == null || device.getName().isEmpty()) {
                        return;
                    }

                    ParcelUuid supportedUuid = BluetoothHelper.supportsSpecificDeviceFromAdvertisementData(scanRecord.getServiceUuids());
                    if (scanRecord.getServiceUuids() != null) {
                        handleLegoDevice(supportedUuid, device, rssi, scanRecord);
                    } else {
                        // Without service UUIDs, a device passes only if its scan response is
                        // empty and it has the default hub name. Even then handleLegoDevice drops
                        // it unless a supported UUID was matched. A long name only produces a log
                        // line and never adds the device.
                        if (!hasScanResultPayload(scanRecord.getBytes())) {
                            if (DEFAULT_V2X_DEVICE_NAME.equals(device.getName())) {
                                LDSDKLogger.d("Hub with default name detected and empty service uuid list - allowing it to pass the device filter");
                                handleLegoDevice(supportedUuid, device, rssi, scanRecord);
                            } else if (device.getName().length() > HUB_NAME_MAX_LENGTH) {
                                LDSDKLogger.i("Hub " + device.getName() + " [" + device.getAddress() + "] found with an empty scan response and a name longer than " + HUB_NAME_MAX_LENGTH + " - This may- or may not be a LEGO device");
                            }
                        }
                    }
                }
            }
            
            private boolean hasScanResultPayload(@NonNull byte[] scanRecordBytes) {
                boolean hasPayload = false;

                // A 62 byte record holds the advertising data followed by the scan response data from offset 32;
                // any non-zero byte there counts as a scan response payload.
                if (scanRecordBytes.length == 62) {
                    byte[] scanResponsePayloads = Arrays.copyOfRange(scanRecordBytes, 32, scanRecordBytes.length);
                    for (byte scanResponsePayload : scanResponsePayloads) {
                        if (scanResponsePayload != 0) {
                            hasPayload = true;
                            break;
                        }
                    }
                }
                return hasPayload;
            }
        });
        registerListenerForBluetoothChanges();
    }

    public void registerListenerForBluetoothChanges() {
        // only register one listener
        if (androidBluetoothConnectivityListener == null) {
            androidBluetoothConnectivityListener = new AndroidBluetoothConnectivityListener() {

                @Override
                public void onConnectionLost() {

                    LDSDKLogger.w("Bluetooth changed - OFF");
                    stopScanning();

                    // reset the listener
                    androidBluetoothConnectivityListener = null;
                }
            };

            bluetoothAdapter.registerConnectivityChangesCallbackListener(androidBluetoothConnectivityListener);
        }
    }

    /**
     * Returns the {@link LegoBluetoothDeviceImpl} with the provided address for the Bluetooth device.
     */
    @Nullable
    private LegoBluetoothDeviceImpl getLegoBluetoothDeviceWithAddress(String newDeviceAddress) {
        LegoBluetoothDeviceImpl stored = null;

        for (LegoBluetoothDeviceImpl device : devices) {
            if (device.getDeviceID().equals(newDeviceAddress)) {
                stored = device;
                break;
            }
        }
        return stored;
    }

    /**
     * Sets the scan state for the manager and informs callback listeners.
     *
     * @param scanState - State of device manager.
     */
    private void setScanState(@NonNull LegoDeviceManager.DeviceManagerState scanState) {
        this.scanState = scanState;
        callbackHelper.performDidChangeStateCallback(scanState);

        LDSDKLogger.d(String.format(Locale.getDefault(), "Manager state changed to: %s", scanState.name()));
    }

    /**
     * Adds new devices or updates existing devices based on parameters provided.
     * When a device is updated we notify interested callback listeners of the updated RSSI.
     * When a new device is added we inform the interested callback listeners.
     *
     * @param uuid       - UUID of the found Bluetooth device.
     * @param device     - {@link BluetoothDevice} that represents the Lego powered device.
     * @param rssi       - RSSI received with the latest Advertisement.
     * @param scanRecord - Object that holds the advertisement data received.
     */
    private void handleLegoDevice(@Nullable ParcelUuid uuid, @NonNull BluetoothDevice device, int rssi, @NonNull ScanRecord scanRecord) {
        // A null UUID means no supported LEGO service was matched, and the advertisement is
        // ignored.
        if (uuid != null) {

            // The lookup compares getDeviceID() with the Android address, so a known device is
            // only found when its ID equals that address. Otherwise a new device object is
            // created.
            LegoBluetoothDeviceImpl legoBluetoothDevice = getLegoBluetoothDeviceWithAddress(device.getAddress());
            if (legoBluetoothDevice == null) {
                legoBluetoothDevice = (LegoBluetoothDeviceImpl) LegoBluetoothDeviceFactory.createBluetoothDevice(uuid.getUuid(), device, scanRecord, rssi);

                // The factory may return null for a supported UUID. In that case nothing is added
                // and no timestamp is recorded.
                if(legoBluetoothDevice != null) {
                    handleUnknownDevice(legoBluetoothDevice);
                }
            } else {
                handleKnownDevice(legoBluetoothDevice, scanRecord, rssi);
            }

            if (legoBluetoothDevice != null && legoBluetoothDevice.getDeviceID().length() > 0) {
                deviceIdentifierToLastSeenTimeStamp.put(legoBluetoothDevice.getDeviceID(), Calendar.getInstance().getTimeInMillis());
            }
        }
    }

    private void handleUnknownDevice(@NonNull LegoBluetoothDeviceImpl legoBluetoothDevice) {
        LDSDKLogger.d("Adding new peripheral " + legoBluetoothDevice.getName());
        legoBluetoothDevice.setAdvertising(true);
        devices.add(legoBluetoothDevice);

        // The cleanup loop runs only while the set is non-empty, so it is started when the first
        // device is added, or when stopScanning stopped it while connected devices stayed.
        if (devices.size() == 1 || !repeatDeviceDisappearanceDiscovery) {
            startRepeatingCleanUpListOfDiscoveredDevices();
        }

        if (legoBluetoothDevice.isBootLoader()) {
            callbackHelper.performBootLoaderDeviceDidAppearCallback(legoBluetoothDevice);
        } else  {
            callbackHelper.performDeviceDidAppearCallback(legoBluetoothDevice);
        }

    }

    private void handleKnownDevice(@NonNull LegoBluetoothDeviceImpl legoBluetoothDevice, @NonNull ScanRecord scanRecord, int rssi) {
        boolean didStartAdvertising = false;
        if (!legoBluetoothDevice.isAdvertising()) {
            didStartAdvertising = true;
        }

        legoBluetoothDevice.setAdvertising(true);
        legoBluetoothDevice.updateWithAdvertisementDataAndRSSI(scanRecord, rssi);
        // The boot loader being flashed is connected to exactly once. The pending ID is cleared
        // first, so later advertisements from it only raise the appear callback, and
        // connectingToBootLoader blocks a second connect.
        if (legoBluetoothDevice.isBootLoader() && !bootLoaderDeviceIDBeingFlashed.isEmpty() && bootLoaderDeviceIDBeingFlashed.equals(legoBluetoothDevice.getDeviceID())) {
            bootLoaderDeviceIDBeingFlashed = "";
            if (!connectingToBootLoader) {
                connectingToBootLoader = true;
                connectToDevice(legoBluetoothDevice);
                callbackHelper.performBootLoaderDeviceDidAppearCallback(legoBluetoothDevice);
            }
        } else if (legoBluetoothDevice.isBootLoader()) {
            callbackHelper.performBootLoaderDeviceDidAppearCallback(legoBluetoothDevice);
        } else if (didStartAdvertising) {
            callbackHelper.performDeviceDidAppearCallback(legoBluetoothDevice);
        }
    }

    /* LegoBluetooth APIs */

    /**
     * Start scanning for Lego powered Bluetooth devices.
     *
     * @param context Context object, can be null if the main handler is already set on {@link HandlerHelper}.
     * @throws LDSDKError with error message otherwise.
     */
    @Override
    public void scan(@Nullable Context context) throws LDSDKError {
        // Only SCANNING short-circuits. A manager left in SCAN_REQUESTED runs the whole sequence
        // again.
        if (scanState == LegoDeviceManager.DeviceManagerState.SCANNING) {
            LDSDKLogger.d("Ignoring call to start scan as we are already scanning");
            return;
        }

        // A handler already set on HandlerHelper is reused. Otherwise one is built from the
        // context's main looper once and kept. With neither, the call returns and the scan state
        // is unchanged.
        if (HandlerHelper.getInstance().getMainHandler() == null) {
            if (mainHandler == null) {
                if (context == null) {
                    LDSDKLogger.e("Ignoring call to start scan since no main handler could be set!");
                    return;
                }
                mainHandler = new Handler(context.getMainLooper());
            }
            HandlerHelper.getInstance().setMainHandler(mainHandler);
        }

        // The state changes before the Bluetooth check. If that check throws, the state remains
        // SCAN_REQUESTED.
        setScanState(LegoDeviceManager.DeviceManagerState.SCAN_REQUESTED);

        final LegoBluetoothDeviceManager.BluetoothState bluetoothState = getBluetoothState();
        switch (bluetoothState) {
            case BLUETOOTH_MISSING_LOCATION_PERMISSION: {
                throw LDSDKError.deviceError(LDSDKError.ErrorCode.LOCATION_PERMISSION_NOT_ENABLED, "Location permission is not enabled!");
            }
            case BLUETOOTH_OFF: {
                throw LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_LE_NOT_ENABLED, "Scanning not started since Bluetooth is not enabled on the device!");
            }
            case BLUETOOTH_ON: {
                bluetoothAdapter.startScan();
                setScanState(LegoDeviceManager.DeviceManagerState.SCANNING);
                break;
            }
        }
    }

    /**
     * Stops scanning for devices if we're currently scanning.
     */
    @Override
    public void stopScanning() {
        if (scanState == LegoDeviceManager.DeviceManagerState.NOT_SCANNING) {
            LDSDKLogger.d("Ignoring call to stop scan as we are already not-scanning");
            return;
        }
        // Repeating cleanup is stopped before the set is changed, so no queued pass runs after
        // scanning stops.
        stopRepeatingDeviceDisappearanceDiscovery();

        for (Iterator<LegoBluetoothDeviceImpl> it = devices.iterator(); it.hasNext(); ) {
            LegoBluetoothDeviceImpl device = it.next();
            // Disconnected devices are removed and reported as gone. Connecting and connected
            // devices stay, but all remaining devices are marked not advertising.
            if(device.getConnectState() == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING
                    || device.getConnectState() == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING) {


                if (device.isBootLoader()) {
                    callbackHelper.performBootLoaderDidDisappearCallback(device);
                } else  {
                    callbackHelper.performDeviceDidDisappearCallback(device);
                }

                it.remove();
            }
            device.setAdvertising(false);
        }

        LDSDKLogger.i("Stop scanning...");
        setScanState(LegoDeviceManager.DeviceManagerState.NOT_SCANNING);
        bluetoothAdapter.stopScan();
    }

    /**
     * Get the scan state of the manager.
     *
     * @return DeviceManagerState
     * @see LegoDeviceManager.DeviceManagerState
     */
    @Override
    public LegoDeviceManager.DeviceManagerState getScanState() {
        return scanState;
    }


    /**
     * Flashes the firmware to the device passed in
     *
     * @param fileData            - Data of the firmware you wish to flash.
     * @param device              - Device you wish to flash the firmware too.
     */
    public void flashFirmwareFile(byte[] fileData, @NonNull LegoBluetoothDevice device, LegoDeviceManager.FlashCompletionActions actions) {
        FlashFirmwareManager.getInstance().flashFirmwareData(fileData, actions, device);
    }

    /**
     * Get the state of the signed firmware flashing to the device passed in.
     *
     * @return FlashFirmwareState
     * @see LegoDeviceManager.FlashFirmwareState
     */
    @NonNull
    public LegoDeviceManager.FlashFirmwareState getFlashFirmwareState() {
        return FlashFirmwareManager.getInstance().getFlashFirmwareState();
    }


    /**
     * Connects to the given device.
     *
     * @param device - Device to connect to.
     */
    @Override
    public void connectToDevice(@NonNull final LegoBluetoothDevice device) {
        // The timer map is keyed by the Android address, while the reconnect counts are keyed by
        // device ID.
        if (deviceToConnectTimerDic.containsKey(device.getAndroidBluetoothDevice().getAddress())) {
            LDSDKLogger.d("Ignoring call to connect - already trying to connect to device or device connected: " + device.getName());
        } else if (device.getConnectState() != LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING
                && device.getConnectState() != LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING) {
            LDSDKLogger.w(String.format(Locale.getDefault(), "Ignoring call to connect to device in state: %s", device.getConnectState().name()));
        } else if (!FlashFirmwareManager.getInstance().isCurrentStateAllowingConnectionToDevice(device)) {
            LDSDKLogger.w("Ignoring call to connect to device: Waiting for boot-loader device to appear, will not connect to anything else in the mean time");
        } else {
            LDSDKLogger.d(String.format(Locale.getDefault(), "Connecting to peripheral with name %s", device.getName()));

            ((LegoBluetoothDeviceImpl) device).setAdvertising(false);
            callbackHelper.performWillStartConnectingToDeviceCallback(device);

            // The timer is added before connectGatt, so a connect or failure callback always finds
            // a timer to cancel. Its map entry is also what makes a repeated connectToDevice call
            // for the same address be ignored.
            addConnectTimeoutTimer(device, connectRequestTimeoutInterval);

            device.connectGatt(false, new BaseBluetoothGattCallback() {
                // Decides in bailOut whether a failure is reported as a disconnect after
                // connecting or as a failed connect.
                private boolean connected = false;

                @Override
                public void onConnectionStateChange(@Nullable BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    // Status is any connection issue, new state is a GATT profile state

                    if (gatt == null) {
                        String msg = "BluetoothGatt of null returned from Android OS";
                        bailOut(msg, status);
                        return;
                    }

                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        bailOut("Unable to connect. Failed with status: " + status, status);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        bailOut("Disconnected from device", status);
                    } else {
                        connected = true;
                        // The manager registers as the device listener on every successful
                        // connect, and removeDevice unregisters it.
                        device.registerCallbackListener(BluetoothDeviceManagerImpl.this);

                        deviceDidConnect(device);

                        // Set connection priority after connected
                        final boolean requestConnectionPriorityResult = gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        LDSDKLogger.i("Requesting high-priority BT connection. Result: " + requestConnectionPriorityResult);

                        // Fetch services before proceeding
                        final boolean discoveringServicesResult = gatt.discoverServices();
                        // In this branch status is GATT_SUCCESS, so deviceDidDisconnect treats the
                        // failure as a clean disconnect and reports no error.
                        if (!discoveringServicesResult) {
                            bailOut("Discovering services failed with status: " + status, status);
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);

                    // Only failures are handled here. A successful discovery needs no action in
                    // this callback.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        bailOut("Fetching services failed with status: " + status, status);
                    }
                }

                private void bailOut(String message, int status) {
                    LDSDKLogger.w(message);
                    if (connected) {
                        deviceDidDisconnect((LegoBluetoothDeviceImpl) device, status);
                    } else {
                        deviceDidFailToConnect((LegoBluetoothDeviceImpl) device, status);
                    }
                }
            });
        }
    }

    /**
     * A {@link LegoBluetoothDeviceImpl} just disconnected
     *
     * @param device Device that disconnected
     * @param status GATT status of the disconnect
     */
    private void deviceDidDisconnect(@NonNull final LegoBluetoothDeviceImpl device, int status) {
        // The device notifies us that it disconnected
        // 1. we must provide feedback for any command channels
        // 2. we must clean-up services
        // 3. we must check if we are allowed to reconnect

        provideFeedbackForAnyOngoingCommandsForDevice(device);
        device.cleanUp();

        String errorMessage = "";
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Nothing to do in case of a successful disconnect
        } else if (device.hasUserInitiatedDisconnect()) {
            // Nothing to do in case user triggered disconnect
        } else if (status == 8) { // connection timed out
            errorMessage = String.format("Connection lost to device: %s", device.getName());
            LDSDKLogger.d(errorMessage);
        } else if (status == 19) { // connection terminated by the remote device
            errorMessage = "";
            LDSDKLogger.d(String.format("Connection closed from device: %s", device.getName()));
        } else {
            errorMessage = String.format("Connection closed unexpectedly to device: %s", device.getName());
            LDSDKLogger.e(errorMessage);
        }

        LDSDKError dError = null;
        // An empty message means no error. This covers a GATT_SUCCESS status, a user-initiated
        // disconnect and status 19.
        if(!errorMessage.isEmpty()) {
            dError = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_CONNECTION_ERROR, errorMessage);
        }

        boolean shouldAttemptReconnect = shouldAllowReconnect(device);
        callbackHelper.performDidDisconnectFromDeviceCallback(device, shouldAttemptReconnect, dError);
        performReconnect(device, shouldAttemptReconnect);
        // Boot-loader devices are always dropped after a disconnect. If performReconnect already
        // removed the device, removeDevice does nothing because the device is no longer in the
        // set.
        if(device.isBootLoader()) {
            removeDevice(device);
        }
    }

    private void deviceDidFailToConnect(@NonNull final LegoBluetoothDeviceImpl device, int status) {
        LDSDKLogger.d(String.format(Locale.getDefault(), "Device did fail to connect with status %d", status));

        removeConnectTimeoutTimer(device);
        device.cleanUp();
        boolean shouldAttemptReconnect = shouldAllowReconnect(device);
        // A failed connect is reported without an error object. Only the timeout path supplies
        // one.
        callbackHelper.performDidFailToConnectToDeviceCallback(device, shouldAttemptReconnect, null);
        performReconnect(device, shouldAttemptReconnect);
    }

    /**
     * Sends detach feedback for every service port, so commands in progress on a lost device are
     * closed out before the services are cleaned up.
     */
    private void provideFeedbackForAnyOngoingCommandsForDevice(LegoBluetoothDevice device) {
        for (LegoService service : device.getServices()) {
            PortOutputCommandTrackerManager.getInstance().handleDetachedPortID(service.getConnectInfo().getPortID());
        }
    }

    /**
     * Helper method to handle reconnect
     *
     * @param device - Device that request to reconnect
     */
    private void performReconnect(@NonNull LegoBluetoothDevice device, boolean shouldAttemptReconnect) {
        // When no reconnect follows, the count is cleared and the device is removed, which fires
        // the disappear callback.
        if (shouldAttemptReconnect) {
            reconnectToDevice(device);
        } else {
            resetReconnectCount(device);
            removeDevice(device);
        }
    }

    /**
     * Call this when a device has been connected
     *
     * @param device
     */
    private void deviceDidConnect(@NonNull final LegoBluetoothDevice device) {
        removeConnectTimeoutTimer(device);

        callbackHelper.performDidStartInterrogatingDeviceCallback(device);
    }

    /**
     * When a LEGO powered device has been interrogated, reset the reconnect count
     *
     * @param device - LEGO powered device that has finished interrogation
     */
    private void deviceInterrogationFinished(@NonNull final LegoBluetoothDevice device) {
        // A completed interrogation clears the reconnect count, so a later connection loss may
        // reconnect once more.
        resetReconnectCount(device);

        callbackHelper.performDidFinishInterrogatingDeviceCallback(device);

    }

    @Override
    public boolean isAutomaticReconnectOnConnectionLostEnabled() {
        return automaticReconnectOnConnectionLostEnabled;
    }

    /**
     * Enables/Disables automatic reconnect in case the user suddenly loses connection to a LEGO device.
     * This does not affect the autoconnect property set on BluetoothGatt.
     *
     * @param automaticReconnectOnConnectionLostEnabled
     */
    @Override
    public void setAutomaticReconnectOnConnectionLostEnabled(final boolean automaticReconnectOnConnectionLostEnabled) {
        this.automaticReconnectOnConnectionLostEnabled = automaticReconnectOnConnectionLostEnabled;
    }

    @Override
    public long getConnectRequestTimeoutInterval() {
        return connectRequestTimeoutInterval;
    }

    @Override
    public void setConnectRequestTimeoutInterval(final long connectRequestTimeoutInterval) {
        this.connectRequestTimeoutInterval = connectRequestTimeoutInterval;
    }


    /**
     * Helper to add a timer to cancel connect requests
     *
     * @param device the device to disconnect if no response is given after connection
     */
    private void addConnectTimeoutTimer(@NonNull final LegoBluetoothDevice device, final long timeout) {
        DeviceConnectTimeoutCountDownTimer deviceTimer = new DeviceConnectTimeoutCountDownTimer(device, timeout);
        deviceTimer.start();
        deviceToConnectTimerDic.put(device.getAndroidBluetoothDevice().getAddress(), deviceTimer);
    }

    /**
     * Helper to remove a timer
     *
     * @param device the device to identify timer
     */
    private void removeConnectTimeoutTimer(@NonNull final LegoBluetoothDevice device) {
        DeviceConnectTimeoutCountDownTimer timer = deviceToConnectTimerDic.get(device.getAndroidBluetoothDevice().getAddress());
        if (timer != null)
            timer.cancel();
        deviceToConnectTimerDic.remove(device.getAndroidBluetoothDevice().getAddress());
    }

    private class DeviceConnectTimeoutCountDownTimer extends CountDownTimer {

        /**
         * The device to disconnect, should the timer finish.
         */
        @Nullable
        private LegoBluetoothDevice device;

        /**
         * @param millisInFuture    how long before onFinish() is called
         * @param countDownInterval is in milliseconds
         */
        private DeviceConnectTimeoutCountDownTimer(final long millisInFuture, final long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        DeviceConnectTimeoutCountDownTimer(@NonNull final LegoBluetoothDevice device, final long millisInFuture) {
            // Ticks are ignored. Only onFinish matters, after millisInFuture ms.
            this(millisInFuture, 1);
            this.device = device;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // We don't really need this method
        }

        @Override
        public void onFinish() {
            // Stops the connect attempt and reports failure with reconnect disabled. It does not
            // go through shouldAllowReconnect or performReconnect, so the device stays in the set.
            if (device == null) {
                LDSDKLogger.e("Received a connection time out but could not find device to cancel connect request for");
            } else {
                LDSDKLogger.w(String.format("Connect request timed out for device: %s", device.getName()));
                removeConnectTimeoutTimer(device);
                disconnect(device);
                LDSDKError error = LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_CONNECTION_TIMEOUT, "Connect request timed out");
                callbackHelper.performDidFailToConnectToDeviceCallback(device, false, error);
            }
        }
    }

    /**
     * Method used to register any of this class's callback listeners
     *
     * @param callbackListener - Your implementation for the LegoBluetoothDeviceManagerCallbackListener
     */
    @Override
    public void registerCallbackListener(LegoBluetoothDeviceManagerCallbackListener callbackListener) {
        callbackHelper.registerCallbackListener(callbackListener);
    }

    @Override
    public void unregisterCallbackListener(LegoBluetoothDeviceManagerCallbackListener callbackListener) {
        callbackHelper.unregisterCallbackListener(callbackListener);
    }

    /**
     * Get the time interval set for updating advertising devices.
     *
     * @return
     */
    @Override
    public long getAdvertisingDevicesInterval() {
        return updateAdvertisingDevicesInterval;
    }

    /**
     * Update the interval for how often we update advertising devices.
     * If a device has not sent an advertisement packet in the since the interval provided
     * we consider the device to be no longer advertising.
     *
     * @param interval - Milliseconds for how often we update advertising devices.
     */
    @Override
    public void updateAdvertisingDevicesInterval(long interval) {
        // Values at or below the minimum are raised to it, so 500 and 1000 both give 1000 ms. The
        // value is both the staleness limit and the delay between cleanup passes.
        if (interval > REFRESH_DEVICE_LIST_MINIMUM_INTERVAL) {
            this.updateAdvertisingDevicesInterval = interval;
        } else {
            this.updateAdvertisingDevicesInterval = REFRESH_DEVICE_LIST_MINIMUM_INTERVAL;
        }
    }

    /**
     * Closes connection Gatt
     *
     * @param device - Device that request to disconnect
     */
    @Override
    public void disconnect(@NonNull LegoBluetoothDevice device) {
        // Passes true, while reconnectToDevice passes false when it closes the GATT before
        // reconnecting.
        device.disconnectGatt(true);
    }

    /**
     * Sends a message to the other side to announce that it should disconnect.
     * This is considered a user triggered "disconnect" and will not reconnect
     * even if {@link #setAutomaticReconnectOnConnectionLostEnabled(boolean)} is enabled.
     *
     * @param device - Device that request to disconnect
     */
    @Override
    public void requestDeviceToDisconnect(@NonNull LegoBluetoothDevice device) {
        device.disconnect();
    }

    /**
     * Sends a message to the other side to announce that it should switch off.
     * This will cause the device to stop advertise.
     *
     * @param device - Device that request to disconnect
     */
    @Override
    public void requestDeviceToSwitchOff(@NonNull LegoBluetoothDevice device) {
        device.switchOff();
    }


    /**
     * Only LegoBluetoothDeviceImpl instances are ever in the set, so other types are ignored. The
     * listener is unregistered before the device is removed and the disappear callback fires.
     */
    private void removeDevice(@NonNull LegoBluetoothDevice device) {
        if(device instanceof LegoBluetoothDeviceImpl){
            if (devices.contains(device)) {
                LDSDKLogger.e("DEVICE IS REMOVED - CALLBACKLISTENER IS UNREGISTERERD");
                device.unregisterCallbackListener(this);
                devices.remove(device);
                // Stops the cleanup loop once nothing is left to age out.
                if(devices.size()==0){
                    stopRepeatingDeviceDisappearanceDiscovery();
                }

                if (device.isBootLoader()) {
                    callbackHelper.performBootLoaderDidDisappearCallback(device);
                } else {
                    callbackHelper.performDeviceDidDisappearCallback(device);
                }
            }
        }
    }

    /**
     * Get a list of all devices in a particular state
     *
     * @param connectionState - State that devices should be in
     * @return List of devices that are on a particular state
     */
    @NonNull
    @Override
    public List<? extends LegoDevice> devicesInState(LegoDevice.DeviceState connectionState) {
        LegoBluetoothDeviceImpl device;

        List<LegoBluetoothDeviceImpl> stateDevices = new ArrayList<>();

        Iterator<LegoBluetoothDeviceImpl> it = devices.iterator();
        while (it.hasNext()) {
            device = it.next();
            if (device.getConnectState() == connectionState) {
                stateDevices.add(device);
            }
        }
        // Only advertising and connecting devices are sorted by RSSI. Devices in other states keep
        // the HashSet's unspecified iteration order.
        if (stateDevices.size() > 0) {
            // Filter based on inputs
            if (connectionState == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING || connectionState == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_CONNECTING) {
                // Sort by descending RSSI in case of advertising or connecting devices
                Collections.sort(stateDevices, rssiComparatorDescending);
            }
        }
        return stateDevices;
    }

    /**
     * Get a list of all boot-loader devices in a particular state
     *
     * @param connectionState - State that devices should be in
     * @return List of devices that are on a particular state
     */
    @NonNull
    @Override
    public List<? extends LegoDevice> bootLoaderDevicesInState(LegoDevice.DeviceState connectionState) {
        LegoBluetoothDeviceImpl device;

        List<LegoBluetoothDeviceImpl> stateDevices = new ArrayList<>();

        Iterator<LegoBluetoothDeviceImpl> it = devices.iterator();
        while (it.hasNext()) {
            device = it.next();
            if (device.getConnectState() == connectionState && device.isBootLoader()) {
                stateDevices.add(device);
            }
        }
        // Same sorting rule as devicesInState, limited to boot-loader devices.
        if (stateDevices.size() > 0) {
            // Filter based on inputs
            if (connectionState == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING || connectionState == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_CONNECTING) {
                // Sort by descending RSSI in case of advertising or connecting devices
                Collections.sort(stateDevices, rssiComparatorDescending);
            }
        }
        return stateDevices;
    }


    /**
     * Get a list of all non-boot-loader devices in a particular state
     *
     * @param connectionState - State that devices should be in
     * @return List of devices that are on a particular state
     */
    @NonNull
    @Override
    public List<? extends LegoDevice> nonBootLoaderDevicesInState(LegoDevice.DeviceState connectionState) {
        LegoBluetoothDeviceImpl device;

        List<LegoBluetoothDeviceImpl> stateDevices = new ArrayList<>();

        Iterator<LegoBluetoothDeviceImpl> it = devices.iterator();
        while (it.hasNext()) {
            device = it.next();
            if (device.getConnectState() == connectionState && !device.isBootLoader()) {
                stateDevices.add(device);
            }
        }
        // Same sorting rule as devicesInState, limited to devices that are not boot loaders.
        if (stateDevices.size() > 0) {
            // Filter based on inputs
            if (connectionState == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING || connectionState == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_CONNECTING) {
                // Sort by descending RSSI in case of advertising or connecting devices
                Collections.sort(stateDevices, rssiComparatorDescending);
            }
        }
        return stateDevices;
    }

    /**
     * Returns a copy of the discovered devices list.
     *
     * @return List of discovered devices.
     */
    @NonNull
    @Override
    public List<? extends LegoDevice> allDevices() {
        // Each call returns a new list, so callers can change it without affecting the managed
        // set. It is always sorted by RSSI.
        List<? extends LegoBluetoothDevice> allDevices = new ArrayList<>(devices);
        Collections.sort(allDevices, rssiComparatorDescending);
        return allDevices;
    }

    /**
     * Returns a copy of the discovered boot-loader devices list.
     *
     * @return List of discovered devices in boot-loader state.
     */
    @NonNull
    @Override
    public List<? extends LegoDevice> allBootLoaderDevices() {
        List<? extends LegoBluetoothDevice> bootLoaderDevices = new ArrayList<>(devices);
        for (Iterator<? extends LegoBluetoothDevice> it = bootLoaderDevices.iterator(); it.hasNext(); ) {
            if (!it.next().isBootLoader()) {
                it.remove();
            }
        }
        Collections.sort(bootLoaderDevices, rssiComparatorDescending);
        return bootLoaderDevices;
    }

    /**
     * Returns a copy of the discovered devices list excluding boot-loader devices
     *
     * @return List of discovered devices.
     */
    @NonNull
    @Override
    public List<? extends LegoDevice> allNonBootLoaderDevices() {
        List<? extends LegoBluetoothDevice> nonBootLoaderDevices = new ArrayList<>(devices);
        for (Iterator<? extends LegoBluetoothDevice> it = nonBootLoaderDevices.iterator(); it.hasNext(); ) {
            if (it.next().isBootLoader()) {
                it.remove();
            }
        }
        Collections.sort(nonBootLoaderDevices, rssiComparatorDescending);
        return nonBootLoaderDevices;
    }

    /**
     * Retrieves the state of Bluetooth chip integrated in the mobile device.
     *
     * @return {@link LegoBluetoothDeviceManager.BluetoothState}.
     */

    @Override
    public LegoBluetoothDeviceManager.BluetoothState getBluetoothState() {
        return bluetoothAdapter.getBluetoothState();
    }

    /**
     * Helper to reset reconnect count for a device
     *
     * @param device - Device that came in
     */
    private void resetReconnectCount(@NonNull LegoBluetoothDevice device) {
        deviceToReconnectCount.remove(device.getDeviceID());
    }

    /**
     * Helper to manage number of reconnect attempt on the main thread
     *
     * @param device - Device that should reconnect
     */
    private void reconnectToDevice(@NonNull final LegoBluetoothDevice device) {
        long reconnectCount = 0;
        if (deviceToReconnectCount.containsKey(device.getDeviceID())) {
            reconnectCount = deviceToReconnectCount.get(device.getDeviceID());
        }
        // The count is raised before the attempt is posted, so shouldAllowReconnect already sees
        // it if this attempt fails too.
        deviceToReconnectCount.put(device.getDeviceID(), ++reconnectCount);

        HandlerHelper.getInstance().post(new Runnable() {
            @Override
            public void run() {
                device.disconnectGatt(false);
                connectToDevice(device);
            }
        });

    }

    /**
     * Helper to check if we should allow reconnect or not.
     *
     * @param device - Device that did lose/fail connection
     * @return true - if we should allow reconnect, false if we should not...
     */
    private boolean shouldAllowReconnect(@NonNull LegoBluetoothDeviceImpl device) {
        boolean allowReconnect = true;

        if (!automaticReconnectOnConnectionLostEnabled) {
            allowReconnect = false;
        } else if (device.hasUserInitiatedDisconnect()) {
            allowReconnect = false;
        } else if (FlashFirmwareManager.getInstance().getFlashFirmwareState() != LegoDeviceManager.FlashFirmwareState.IDLE) {
            allowReconnect = false;
        } else {
            // With a limit of 1, a device gets a single automatic reconnect. reconnectToDevice
            // raises its count to 1, so a second loss before interrogation finishes is refused.
            // A device without a count entry has not tried yet and is allowed its first reconnect.
            if (deviceToReconnectCount.size() > 0) {
                final long numberOfAllowedReconnect = 1;
                if (deviceToReconnectCount.containsKey(device.getDeviceID())) {
                    long reconnectCount = deviceToReconnectCount.get(device.getDeviceID());
                    allowReconnect = reconnectCount < numberOfAllowedReconnect;
                }
            }
        }

        if (allowReconnect) {
            LDSDKLogger.i("Allowing reconnect to device: " + device.getName());
        }
        return allowReconnect;
    }

    private void startRepeatingCleanUpListOfDiscoveredDevices() {

        repeatDeviceDisappearanceDiscovery = true;
        HandlerHelper.getInstance().post(cleanUpListOfDiscoveredDevices);
    }

    /**
     * Posted to the {@link HandlerHelper} and run repeatedly while there are discovered devices.
     * Devices whose last advertisement is older than {@link #updateAdvertisingDevicesInterval} are
     * marked as not advertising. Such devices that are disconnected are removed from the list of
     * discovered devices and from {@link #deviceIdentifierToLastSeenTimeStamp}, and listeners are
     * informed that they disappeared.
     * <p>
     * When the list of discovered devices is empty or repeating has been stopped, it stops repeating.
     */
    @Nullable
    private final Runnable cleanUpListOfDiscoveredDevices = new Runnable() {
        @Override
        public void run() {
            for (Iterator<LegoBluetoothDeviceImpl> it = devices.iterator(); it.hasNext(); ) {
                LegoBluetoothDeviceImpl device = it.next();
                if(device != null) {
                    // Devices without a last-seen entry are never aged out by this pass.
                    // handleLegoDevice skips the entry when the device ID is empty.
                    if (deviceIdentifierToLastSeenTimeStamp.containsKey(device.getDeviceID())) {
                        long lastSeenDateInMillis = deviceIdentifierToLastSeenTimeStamp.get(device.getDeviceID());
                        // A device counts as stale when more than updateAdvertisingDevicesInterval
                        // ms have passed since its last advertisement. With the default 4000 ms, a
                        // device last seen 5000 ms ago is marked not advertising. A device seen
                        // 3000 ms ago is kept. The time is wall-clock time from Calendar, so a
                        // change of the system clock shifts every age.
                        boolean lastAdvertisingPackageTooOld = (Calendar.getInstance().getTimeInMillis() - lastSeenDateInMillis > updateAdvertisingDevicesInterval);
                        if (lastAdvertisingPackageTooOld) {
                            device.setAdvertising(false);
                        }
                        // Only disconnected devices are dropped. A stale device that is connecting
                        // or connected stays in the set and only loses its advertising flag.
                        if ((device.getConnectState() == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING || device.getConnectState() == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING) && lastAdvertisingPackageTooOld) {
                            deviceIdentifierToLastSeenTimeStamp.remove(device.getDeviceID());

                            LDSDKLogger.d("cleanUpListOfDiscoveredDevices Filtering out " + device.getName());


                            it.remove();
                            if (device.isBootLoader()) {
                                callbackHelper.performBootLoaderDidDisappearCallback(device);
                            } else  {
                                callbackHelper.performDeviceDidDisappearCallback(device);
                            }
                        }

                    }
                } else {
                    it.remove();
                }
            }

            // The pass reschedules itself while devices remain and repeating has not been stopped.
            // Once the set is empty it stops, and only handleUnknownDevice adding a device starts
            // it again.
            if (devices.size() > 0 && repeatDeviceDisappearanceDiscovery) {
                HandlerHelper.getInstance().postDelayed(cleanUpListOfDiscoveredDevices, updateAdvertisingDevicesInterval);
            } else {
                repeatDeviceDisappearanceDiscovery = false;
            }
        }
    };



    private void stopRepeatingDeviceDisappearanceDiscovery() {
        HandlerHelper.getInstance().removeCallbacks(cleanUpListOfDiscoveredDevices);
        repeatDeviceDisappearanceDiscovery = false;
    }

    @Override
    public void didFinishInterrogation(LegoDevice device) {
        // Clears the reconnect count before listeners are told that interrogation finished, then
        // stores the attached IO cache.
        deviceInterrogationFinished((LegoBluetoothDevice) device);
        AttachedIOManager.getInstance().saveCacheToDisk();

    }

    @Override
    public void didUpdateDeviceInfo(LegoDevice device, DeviceInfo deviceInfo, LDSDKError error) {

    }

    @Override
    public void didChangeName(LegoDevice device, String oldName, String newName) {

    }

    @Override
    public void didChangeNetworkID(LegoDevice device, int oldNetworkID, int newNetworkID) {

    }

    @Override
    public void didChangeButtonState(LegoDevice device, boolean pressed) {

    }

    @Override
    public void didUpdateBatteryLevel(LegoDevice device, int newLevel) {

    }

    @Override
    public void didUpdateAlertType(LegoDevice device, HubAlert alert, boolean active) {

    }

    @Override
    public void didUpdateRSSIValue(LegoDevice device, int value) {

    }

    @Override
    public void didUpdateHubCalculatedRSSIValue(LegoDevice device, int value) {

    }

    @Override
    public void didAddService(LegoDevice device, LegoService service) {

    }

    @Override
    public void didRemoveService(LegoDevice device, LegoService service) {

    }

    @Override
    public void didFailToAddServiceWithError(LegoDevice device, LDSDKError error) {

    }

    @Override
    public void didExperienceError(LegoDevice device, ErrorType errorType, String description, LegoMessageType msgType) {

    }

    @Override
    public void deviceWillSwitchOff(LegoDevice device) {

    }

    @Override
    public void deviceWillDisconnect(LegoDevice device) {

    }

    @Override
    public void deviceWillGoIntoBootMode(LegoDevice device) {

    }

    // FlashFirmwareManagerCallbackListener
    @Override
    public void onChangedState(FlashFirmwareManager m, LegoDeviceManager.FlashFirmwareState state, LDSDKError status) {
        callbackHelper.performDidUpdateBootLoaderFlashStateCallback(this, state, status);
    }

    @Override
    public void onFlashFirmwareProgressChange(FlashFirmwareManager m, int percentage) {
        callbackHelper.performDidFlashFirmwareWithPercentageCallback(this, percentage);
    }

    @Override
    public void onRequestScan() {
        // The context is null here, so this only works once a main handler is set. scan's
        // LDSDKError reaches the caller of this method. Because it is not declared here, it has to
        // be an unchecked exception.
        scan(null);
    }
}
