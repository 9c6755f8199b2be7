package dk.alnolin.devicesdk;

import android.support.annotation.NonNull;

/**
 * The errors which are part of the domain of the device SDK.
 */
public class LDSDKError extends RuntimeException {
    /**
     * Kept next to the message so callers can branch on the kind of failure instead of parsing
     * text.
     */
    private final ErrorCode errorCode;

    /**
     * Unchecked, so it can be thrown or handed to listeners without being declared; no cause is
     * attached.
     */
    @NonNull
    public static LDSDKError deviceError(ErrorCode code, String message) {
        return new LDSDKError(message, code, null);
    }

    private LDSDKError(String message, ErrorCode errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Each code carries a fixed number independent of its ordinal. The numbers have gaps, so
     * reordering or inserting constants leaves getValue unchanged.
     */
    public enum ErrorCode {
        INTERNAL_ERROR(1),

        /**
         * The device did not answer the connection request in time.
         */
        BLUETOOTH_CONNECTION_TIMEOUT(10),

        /**
         * Bluetooth had an issue connecting
         */
        BLUETOOTH_CONNECTION_ERROR(11),

        /**
         * The firmware running on the device is not supported.
         */
        BLUETOOTH_UNSUPPORTED_FIRMWARE_VERSION(50),

        /**
         * Bluetooth: If the service found on the device is not in the list of known SDK service UUIDs
         */
        BLUETOOTH_UNKNOWN_SERVICE_UUID(100),

        /**
         * Bluetooth: If one or more required characteristics are missing on the device
         */
        BLUETOOTH_MISSING_CHARACTERISTICS(105),

        /**
         * Bluetooth: If the Bluetooth characteristic properties are not as expected
         */
        BLUETOOTH_INVALID_CHARACTERISTIC_PROPERTIES(110),

        /**
         * Location permission not enabled by user. Scanning requires location permission enabled
         */
        LOCATION_PERMISSION_NOT_ENABLED(120),

        /**
         * Bluetooth LE is not enabled on this device
         */
        BLUETOOTH_LE_NOT_ENABLED(121),

        BLUETOOTH_FIRMWARE_UPDATE(200),

        /**
         * The device firmware update failed because we timed out connecting to the bootloader
         */
        FIRMWARE_UPDATE_TIME_OUT_CONNECTING_TO_BOOT_LOADER(201),

        /**
         * The device firmware update succeeded according to firmware update tool, but the SDK timed out reconnecting to the now flashed device
         */
        FIRMWARE_UPDATE_TIME_OUT_CONNECTING_TO_FLASHED_DEVICE(202);

        final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
