/*
 * Models one Bluetooth LE hub as a device. It tracks the hub's connection state, signal strength,
 * name and attached services from advertisements and from GATT events. connectGatt wraps the
 * caller's GattCallback, so every GATT event first updates this object and then reaches the
 * caller. The connection state comes from the last GATT state plus two flags: whether the hub is
 * advertising and whether interrogation has finished. Subclasses parse manufacturer data and mark
 * interrogation finished. Reads and writes to characteristics go through a shared
 * BluetoothGattHelper.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.V3.LegoBluetoothDeviceActions;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAlert;
import dk.alnolin.devicesdk.bluetooth.service_definitions.BluetoothServiceDefinition;
import dk.alnolin.devicesdk.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceImpl;
import dk.alnolin.devicesdk.device.LegoDeviceManagerImpl;
import dk.alnolin.devicesdk.device.SystemType;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.LegoServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class LegoBluetoothDeviceImpl extends LegoDeviceImpl implements LegoBluetoothDevice {

    /**
     * Size of the sliding window of recent RSSI readings; the reported value is the middle of
     * these, not their mean.
     */
    private static final int NUMBER_OF_RSSI_VALUES_TO_AVERAGE = 10;
    private final AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper;
    protected ScanRecord scanRecord;
    /**
     * Set only through setInterrogationFinished and cleared by resetState; while connected it
     * selects INTERROGATING or INTERROGATION_FINISHED.
     */
    private boolean interrogationFinished = false;
    /**
     * Consulted only when the last GATT state is disconnected, to choose between the advertising
     * and not-advertising disconnected states.
     */
    private boolean advertising = false;
    /**
     * Holds at most NUMBER_OF_RSSI_VALUES_TO_AVERAGE readings in arrival slots; once full it is
     * used as a ring buffer.
     */
    private final List<Integer> rssiValues = new LinkedList<>();
    /**
     * Slot that the next reading overwrites once the window is full; it wraps back to 0 after
     * reaching the window size.
     */
    private int rssiIndex;
    protected boolean userInitiatedDisconnect = false;
    /**
     * Last BluetoothProfile state seen and the sole input of updateDeviceState; it starts at 0,
     * which is BluetoothProfile.STATE_DISCONNECTED.
     */
    private int latestBluetoothGattState;
    /**
     * Obtained from the wrapper, it holds the current BluetoothGatt and the queue of
     * characteristic writes that the callback below services.
     */
    final protected BluetoothGattHelper bluetoothGattHelper;
    /**
     * May be null; the flash callbacks are then dropped without notice.
     */
    private LegoBluetoothDeviceActions actions;
    /**
     * Last reported middle RSSI value; it is 0 only until the first reading, which the constructor
     * supplies.
     */
    private int averageRSSI;

    protected final static int LEGO_MANUFACTURER_ID  = 919;

  /**
   * The name comes from the wrapper first, so a scan record name can later replace it through
   * didUpdateName and fire a change callback; the first RSSI reading is recorded here too.
   */
  protected LegoBluetoothDeviceImpl(AndroidBluetoothDeviceWrapper androidBluetoothDeviceWrapper, @Nullable ScanRecord scanRecord, int rssi) {
        this.androidBluetoothDeviceWrapper = androidBluetoothDeviceWrapper;
        this.scanRecord = scanRecord;

        name = this.androidBluetoothDeviceWrapper.getName();
        bluetoothGattHelper = this.androidBluetoothDeviceWrapper.getBluetoothGattHelper();
        updateWithAdvertisementDataAndRSSI(scanRecord, rssi);
    }

    /**
     * Sets connectState to CONNECTING before the platform connect call, so callers see CONNECTING
     * while waiting for the first GATT event.
     */
    public void connectGatt(boolean autoConnect, BluetoothGattCallback bluetoothGattCallback) {
        updateConnectionStateUponConnectionStateChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTING);

        DeviceBluetoothGattCallback localBluetoothGattCallback = new DeviceBluetoothGattCallback(bluetoothGattCallback);
        androidBluetoothDeviceWrapper.connectGatt(LegoDeviceManagerImpl.getInstance().getApplicationContext(), autoConnect, localBluetoothGattCallback);
    }

    /**
     * While still connecting there is no link to tear down, so a failure status is passed in: the
     * GATT is closed and the state becomes DISCONNECTED_NOT_ADVERTISING at once. Otherwise the
     * state moves through STATE_DISCONNECTING and the final state arrives later through
     * onConnectionStateChange.
     */
    public void disconnectGatt(boolean userInitiated) {
        userInitiatedDisconnect = userInitiated;

        if (connectState == LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_CONNECTING) {
            updateConnectionStateUponConnectionStateChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        } else {
            updateConnectionStateUponConnectionStateChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTING);
            bluetoothGattHelper.disconnect();
        }
    }

    void cleanUp() {
        resetState();
    }

    boolean hasUserInitiatedDisconnect() {
        return userInitiatedDisconnect;
    }

    boolean isAdvertising() {
        return advertising;
    }

    void setAdvertising(boolean advertising) {
        // The state is recomputed because the disconnected states depend on this flag; before any
        // connect this yields DISCONNECTED_ADVERTISING or DISCONNECTED_NOT_ADVERTISING.
        this.advertising = advertising;
        updateDeviceState();
    }

    @SuppressWarnings("WeakerAccess")
    protected boolean isInterrogationFinished() {
        return interrogationFinished;
    }

    @SuppressWarnings("WeakerAccess")
    protected void setInterrogationFinished() {
        interrogationFinished = true;

        // Listeners are told first; then the state is recomputed so a connected hub moves from
        // INTERROGATING to INTERROGATION_FINISHED.
        callbackHelper.performDidFinishDeviceInterrogation(this);
        updateDeviceState();
    }

    /**
     * Two devices are equal when they have the same concrete class and the same Bluetooth address;
     * two null addresses also count as equal.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LegoBluetoothDeviceImpl that = (LegoBluetoothDeviceImpl) o;

        String thatAddress = that.androidBluetoothDeviceWrapper.getAddress();

        if (androidBluetoothDeviceWrapper.getAddress() != null) {
            return androidBluetoothDeviceWrapper.getAddress().equals(thatAddress);
        } else {
            return thatAddress == null;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same address that equals compares, and uses 0 for a null address, keeping it
        // consistent with equals.
        return androidBluetoothDeviceWrapper.getAddress() != null ? androidBluetoothDeviceWrapper.getAddress().hashCode() : 0;
    }

    /**
     * Appends readings until the window holds 10, then overwrites the slot at rssiIndex. It sorts
     * a copy and takes the middle element. Example: readings -60, -62, -58 sort to [-62, -60,
     * -58], index 3/2 = 1 gives -60. A single outlier such as -90 among them therefore does not
     * move the result.
     */
    private void calculateAverageRSSI(int newRSSI) {
        if (rssiValues.size() < NUMBER_OF_RSSI_VALUES_TO_AVERAGE) {
            rssiValues.add(newRSSI);
        } else {
            rssiValues.set(rssiIndex, newRSSI);
            rssiIndex++;
        }

        // rssiIndex is reset to 0 below whenever it reaches 10, so on entry it never exceeds the
        // window size.
        if(rssiIndex <= NUMBER_OF_RSSI_VALUES_TO_AVERAGE) {
            // Sort the values and pick the middle value
            List<Integer> sortedRSSIValues = new ArrayList<>();
            sortedRSSIValues.addAll(rssiValues);
            Collections.sort(sortedRSSIValues);
            // With an even count this picks the upper middle: four values [-70, -65, -60, -50]
            // give index 2, which is -60.
            int middleIndex = sortedRSSIValues.size()/2;
            int newAverage = sortedRSSIValues.get(middleIndex);

            // Listeners are notified only when the middle value changes, not on every reading.
            if(newAverage != averageRSSI) {
                averageRSSI = newAverage;
                callbackHelper.performDidUpdateRSSIValueCallback(this, averageRSSI);
            }
        }

        // Wraps after slot 9 has been written, so the next reading overwrites the oldest slot, 0.
        if(rssiIndex == NUMBER_OF_RSSI_VALUES_TO_AVERAGE) {
            rssiIndex = 0;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void updateWithAdvertisementDataAndRSSI(@Nullable ScanRecord scanRecord, int rssi) {
        calculateAverageRSSI(rssi);

        if(scanRecord != null) {
            this.scanRecord = scanRecord;

            // A null advertised name is ignored by didUpdateName, so the current name is kept.
            didUpdateName(this.scanRecord.getDeviceName());

            SparseArray<byte[]> manufacturerData = this.scanRecord.getManufacturerSpecificData();

            parseManufacturerData(manufacturerData);
        } else {
            LDSDKLogger.w("Entire ScanRecord was null");
        }
    }

    protected abstract void parseManufacturerData(SparseArray<byte[]> manufacturerData);

    protected void createServiceFromConnectInfo(ConnectInfo connectInfo, IO bluetoothIO) {
        // The duplicate check uses LegoService equality. A null result from the factory adds
        // nothing and sends no callback.
        LegoService service = LegoServiceFactory.create(connectInfo, bluetoothIO, this);

        if (services.contains(service)) {
            LDSDKLogger.w(String.format(Locale.getDefault(), "Will ignore duplicate notification for attached IO: %s", connectInfo));
            return;
        }

        if (service != null) {
            // addService re-sorts the list by port ID, so listeners see the services in port
            // order.
            addService(service);

            LDSDKLogger.i(String.format(Locale.getDefault(), "Added input/output %s", service.getConnectInfo().toString()));
            callbackHelper.performDidAddServiceCallback(this, service);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void ioNoLongerAttachedWithPortID(int portID) {
        LegoService service = serviceWithPortID(portID);

        if (service != null) {
            removeService(service);

            callbackHelper.performDidRemoveServiceCallback(this, service);
            LDSDKLogger.i(String.format(Locale.getDefault(), "Removed input/output: %s", service.getConnectInfo()));
        } else {
            LDSDKLogger.w(String.format(Locale.getDefault(), "Received notification for detached IO with unknown connect id %d", portID));
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void resetState() {
        // The RSSI window is emptied but averageRSSI keeps its last value. Each service is reset
        // before the list is cleared, so services can release their state while still reachable.
        LDSDKLogger.i("Resetting state for device: " + this.getName());
        interrogationFinished = false;
        this.rssiValues.clear();
        advertising = false;

        for (LegoService service : services) {
            LDSDKLogger.d("Resetting state for service: " + service.getServiceName());
            service.reset();
        }

        services.clear();
        callbackHelper.reset();
    }

    @SuppressWarnings("WeakerAccess")
    protected void didUpdateButtonState(byte buttonState) {
        boolean oldButtonPressedState = buttonPressed;
        // Only the byte value 1 counts as pressed; any other value means released.
        buttonPressed = (buttonState == 1);

        // The callback fires only on a transition, so repeated identical reports are silent.
        if (buttonPressed != oldButtonPressedState) {
            LDSDKLogger.d(String.format(Locale.getDefault(), "Button %s", buttonPressed ? "pushed" : "released"));
            callbackHelper.performDidChangeButtonStateCallback(this, buttonPressed);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void didUpdateName(@Nullable String newName) {

        // Both names must be non-null, so a device whose current name is null never gets a name
        // through this path.
        if (name != null && newName != null && ! name.equals(newName)) {
            String oldName = name;

            name = newName;

            callbackHelper.performDidChangeNameCallback(this, oldName, newName);
        }
    }

    /**
     * Unlike the network ID, system type and hub kind changes send no callback.
     */
    protected void didUpdateSystemType(SystemType systemType) {
        this.systemType = systemType;
    }

    protected void didUpdateHubKind(int hubKind) {
        this.hubKind = hubKind;
    }

    protected void didUpdateNetworkID(int connectedNetworkID) {
        // The callback receives the old and new IDs and fires only when the ID actually changes.
        if (this.networkId != connectedNetworkID) {
            int oldNetworkId = this.networkId;
            this.networkId = connectedNetworkID;

            callbackHelper.performDidChangeConnectedNetworkID(this, oldNetworkId, this.networkId);
        }
    }

    public int getRSSIValue() {
        // Returns the middle value of the recent window, not an arithmetic mean.
        return averageRSSI;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public BluetoothDevice getAndroidBluetoothDevice() {
        return androidBluetoothDeviceWrapper.getDevice();
    }

    public void setCharacteristicNotification(@NonNull BluetoothGattCharacteristic characteristic, boolean enable) {
        bluetoothGattHelper.setCharacteristicNotification(characteristic, enable);
    }

    public void addWriteOfCharacteristicToQueue(BluetoothGattCharacteristic characteristic, byte[] data, int writeType) {
        // Writes are queued in the helper rather than issued directly; the write completion
        // callback below polls the helper's WRITE entry.
        bluetoothGattHelper.addWriteOfCharacteristicToQueue(characteristic, data, writeType);
    }

    public boolean isWriteQueueEmpty() {
        return bluetoothGattHelper.isWriteQueueEmpty();
    }

    public void configureDeviceActions(LegoBluetoothDeviceActions actions) {
        this.actions = actions;
    }

    @SuppressWarnings("WeakerAccess")
    protected void onDidCompleteFlashing(LegoBluetoothDevice device, LDSDKError status) {
        // Flash results are forwarded only after configureDeviceActions has supplied a handler.
        if(actions != null) {
            actions.onFlashComplete(status);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void onDidFlashFirmwareWithPercentageCallback(LegoBluetoothDevice device, int percentageCompleted) {
        if(actions != null) {
            actions.onFlashProgress(percentageCompleted);
        }
    }

    /**
     * Each event is handled in the same order: record the BluetoothGatt in the helper, run this
     * device's own handling, pass the event to the caller's callback, then call super. The caller
     * therefore always sees the device state already updated.
     */
    private class DeviceBluetoothGattCallback extends BluetoothGattCallback {

        private final BluetoothGattCallback bluetoothGattCallback;

        DeviceBluetoothGattCallback(BluetoothGattCallback bluetoothGattCallback) {
            this.bluetoothGattCallback = bluetoothGattCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The gatt is stored first so that a failure handled next can close this instance
            // through the helper instead of force-closing through the wrapper.
            localSetBluetoothGatt(gatt);
            LDSDKLogger.e("DeviceBluetoothGattCallback - onConnectionStateChange with status = " + status);
            updateConnectionStateUponConnectionStateChange(status, newState);
            bluetoothGattCallback.onConnectionStateChange(gatt, status, newState);
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            localSetBluetoothGatt(gatt);
            handleServicesDiscovered(status);
            bluetoothGattCallback.onServicesDiscovered(gatt, status);
            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
            localSetBluetoothGatt(gatt);
            // Read and write completions, for characteristics and descriptors alike, poll the
            // helper with the matching PendingType before anything else runs.
            bluetoothGattHelper.poll(BluetoothGattHelper.PendingType.READ);
            LDSDKLogger.i(String.format(Locale.getDefault(), "Read characteristic %s with value %s", characteristic.getUuid(), Arrays.toString(characteristic.getValue())));
            handleReadOrUpdatedCharacteristic(characteristic);
            bluetoothGattCallback.onCharacteristicRead(gatt, characteristic, status);
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) throws LDSDKError {
            localSetBluetoothGatt(gatt);
            bluetoothGattHelper.poll(BluetoothGattHelper.PendingType.WRITE);
            handleCharacteristicWrite(characteristic, status);
            bluetoothGattCallback.onCharacteristicWrite(gatt, characteristic, status);
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            localSetBluetoothGatt(gatt);
            // Notifications use the same handler as explicit reads, so a value is processed the
            // same way however it arrives.
            handleReadOrUpdatedCharacteristic(characteristic);
            bluetoothGattCallback.onCharacteristicChanged(gatt, characteristic);
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            localSetBluetoothGatt(gatt);
            bluetoothGattHelper.poll(BluetoothGattHelper.PendingType.READ);
            bluetoothGattCallback.onDescriptorRead(gatt, descriptor, status);
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            localSetBluetoothGatt(gatt);
            bluetoothGattHelper.poll(BluetoothGattHelper.PendingType.WRITE);
            bluetoothGattCallback.onDescriptorWrite(gatt, descriptor, status);
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            localSetBluetoothGatt(gatt);
            bluetoothGattCallback.onReliableWriteCompleted(gatt, status);
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            localSetBluetoothGatt(gatt);
            bluetoothGattCallback.onReadRemoteRssi(gatt, rssi, status);
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    }

    /* Private methods */
    private void updateConnectionStateUponConnectionStateChange(int status, int newState) {
        // Any non-success status forces DISCONNECTED_NOT_ADVERTISING whatever newState says, and
        // closes the GATT. When the helper has no gatt yet, as when a connect fails before any
        // event, the wrapper force-closes it instead.
        latestBluetoothGattState = newState;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectState = LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING;
            if (bluetoothGattHelper.getBluetoothGatt() == null) {
                androidBluetoothDeviceWrapper.forceCloseGatt();
            } else {
                bluetoothGattHelper.closeGatt();
            }
        } else {
            // On success the new state is mapped by updateDeviceState, which also uses the
            // advertising and interrogation flags.
            updateDeviceState();
        }
    }

    /**
     * States that match no case leave connectState unchanged. Entering STATE_DISCONNECTED also
     * closes the helper's GATT, and this runs again each time setAdvertising is called while
     * disconnected.
     */
    private void updateDeviceState(){
        switch(latestBluetoothGattState){
            case BluetoothProfile.STATE_CONNECTED:
                if (isInterrogationFinished()) {
                    connectState = LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED;
                } else {
                    connectState = LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_INTERROGATING;
                }
                break;
            case BluetoothProfile.STATE_CONNECTING:
                connectState = LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_CONNECTING;
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                bluetoothGattHelper.closeGatt();
                if (isAdvertising()) {
                    connectState = LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING;
                } else {
                    connectState = LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING;
                }
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                // A disconnect that is still in progress is already reported as disconnected and
                // advertising.
                connectState = LegoDevice.DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING;
                break;
        }
    }

    private void handleServicesDiscovered(int status) {
        // A failed discovery is ignored here and is only passed on to the caller's callback.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LDSDKLogger.d(String.format(Locale.getDefault(), "Did discover services for device: %s", this.getName()));

            if (bluetoothGattHelper.getServices().size() == 0) {
                LDSDKLogger.e(String.format(Locale.getDefault(), "Did not find any services for device %s", this.getName()));
            }

            for (BluetoothGattService service : bluetoothGattHelper.getServices()) {
                BluetoothServiceDefinition serviceDefinition = BluetoothServiceDefinition.serviceDefinitionWithUUID(service.getUuid());
                if (serviceDefinition != null) {
                    LDSDKLogger.d(String.format(Locale.getDefault(), "Adding service: %s", serviceDefinition.toString()));
                } else {
                    LDSDKLogger.w(String.format(Locale.getDefault(), "Did discover service with unknown UUID %s", service.getUuid().toString()));
                }

                // Characteristics are discovered even for services with an unknown UUID; the UUID
                // lookup only changes what is logged.
                discoverCharacteristics(service);
            }
        }
    }

    private LegoService serviceWithPortID(int portID) {
        // Returns the first service with the port ID in list order, or null when none matches.
        LegoService result = null;

        for (LegoService foundService : services) {
            if (foundService.getConnectInfo().getPortID() == portID) {
                result = foundService;
                break;
            }
        }

        return result;
    }

    private void addService(LegoService service) {
        services.add(service);
        // Keeps services in ascending port ID order after each add; Collections.sort is stable, so
        // services sharing a port keep their insertion order.
        Collections.sort(services, new Comparator<LegoService>() {
            @Override
            public int compare(@NonNull LegoService lhs, @NonNull LegoService rhs) {
                int lhsPortID = lhs.getConnectInfo().getPortID();
                int rhsPortID = rhs.getConnectInfo().getPortID();
                if(lhsPortID == rhsPortID){
                    return 0;
                }
                return lhsPortID > rhsPortID ? 1 : -1;
            }
        } );
    }

    private void removeService(LegoService service) {
        services.remove(service);
    }

    // Public methods
    public String getDeviceID() {
        // The device ID is the same Bluetooth address that equals and hashCode use.
        return androidBluetoothDeviceWrapper.getAddress();
    }

    public SystemType getSystemType() {
        return systemType;
    }

    public int getHubKind() {
        return hubKind;
    }

    public  int getNetworkId() {
        return networkId;
    }

    private void localSetBluetoothGatt(BluetoothGatt bluetoothGatt) {
        // Called at the start of every GATT event, so the helper always works on the instance that
        // sent the latest event.
        bluetoothGattHelper.setBluetoothGatt(bluetoothGatt);
    }

    public boolean isAlertActive(@NonNull HubAlert hubAlert) {
        boolean isAlertActive;
        // Each known alert reads its own flag; any other alert reports inactive.
        switch (hubAlert) {
            case LOW_VOLTAGE:
                isAlertActive = this.lowVoltage;
                break;
            case HIGH_CURRENT:
                isAlertActive = this.highCurrent;
                break;
            case LOW_SIGNAL_STRENGTH:
                isAlertActive = this.lowSignalStrength;
                break;
            case HIGH_POWER_USE:
                isAlertActive = this.highPowerUse;
                break;
            default:
                isAlertActive = false;
                break;
        }

        return isAlertActive;
    }
}
