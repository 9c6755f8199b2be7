/*
 * Models the input setup of one device port: sensor type, mode, delta interval, unit and whether
 * notifications are on. An instance comes either from an 11-byte packet read from the device,
 * through inputFormatFromV2Data, or from inputFormat and the inputFormatBySetting methods. Those
 * methods build new instances rather than changing this one. writeFormatData turns the type, mode,
 * delta, unit and notification settings into the 8-byte payload that InputCommand wraps for
 * sending. equals and hashCode both use all eight fields.
 */
package dk.alnolin.devicesdk.input_output;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class InputFormat {

    //----------------------------------------------------------------------------------------------
    // Package size constants
    //----------------------------------------------------------------------------------------------
    // total package size
    public static final int INPUT_FORMAT_PACKAGE_SIZE = 11;


    //----------------------------------------------------------------------------------------------
    // Data length constants
    //----------------------------------------------------------------------------------------------
    // data-size of outgoing input format: {typeid} {mode} {delta (4 bytes)} {unit} {notifications}
    private static final int FORMAT_DATA_SIZE = 8;


    /**
     * revision and numberOfBytes are set only when a device packet is parsed, and instances built
     * locally leave both at 0.
     */
    private int revision;
    private final int portID;
    private final int typeId;
    private final int mode;
    private final long deltaInterval;
    private final int unit;
    private final boolean notificationsEnabled;
    private int numberOfBytes;


    /**
     * Local constructor: unit is fixed at 0, which getUnit maps to RAW, and revision and
     * numberOfBytes keep their default of 0.
     */
    private InputFormat(int portID, int typeId, int mode, long deltaInterval, boolean notificationsEnabled) {

        this.portID = portID;
        this.typeId = typeId;
        this.mode = mode;
        this.deltaInterval = deltaInterval;
        this.unit = 0;
        this.notificationsEnabled = notificationsEnabled;
    }

    /**
     * Reads the bytes in this order: revision, port, type, mode, a four-byte little-endian delta,
     * unit, the notifications flag, then the byte count. Those sizes add up to 11, matching
     * INPUT_FORMAT_PACKAGE_SIZE, which the factory checks before calling here.
     */
    private InputFormat(@NonNull byte[] data) {

        ByteBuffer formatBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        this.revision = formatBuffer.get();
        this.portID = formatBuffer.get();
        this.typeId = formatBuffer.get();
        this.mode = formatBuffer.get();
        this.deltaInterval = ByteUtils.getUnsignedInt(formatBuffer);
        this.unit = formatBuffer.get();
        // Only a byte equal to 1 counts as enabled, so 0, 2 or any other value reads as false.
        this.notificationsEnabled = formatBuffer.get() == 1;
        this.numberOfBytes = formatBuffer.get();
    }

    /**
     * After logging an error, returns null for a null array or any length other than 11, such as a
     * 10-byte array. Callers must check for null before use.
     */
    public static InputFormat inputFormatFromV2Data(@Nullable byte[] data) {

        if (data == null) {
            LDSDKLogger.e("Cannot instantiate InputFormat with null data");
            return null;
        } else if (data.length != INPUT_FORMAT_PACKAGE_SIZE) {
            LDSDKLogger.e(String.format(Locale.getDefault(), "Cannot create InputFormat from package with size %d, expected size to be %d", data.length, INPUT_FORMAT_PACKAGE_SIZE));
            return null;
        }

        return new InputFormat(data);
    }

    @NonNull
    public static InputFormat inputFormat(int portID, @NonNull ConnectInfo.IOType type, int mode, long deltaInterval, boolean notificationsEnabled) {
        // Stores the numeric value of the IOType, so getType converts it back on each call.
        return new InputFormat(portID, type.getValue(), mode, deltaInterval, notificationsEnabled);
    }

    /**
     * Each copy method goes through the local constructor, so the new instance has revision,
     * numberOfBytes and unit reset to 0 even when this one was parsed with other values. Such a
     * copy is therefore not equal to its source under equals.
     */
    @NonNull
    public InputFormat inputFormatBySettingMode(int mode) {
        return new InputFormat(this.portID, this.typeId, mode, this.deltaInterval, this.notificationsEnabled);
    }

    @NonNull
    public InputFormat inputFormatBySettingDeltaInterval(long deltaInterval) {
        return new InputFormat(this.portID, this.typeId, this.mode, deltaInterval, this.notificationsEnabled);
    }

    @NonNull
    public InputFormat inputFormatBySettingNotificationsEnabled(boolean notificationsEnabled) {
        return new InputFormat(this.portID, this.typeId, this.mode, this.deltaInterval, notificationsEnabled);
    }

    //----------------------------------------------------------------------------------------------
    // Getters
    //----------------------------------------------------------------------------------------------

    public int getRevision() {
        return revision;
    }

    public int getPortID() {
        return portID;
    }

    @NonNull
    public ConnectInfo.IOType getType() {
        // Maps the stored raw type id back through ConnectInfo.IOType.fromInteger each time it is
        // called.
        return ConnectInfo.IOType.fromInteger(this.typeId);
    }

    public int getMode() {
        return mode;
    }

    public long getDeltaInterval() {
        return deltaInterval;
    }

    @NonNull
    public InputFormatUnit getUnit() {
        // A stored unit outside 0 to 2 comes back as INPUT_FORMAT_UNIT_UNKNOWN.
        return InputFormatUnit.fromInteger(this.unit);
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public int getNumberOfBytes() {
        return numberOfBytes;
    }


    //----------------------------------------------------------------------------------------------
    // Outgoing package
    //----------------------------------------------------------------------------------------------

    @NonNull
    public byte[] writeFormatData() {
        // The payload is type, mode, a four-byte delta, unit, and the flag as 1 or 0, eight bytes
        // in all. Revision, port and byte count are left out, and the port goes into the
        // InputCommand header instead.
        ByteBuffer writeData = ByteBuffer.allocate(FORMAT_DATA_SIZE).order(ByteOrder.LITTLE_ENDIAN);

        ByteUtils.putUnsignedByte(writeData, this.typeId);
        ByteUtils.putUnsignedByte(writeData, this.mode);
        ByteUtils.putUnsignedInt(writeData, this.deltaInterval);
        ByteUtils.putUnsignedByte(writeData, this.unit);
        // The flag is written as exactly 1 or 0, the same values the parsing constructor treats as
        // enabled or disabled.
        ByteUtils.putUnsignedByte(writeData, this.notificationsEnabled ? 1 : 0);

        return writeData.array();
    }


    //----------------------------------------------------------------------------------------------
    // Helpers
    //----------------------------------------------------------------------------------------------

    @Override
    @NonNull
    public String toString() {
        // Prints the raw type id and unit number rather than their enum forms.
        return new StringBuilder()
                .append("InputFormat")
                .append("{")
                .append("revision=").append(revision)
                .append(", portID=").append(portID)
                .append(", typeId=").append(typeId)
                .append(", mode=").append(mode)
                .append(", deltaInterval=").append(deltaInterval)
                .append(", unit=").append(unit)
                .append(", notificationsEnabled=").append(notificationsEnabled)
                .append(", numberOfBytes=").append(numberOfBytes)
                .append("}")
                .toString();
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InputFormat that = (InputFormat) o;

        // Compares every field, revision and numberOfBytes included, so two formats with the same
        // settings differ if one came from a device packet and the other was built locally.
        return portID == that.portID
                && deltaInterval == that.deltaInterval
                && mode == that.mode
                && notificationsEnabled == that.notificationsEnabled
                && numberOfBytes == that.numberOfBytes
                && revision == that.revision
                && typeId == that.typeId
                && unit == that.unit;
    }

    @Override
    public int hashCode() {
        int result = revision;
        result = 31 * result + portID;
        result = 31 * result + typeId;
        result = 31 * result + mode;
        // Folds the 64-bit delta into 32 bits by XOR of its high and low halves. It uses the same
        // fields as equals, so equal formats hash alike.
        result = 31 * result + (int) (deltaInterval ^ (deltaInterval >>> 32));
        result = 31 * result + unit;
        result = 31 * result + (notificationsEnabled ? 1 : 0);
        result = 31 * result + numberOfBytes;
        return result;
    }

    //----------------------------------------------------------------------------------------------
    // Enums, etc.
    //----------------------------------------------------------------------------------------------

    public enum InputFormatUnit {

        //@formatter:off
        INPUT_FORMAT_UNIT_RAW           (0x00),
        INPUT_FORMAT_UNIT_PERCENTAGE    (0x01),
        INPUT_FORMAT_UNIT_SI            (0x02),
        INPUT_FORMAT_UNIT_UNKNOWN       (0x03);
        //@formatter:on

        private final int value;

        InputFormatUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @NonNull
        public static InputFormatUnit fromInteger(int value) {

            //@formatter:off
            switch (value) {
                case 0x00:  return INPUT_FORMAT_UNIT_RAW;
                case 0x01:  return INPUT_FORMAT_UNIT_PERCENTAGE;
                case 0x02:  return INPUT_FORMAT_UNIT_SI;
                default:
                // The default label shares the 0x03 branch, so any unrecognised value becomes
                // UNKNOWN rather than throwing.
                case 0x03:  return INPUT_FORMAT_UNIT_UNKNOWN;
            }
            //@formatter:on
        }

        @Override
        public String toString() {

            //@formatter:off
            switch (value) {
                case 0x00:  return "RAW";
                // Display symbols: a percentage unit prints as "%" and any unknown value as "?".
                case 0x01:  return "%";
                case 0x02:  return "SI";
                default:
                case 0x03:  return "?";
            }
            //@formatter:on
        }
    }
}
