/*
 * Describes one I/O attached to a hub: its port, hub index, type code and hardware and firmware
 * revisions. For a virtual connection it also holds the two port IDs behind it. Objects come only
 * from the two createConnectInfo factories, because the constructor is private. The first factory
 * builds a non-virtual entry with both extra port IDs set to 0, and the second builds a virtual
 * entry with the given IDs. The type is kept as an int code and turned back into an IOType on each
 * getType call. Equality and hashing use only the port, hub, type and the two revisions.
 */
package dk.alnolin.devicesdk.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ConnectInfo {

    private final int portID;
    private final int hubIndex;
    /**
     * This is the raw code of an IOType. Both factories store ioType.getValue(), so getType always
     * returns the same constant that was passed in.
     */
    private final int type;
    private final Revision hardwareVersion;
    private final Revision firmwareVersion;
    private final boolean virtualConnection;

    /**
     * These stay 0 unless the virtual-connection factory supplied them. Neither equals nor
     * hashCode reads them.
     */
    private final int portID1;
    private final int portID2;
    private final boolean legacyConnection;

    public enum IOType {
        IO_TYPE_MOTOR(0x0001),
        IO_TYPE_VOLTAGE(0x0014),
        IO_TYPE_CURRENT(0x0015),
        IO_TYPE_PIEZO_TONE_PLAYER(0x0016),
        IO_TYPE_RGB_LIGHT(0x0017),
        IO_TYPE_TILT_SENSOR(0x0022),
        IO_TYPE_MOTION_SENSOR(0x0023),
        IO_TYPE_VISION_SENSOR(0x0025),
        IO_TYPE_MOTOR_WITH_TACHO(0x0026),
        IO_TYPE_INTERNAL_MOTOR_WITH_TACHO(0x0027),
        IO_TYPE_INTERNAL_TILT_SENSOR_THREE_AXIS(0x0028),
        IO_TYPE_DT_MOTOR(0x0029),
        IO_TYPE_SOUND_PLAYER(0x002A),
        IO_TYPE_COLOR_SENSOR(0x002B),
        IO_TYPE_MOVE_SENSOR(0x002C),
        IO_TYPE_GENERIC(0x0000);

        public final int value;

        IOType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The cases must match the constructor values by hand. A code with no case, for example
         * 0x0024, or a new constant added without a case, falls to the default and comes back as
         * IO_TYPE_GENERIC. Code 0x0000 also reaches GENERIC through the default.
         */
        @NonNull
        public static IOType fromInteger(int value) {
            switch (value) {
                case 0x0001:
                    return IO_TYPE_MOTOR;
                case 0x0014:
                    return IO_TYPE_VOLTAGE;
                case 0x0015:
                    return IO_TYPE_CURRENT;
                case 0x0016:
                    return IO_TYPE_PIEZO_TONE_PLAYER;
                case 0x0017:
                    return IO_TYPE_RGB_LIGHT;
                case 0x0022:
                    return IO_TYPE_TILT_SENSOR;
                case 0x0023:
                    return IO_TYPE_MOTION_SENSOR;
                case 0x0025:
                    return IO_TYPE_VISION_SENSOR;
                case 0x0026:
                    return IO_TYPE_MOTOR_WITH_TACHO;
                case 0x0027:
                    return IO_TYPE_INTERNAL_MOTOR_WITH_TACHO;
                case 0x0028:
                    return IO_TYPE_INTERNAL_TILT_SENSOR_THREE_AXIS;
                case 0x0029:
                    return IO_TYPE_DT_MOTOR;
                case 0x002A:
                    return IO_TYPE_SOUND_PLAYER;
                case 0x002B:
                    return IO_TYPE_COLOR_SENSOR;
                case 0x002C:
                    return IO_TYPE_MOVE_SENSOR;
                default:
                    return IO_TYPE_GENERIC;
            }
        }
    }

    private ConnectInfo(int portID,
                        int hubIndex,
                        int ioType,
                        @NonNull Revision hardwareRevision,
                        @NonNull Revision firmwareRevision,
                        int portID1,
                        int portID2,
                        boolean isLegacy,
                        boolean isVirtualconnection) {
        this.portID = portID;
        this.hubIndex = hubIndex;
        this.type = ioType;
        this.hardwareVersion = hardwareRevision;
        this.firmwareVersion = firmwareRevision;
        this.portID1 = portID1;
        this.portID2 = portID2;
        this.legacyConnection = isLegacy;
        this.virtualConnection = isVirtualconnection;

    }

    @NonNull
    public static ConnectInfo createConnectInfo(int portID,
                                                int hubIndex,
                                                @NonNull IOType ioType,
                                                @NonNull Revision hardwareRevision,
                                                @NonNull Revision softwareRevision,
                                                boolean isLegacy){
        // This factory is for a direct connection: virtualConnection is false and both portID1 and
        // portID2 are 0. The legacy flag is passed through as given.
        return new ConnectInfo(portID,hubIndex,ioType.getValue(),hardwareRevision,softwareRevision,0,0,isLegacy,false);
    }

    @NonNull
    public static ConnectInfo createConnectInfo(int portID,
                                                int hubIndex,
                                                @NonNull IOType ioType,
                                                @NonNull Revision hardwareRevision,
                                                @NonNull Revision softwareRevision,
                                                int portID1,
                                                int portID2,
                                                boolean isLegacy){
        // This factory marks the connection as virtual and keeps the two supplied port IDs.
        return new ConnectInfo(portID,hubIndex,ioType.getValue(),hardwareRevision,softwareRevision,portID1,portID2,isLegacy,true);
    }

    public int getPortID() {
        return portID;
    }

    public int getHubIndex() {
        return hubIndex;
    }

    /**
     * @return IOType
     */
    @NonNull
    public IOType getType() {
        return IOType.fromInteger(type);
    }

    public Revision getHardwareVersion() {
        return hardwareVersion;
    }

    public Revision getFirmwareVersion() {
        return firmwareVersion;
    }

    public boolean isVirtualConnection() {
        return virtualConnection;
    }

    public boolean isLegacyConnection() {
        return legacyConnection;
    }

    public int getPortID2() {
        return portID2;
    }

    public int getPortID1() {
        return portID1;
    }

    @Override
    @NonNull
    public String toString() {
        // Only the port, the hub and the raw type number are printed, so a motor shows as type=1.
        // The revisions and flags are left out.
        return "ConnectInfo{, portID=" + portID +
                ", hubIndex=" + hubIndex +
                ", type=" + type +
                  '}';
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Comparing getClass() means an instance of a subclass is never equal to a plain
        // ConnectInfo.
        if (o == null || getClass() != o.getClass()) return false;

        ConnectInfo that = (ConnectInfo) o;

        if (portID != that.portID) return false;
        if (hubIndex != that.hubIndex) return false;
        if (type != that.type) return false;
        // The revisions are compared null-safely. Two entries that differ only in the legacy flag,
        // the virtual flag or the extra port IDs count as equal.
        if (firmwareVersion != null ? !firmwareVersion.equals(that.firmwareVersion) : that.firmwareVersion != null)
            return false;
        return hardwareVersion != null ? hardwareVersion.equals(that.hardwareVersion) : that.hardwareVersion == null;

    }

    @Override
    public int hashCode() {
        // The fields match those used by equals, so equal objects hash alike. The usual 31
        // multiplier folds in port, hub, type, hardware revision and firmware revision, and a null
        // revision counts as 0.
        int result = portID;
        result = 31 * result + hubIndex;
        result = 31 * result + type;
        result = 31 * result + (hardwareVersion != null ? hardwareVersion.hashCode() : 0);
        result = 31 * result + (firmwareVersion != null ? firmwareVersion.hashCode() : 0);
        return result;
    }
}
