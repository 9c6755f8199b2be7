package dk.alnolin.devicesdk.device;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.bluetooth.LegoBluetoothDeviceManager;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.List;

/**
 * Entry point for finding, connecting, flashing and disconnecting devices. Its field
 * DEFAULT_CONNECT_REQUEST_TIMEOUT is implicitly public, static and final like any interface
 * constant.
 */
public interface LegoDeviceManager {

    //******************************************************************************
    // Enums
    //******************************************************************************

    public static enum DeviceManagerState {
        SCAN_REQUESTED(0), // A device location service call has occurred, and the device is waiting for user to accept location service
        SCANNING(1), // Active scan state
        NOT_SCANNING(2); // This state occurs when a scan is requested but ble or location services are not enabled

        private final int value;
        /**
         * An enum constructor is implicitly private. Values are fixed from 0 to 2, and this enum
         * has no fromInteger for decoding them.
         */
        DeviceManagerState(final int value) { this.value = value; }
        public int getValue() { return value; }
    };

    //******************************************************************************
    // Constants
    //******************************************************************************

    public static final long DEFAULT_CONNECT_REQUEST_TIMEOUT = 10000;

    //******************************************************************************
    // Public methods
    //******************************************************************************

    @NonNull
    List<? extends LegoDevice> allNonBootLoaderDevices();

    @NonNull
    List<? extends LegoDevice> allBootLoaderDevices();

    @NonNull
    List<? extends LegoDevice> allDevices();

    List<? extends LegoDevice> devicesInState(LegoDevice.DeviceState state);

    List<? extends LegoDevice> nonBootLoaderDevicesInState(LegoDevice.DeviceState state);

    List<? extends LegoDevice> bootLoaderDevicesInState(LegoDevice.DeviceState state);

    DeviceManagerState getScanState();

    Context getApplicationContext();

    LegoBluetoothDeviceManager.BluetoothState getBlueToothState(Context context);

    String getSDKVersion();

    //******************************************************************************
    // Flashing methods
    //******************************************************************************

    /**
     * <p>
     * You can use this method to flash hex format firmware to a device. If the device's state is
     * DeviceState.DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED
     * the method will connect to the device, switch it to boot loader mode, flash the provided
     * firmware and then take the action specified by the argument. If the state is
     * DeviceState.DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING the device has been
     * flashed in boot loader mode before and all that is needed is to call LegoDeviceManager.connectToDevice().
     * This will cause the flash operation to start. In this case, the argument controls which action
     * will be taken if the specified device is no longer advertising.
     * </p>
     * @param legoDevice the device to flash
     * @param hexFile the firmware to flash. Note: We currently only support hex format!
     * @param action an instance of the {@link FlashCompletionActions} enum that controls the action
     *               to take upon completion of the flash operation. If the enum is set to TURN_OFF and the device's
     *               state was DISCONNECTED_NOT_ADVERTISING when this method was called, the action will
     *               be interpreted as ADVERTISE_NEW_IMAGE as the LDSDK does not support the turning off
     *               of devices that are not advertising.
     */
    void flashFirmware(final @NonNull LegoDevice legoDevice,
                       final @NonNull byte[] hexFile,
                       final @NonNull FlashCompletionActions action);

    FlashFirmwareState getFlashFirmwareState();

    //******************************************************************************
    // Scan methods
    //******************************************************************************

    void scan(Application app);

    void stopScanning();

    void setAutomaticReconnectOnConnectionLostEnabled(final boolean isEnabled);

    boolean isAutomaticReconnectOnConnectionLostEnabled();

    void setConnectRequestTimeoutInterval(final long connectRequestTimeoutInSeconds);

    long getConnectRequestTimeoutInterval();

    //******************************************************************************
    // Connect disconnect methods
    //******************************************************************************

    /**
     * This method will connect to the provided device
     *  @param legoDevice the device to connect to
     */
    void connectToDevice(final LegoDevice legoDevice);

    /**
     * This method will disconnect from a single device
     * @param device the device corresponding to the disconnected device.
     */
    void disconnect(final LegoDevice device);

    /**
     * This method is the preferred way for API integrators to disconnect as connect
     * This method will send a disconnect event to bluetooth and stop automatic reconnect.
     * @param device the device corresponding to the disconnected device.
     */
    void requestDeviceToDisconnect(final LegoDevice device);

    /**
     * This method will send a switch off event to the bluetooth device
     * @param device the device corresponding to the disconnected device.
     */
    void requestDeviceToSwitchOff(final LegoDevice device);

    //******************************************************************************
    // Callback methods
    //******************************************************************************

    void registerCallbackListener(final DeviceManagerCallbackListener deviceManagerCallbackListener);

    void unregisterCallbackListener(final DeviceManagerCallbackListener deviceManagerCallbackListener);

    void clearPersistedModeInformationCache();

    /**
     * Values run 0 to 7 in the order of the flashing steps described beside each constant, and
     * fromInteger mirrors that numbering one to one.
     */
    public static enum FlashFirmwareState {
        IDLE(0), // This flash mechanism is currently idle. From this state we can only move to WAITING_TO_CONNECT_TO_BOOT_LOADER
        WAITING_TO_CONNECT_TO_BOOT_LOADER(1), // The next step of the bootloader flashing process is to wait to get the callback for connecting to boot loader
        CONNECTING_TO_BOOT_LOADER(2), // A request has been made to connect to the bootloader
        CONNECTED_TO_BOOT_LOADER(3), // We are connected to the boot loader, and still need discover the boot loader and its application.
        FLASHING(4), // The boot loader is ready for flashing, we have connected to the boot loader services and discovered the existing fw application.
        FLASHING_COMPLETED(5), // The device has been flashed, not doing anything.
        WAITING_FOR_NEWLY_FLASHED_DEVICE_TO_ADVERTISE(6), // Doing nothing because we have completed flashing and have been informed it is busy.
        /**
         * Last step with value 7. No higher value decodes to a real state.
         */
        CONNECTING_TO_NEWLY_FLASHED_DEVICE(7);


        private final int value;

        private FlashFirmwareState(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values are logged and decoded as IDLE, so a corrupt value looks like an idle
         * flasher rather than failing. A new constant needs its own case here, or it will also
         * decode as IDLE.
         */
        @NonNull
        public static FlashFirmwareState fromInteger(final int x) {
            FlashFirmwareState state;

            switch (x) {
                case 0:
                    state = IDLE;
                    break;
                case 1:
                    state = WAITING_TO_CONNECT_TO_BOOT_LOADER;
                    break;
                case 2:
                    state = CONNECTING_TO_BOOT_LOADER;
                    break;
                case 3:
                    state = CONNECTED_TO_BOOT_LOADER;
                    break;
                case 4:
                    state = FLASHING;
                    break;
                case 5:
                    state = FLASHING_COMPLETED;
                    break;
                case 6:
                    state = WAITING_FOR_NEWLY_FLASHED_DEVICE_TO_ADVERTISE;
                    break;
                case 7:
                    state = CONNECTING_TO_NEWLY_FLASHED_DEVICE;
                    break;
                default:
                    state = IDLE;
                    LDSDKLogger.e("Could not determine FlashCompletionActions from value: " + x + ". Returning: " + state);
                    break;
            }
            return state;
        }
    }

    /**
     * <p>
     * This enum describes the actions that LDSDK can take when a device has been flashed
     * Note that switching a device off is treated as if it were advertising new image, and
     * that continuing to connect to the device after it has advertised a newly flashed firmware
     * happens only if the device is in DISCONNECTED_NOT_ADVERTISING state when the
     * LegoDeviceManager.connectToDevice() method is called, and the FlashCompletionActions enum
     * is set to ADVERTISE_AND_AUTO_CONNECT.
     * </p>
     */
    public static enum FlashCompletionActions {
        /**
         * Nothing configured yet, device has not been flashed
         */
        NOT_CONFIGURED(0),
        /**
         * Turn the LEGO device off after it is successfully flashed (not supported from DISCONNECTED_NOT_ADVERTISING state)
         */
        TURN_OFF(1),
        /**
         * Advertise the newly flashed firmware after it is successfully flashed.
         * In this case, the device manager will move the LegoDevice from DISCONNECTED_NOT_ADVERTISING
         * to DISCONNECTED_ADVERTISING state. The client must connect to it to continue.
         */
        ADVERTISE_NEW_IMAGE(2),
        /**
         * Advertise the newly flashed firmware after it is successfully flashed and
         * automatically connect to it once the device is advertising. This is only allowed
         * if the action was called from DISCONNECTED_NOT_ADVERTISING state, otherwise
         * handling the implicit connect must be done manually. In this case, the device
         * manager will move the LegoDevice from DISCONNECTED_NOT_ADVERTISING to
         * DISCONNECTED_ADVERTISING state and then to CONNECTING state as soon as it is ready
         * to connect
         */
        ADVERTISE_AND_AUTO_CONNECT(3);


        private final int value;

        private FlashCompletionActions(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values are logged and decoded as NOT_CONFIGURED, the same result as 0. Callers
         * therefore cannot tell a bad value from an unset action.
         */
        @NonNull
        public static FlashCompletionActions fromInteger(final int x) {
            // Pre-set so the default branch returns NOT_CONFIGURED without assigning it again.
            FlashCompletionActions action = NOT_CONFIGURED;
            switch (x) {
                case 0:
                    action = NOT_CONFIGURED;
                    break;
                case 1:
                    action = TURN_OFF;
                    break;
                case 2:
                    action = ADVERTISE_NEW_IMAGE;
                    break;
                case 3:
                    action = ADVERTISE_AND_AUTO_CONNECT;
                    break;
                default:
                    LDSDKLogger.e("Could not determine FlashCompletionActions from value: " + x + ". Returning: " + action);
                    break;
            }

            return action;
        }
    }
}
