/*
 * Mutable record that collects device details as they are reported one at a time. Every field
 * starts as null, meaning not yet known, and each setter fills in one value. The three revision
 * setters parse their string through Revision.createFromString before storing it. isComplete
 * decides, per protocol version, which subset of fields must be non-null. Equality, hashing and
 * toString cover all nine fields.
 */
package dk.alnolin.devicesdk.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class DeviceInfo {

    @Nullable
    private Revision firmwareRevision;
    @Nullable
    private Revision hardwareRevision;
    @Nullable
    private Revision softwareRevision;
    @Nullable
    private String manufacturerName;

    @Nullable
    private String radioFirmwareVersion;
    /**
     * A boxed Number lets null stand for unknown. The setter stores an autoboxed Integer, so
     * equals matches only other Integer values.
     */
    @Nullable
    private Number batteryType;
    @Nullable
    private String wirelessProtocolVersion;
    @Nullable
    private String primaryMacAddress;
    @Nullable
    private String secondaryMacAddress;

    /**
     * Setting each field to null explicitly marks every value as not yet received. None of the
     * setters can reset a field back to null.
     */
    public DeviceInfo() {
        firmwareRevision = null;
        hardwareRevision = null;
        softwareRevision = null;
        manufacturerName = null;

        radioFirmwareVersion = null;
        batteryType = null;
        wirelessProtocolVersion = null;
        primaryMacAddress = null;
        secondaryMacAddress = null;
    }

    @Nullable
    public Revision getFirmwareRevision() {
        return firmwareRevision;
    }

    @Nullable
    public Revision getHardwareRevision() {
        return hardwareRevision;
    }

    @Nullable
    public Revision getSoftwareRevision() {
        return softwareRevision;
    }

    @Nullable
    public String getManufacturerName() {
        return manufacturerName;
    }

    @Nullable
    public String getRadioFirmwareVersion() {
        return radioFirmwareVersion;
    }

    @Nullable
    public Number getBatteryType() {
        return batteryType;
    }

    @Nullable
    public String getWirelessProtocolVersion() {
        return wirelessProtocolVersion;
    }

    @Nullable
    public String getPrimaryMACAddress() {
        return primaryMacAddress;
    }

    @Nullable
    public String getSecondaryMacAddress() {
        return secondaryMacAddress;
    }

    /**
     * The string is parsed at the time of the call, and the parsed Revision is kept, not the text.
     * Any later call replaces the earlier value.
     */
    public void setFirmwareRevisionString(@NonNull String firmwareRevision) {
        this.firmwareRevision = Revision.createFromString(firmwareRevision);
    }

    public void setHardwareRevisionString(@NonNull String hardwareRevision) {
        this.hardwareRevision = Revision.createFromString(hardwareRevision);
    }

    public void setSoftwareRevisionString(@NonNull String softwareRevision) {
        this.softwareRevision = Revision.createFromString(softwareRevision);
    }

    public void setManufacturerName(@NonNull String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public void setRadioFirmwareVersion(@NonNull String radioFirmwareVersion) {
        this.radioFirmwareVersion = radioFirmwareVersion;
    }

    /**
     * The int is autoboxed here. Once it is set, isComplete treats the battery type as present.
     */
    public void setBatteryType(int type) {
        this.batteryType = type;
    }

    public void setWirelessProtocolVersion(@NonNull String wirelessProtocolVersion) {
        this.wirelessProtocolVersion = wirelessProtocolVersion;
    }

    public void setPrimaryMacAddress(@NonNull String primaryMacAddress) {
        this.primaryMacAddress = primaryMacAddress;
    }

    public void setSecondaryMacAddress(@NonNull String secondaryMacAddress) {
        this.secondaryMacAddress = secondaryMacAddress;
    }

    /**
     * The required fields differ by protocol. V3X needs eight fields, V2X needs firmware, software
     * and manufacturer, and the boot loader needs only firmware. For example, a record with
     * firmware, software and manufacturer set but no MAC addresses is complete for V2X but not for
     * V3X.
     */
    public boolean isComplete(@NonNull LegoDevice.DeviceCompatibleProtocolSpecificationVersionType protocolVersion) {
        switch (protocolVersion) {
            case DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V3X:
                // softwareRevision is not checked for V3X, while every other field is required.
                return (hardwareRevision != null
                        && firmwareRevision != null
                        && radioFirmwareVersion != null
                        && manufacturerName != null
                        && batteryType != null
                        && wirelessProtocolVersion != null
                        && primaryMacAddress != null
                        && secondaryMacAddress != null);
            case DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_V2X:
                return (firmwareRevision != null
                        && softwareRevision != null
                        && manufacturerName != null);
            case DEVICE_COMPATIBLE_PROTOCOL_SPECIFICATION_BOOT_LOADER_V3X:
                return firmwareRevision != null;
            // Any other protocol value is never complete, however many fields are set.
            default:
                return false;
        }
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfo that = (DeviceInfo) o;

        // Each field is compared null-safely, so two fresh, empty DeviceInfo objects are equal.
        if (firmwareRevision != null ? !firmwareRevision.equals(that.firmwareRevision) : that.firmwareRevision != null)
            return false;
        if (hardwareRevision != null ? !hardwareRevision.equals(that.hardwareRevision) : that.hardwareRevision != null)
            return false;
        if (softwareRevision != null ? !softwareRevision.equals(that.softwareRevision) : that.softwareRevision != null)
            return false;
        if (manufacturerName != null ? !manufacturerName.equals(that.manufacturerName) : that.manufacturerName != null)
            return false;
        if (radioFirmwareVersion != null ? !radioFirmwareVersion.equals(that.radioFirmwareVersion) : that.radioFirmwareVersion != null)
            return false;
        if (batteryType != null ? !batteryType.equals(that.batteryType) : that.batteryType != null)
            return false;
        if (primaryMacAddress != null ? !primaryMacAddress.equals(that.primaryMacAddress) : that.primaryMacAddress != null)
            return false;
        if (secondaryMacAddress != null ? !secondaryMacAddress.equals(that.secondaryMacAddress) : that.secondaryMacAddress != null)
            return false;
        return wirelessProtocolVersion != null ? wirelessProtocolVersion.equals(that.wirelessProtocolVersion) : that.wirelessProtocolVersion == null;
    }

    @Override
    public int hashCode() {
        // All nine fields are folded in with multiplier 31, and a null field counts as 0. A fresh
        // record therefore hashes to 0, because every step computes 31*0+0.
        int result = firmwareRevision != null ? firmwareRevision.hashCode() : 0;
        result = 31 * result + (hardwareRevision != null ? hardwareRevision.hashCode() : 0);
        result = 31 * result + (softwareRevision != null ? softwareRevision.hashCode() : 0);
        result = 31 * result + (manufacturerName != null ? manufacturerName.hashCode() : 0);
        result = 31 * result + (radioFirmwareVersion != null ? radioFirmwareVersion.hashCode() : 0);
        result = 31 * result + (batteryType != null ? batteryType.hashCode() : 0);
        result = 31 * result + (wirelessProtocolVersion != null ? wirelessProtocolVersion.hashCode() : 0);
        result = 31 * result + (primaryMacAddress != null ? primaryMacAddress.hashCode() : 0);
        result = 31 * result + (secondaryMacAddress != null ? secondaryMacAddress.hashCode() : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // String fields are wrapped in single quotes so empty text can be told apart from null.
        // Revisions and the battery type are printed without quotes.
        return "DeviceInfo{" +
                "firmwareRevision=" + firmwareRevision +
                ", hardwareRevision=" + hardwareRevision +
                ", softwareRevision=" + softwareRevision +
                ", manufacturerName='" + manufacturerName + '\'' +
                ", radioFirmwareVersion='" + radioFirmwareVersion + '\'' +
                ", batteryType=" + batteryType +
                ", wirelessProtocolVersion='" + wirelessProtocolVersion + '\'' +
                ", primaryMacAddress='" + primaryMacAddress + '\'' +
                ", secondaryMacAddress='" + secondaryMacAddress + '\'' +
                '}';
    }
}
