/*
 * Defines the contract an app uses to watch and control one hub. Nested enums turn integer codes
 * into typed constants, and the methods expose the hub's services, connection state, identity,
 * battery, button and alert values. Callers read values through getters, ask for resets or
 * periodic updates through resetValue and enableValueUpdates, and learn of changes through
 * registered DeviceCallbackListener instances. The last two methods let the SDK push refreshed
 * values and a busy indication into the device.
 */
package dk.alnolin.devicesdk.device;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAlert;
import dk.alnolin.devicesdk.services.LegoService;

import java.util.List;

public interface LegoDevice {

    /**
     * Connection state reported by getConnectState; the two DISCONNECTED values differ only in
     * whether the hub is advertising.
     */
    public static enum DeviceState {
        DEVICE_CONNECTION_STATE_DISCONNECTED_ADVERTISING,
        DEVICE_CONNECTION_STATE_DISCONNECTED_NOT_ADVERTISING,
        DEVICE_CONNECTION_STATE_CONNECTING,
        DEVICE_CONNECTION_STATE_INTERROGATING,
        DEVICE_CONNECTION_STATE_INTERROGATION_FINISHED
    }

    /**
     * Values that resetValue can name; value holds the integer code, and UNKNOWN at -1 is the
     * result for codes that match nothing.
     */
    public static enum DeviceValueResetType {
        UNKNOWN(-1),
        ADV_NAME(0),
        HARDWARE_NETWORK_ID(1);

        public final int value;

        private DeviceValueResetType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Never throws and never returns null: 0 gives ADV_NAME, 1 gives HARDWARE_NETWORK_ID, and
         * any other code, such as -1 or 2, gives UNKNOWN.
         */
        @NonNull
        public static DeviceValueResetType fromInteger(int x) {
            DeviceValueResetType type;
            switch (x) {
                case 0:
                    type = ADV_NAME;
                    break;
                case 1:
                    type = HARDWARE_NETWORK_ID;
                    break;
                default:
                    type = UNKNOWN;
                    break;
            }
            return type;
        }
    }

    /**
     * Codes here start with ADV_NAME at 0, so BUTTON_STATE is 1 here but 0 in
     * DeviceValueUpdateType; a code must be converted with the enum it belongs to.
     */
    public static enum DeviceValueEnableUpdateType {
        ADV_NAME(0),
        BUTTON_STATE(1),
        RSSI(2),
        BATTERY_VOLTAGE(3),
        LOW_VOLTAGE_ALERT(4),
        HIGH_CURRENT_ALERT(5),
        LOW_SIGNAL_STRENGTH_ALERT(6),
        HIGH_POWER_USE_ALERT(7);

        public final int value;

        private DeviceValueEnableUpdateType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Lookup table indexed by code and filled once when the enum class loads; slots with no
         * constant stay null, which fromInteger treats as invalid.
         */
        private static final DeviceValueEnableUpdateType valueMap[];

        static {
            final DeviceValueEnableUpdateType[] values = values();
            // The 256-slot size lets any code from 0 to 255 be used as a direct index; a constant
            // with a code outside that range would make the loop below throw during class
            // initialization.
            valueMap = new DeviceValueEnableUpdateType[256];
            for (DeviceValueEnableUpdateType type : values) {
                valueMap[type.getValue()] = type;
            }
        }

        /**
         * Throws IllegalArgumentException instead of returning an UNKNOWN constant: 3 gives
         * BATTERY_VOLTAGE, while 8 (an empty slot), -1 and 300 (outside the table) all throw.
         */
        public static DeviceValueEnableUpdateType fromInteger(final int type) {
            DeviceValueEnableUpdateType converted = null;
            if (type >=0 && type < valueMap.length) {
                converted = valueMap[type];
            }

            if (converted == null) {
                throw new IllegalArgumentException("Invalid ErrorType value: " + type);
            }

            return converted;
        }
    }

    /**
     * Values passed to updateValue; UNKNOWN uses -1 so it cannot collide with a real code from 0
     * to 6.
     */
    public static enum DeviceValueUpdateType {
        UNKNOWN(-1),
        BUTTON_STATE(0),
        RSSI(1),
        BATTERY_VOLTAGE(2),
        LOW_VOLTAGE_ALERT(3),
        HIGH_CURRENT_ALERT(4),
        LOW_SIGNAL_STRENGTH_ALERT(5),
        HIGH_POWER_USE_ALERT(6);

        private final int value;

        private DeviceValueUpdateType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Falls back to UNKNOWN for any code outside 0 to 6, so fromInteger(-1) also yields
         * UNKNOWN through the default branch.
         */
        @NonNull
        public static DeviceValueUpdateType fromInteger(final int x) {
            DeviceValueUpdateType type;

            switch(x) {
                case 0:
                    type = BUTTON_STATE;
                    break;
                case 1:
                    type = RSSI;
                    break;
                case 2:
                    type = BATTERY_VOLTAGE;
                    break;
                case 3:
                    type = LOW_VOLTAGE_ALERT;
                    break;
                case 4:
                    type = HIGH_CURRENT_ALERT;
                    break;
                case 5:
                    type = LOW_SIGNAL_STRENGTH_ALERT;
                    break;
                case 6:
                    type = HIGH_POWER_USE_ALERT;
                    break;
                default:
                    type = UNKNOWN;
                    break;
            }
            return type;
        }
    }

    /**
     * Protocol family returned by getCompatibleProtocolSpecification; UNKNOWN here has a real code
     * of 3 instead of -1.
     */
    public static enum DeviceCompatibleProtocolSpecificationVersionType {
        DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V2X(0),
        DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V3X(1),
        DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_BOOT_LOADER_V3X(2),
        UNKNOWN(3);

        private final int value;
        private DeviceCompatibleProtocolSpecificationVersionType(final int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        /**
         * Codes 0 to 2 map to their constants; 3 reaches UNKNOWN through the default branch, as
         * does any negative or larger code.
         */
        @NonNull
        public static DeviceCompatibleProtocolSpecificationVersionType fromInteger(final int x) {
            DeviceCompatibleProtocolSpecificationVersionType type;
            switch (x) {
                case 0:
                    type = DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V2X;
                    break;
                case 1:
                    type = DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V3X;
                    break;
                case 2:
                    type = DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_BOOT_LOADER_V3X;
                    break;
                default:
                    type = UNKNOWN;
                    break;
            }
            return type;
        }
    }

    //******************************************************************************
    // Public methods
    //******************************************************************************

    @NonNull
    DeviceCompatibleProtocolSpecificationVersionType getCompatibleProtocolSpecification();

    @NonNull
    List<LegoService> getServices(); // Contains both internal and external services

    @NonNull
    List<LegoService> getInternalServices();

    @NonNull
    List<LegoService> getExternalServices();

    @NonNull
    DeviceState getConnectState();

    String getDeviceID();

    int getHubKind();

    String getName();

    void setName(final String name);

    int getNetworkId();

    void setNetworkId(final int networkId);

    boolean isButtonPressed();

    /**
     * Boxed Integer, so the result can be null; the base implementation returns null until a
     * subclass stores a level.
     */
    Integer getBatteryLevel();

    SystemType getSystemType();

    @NonNull
    DeviceInfo getDeviceInfo();

    boolean isAlertActive(HubAlert hubAlert);

    boolean isBootLoader();

    void resetValue(DeviceValueResetType type);

    void enableValueUpdates(boolean enable, DeviceValueEnableUpdateType type);

    //******************************************************************************
    // Callback methods
    //******************************************************************************

    void registerCallbackListener(final DeviceCallbackListener deviceCallbackListener);

    void unregisterCallbackListener(final DeviceCallbackListener deviceCallbackListener);

    //******************************************************************************
    // Functions to allow the LEGO SDK to update the Internal device state
    //******************************************************************************

    void updateValue(final DeviceValueUpdateType requestedValue);

    void activateBusyIndication(boolean isVisible);
}
