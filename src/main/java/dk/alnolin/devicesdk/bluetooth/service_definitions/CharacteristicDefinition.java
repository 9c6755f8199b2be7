/*
 * Describes one expected GATT characteristic: its owning service definition, UUID, whether it is
 * mandatory, and bitmasks of Android characteristic property flags that are required or
 * recommended. Validation masks a discovered characteristic's properties against these bitmasks. A
 * missing mandatory flag throws an `LDSDKError`, and a missing recommended flag only logs a
 * warning. Instances are compared by name, UUID and flag values, not by owning service or
 * permissions.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.BluetoothHelper;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class CharacteristicDefinition {
    private final String name;
    private final BluetoothServiceDefinition serviceDefinition;
    private final UUID uuid;
    private final boolean mandatory;
    /**
     * Bitmask of `BluetoothGattCharacteristic` property flags. Zero means no requirement.
     */
    private final int mandatoryProperties;
    private final int recommendedProperties;
    /**
     * Stored and exposed but not used in validation, equality or hashing.
     */
    private final int permissions;

    public BluetoothServiceDefinition getServiceDefinition() { return serviceDefinition; }
    public String getName() { return name; }
    public UUID getUuid() { return uuid; }
    public boolean isMandatory() { return mandatory; }
    public int getMandatoryProperties() { return mandatoryProperties; }
    public int getRecommendedProperties() { return recommendedProperties; }
    public int getPermissions() { return permissions; }

    public CharacteristicDefinition(String name,
                                    BluetoothServiceDefinition serviceDefinition,
                                    UUID uuid, boolean mandatory,
                                    int mandatoryProperties,
                                    int recommendedProperties,
                                    int permissions) {
        this.name = name;
        this.serviceDefinition = serviceDefinition;
        this.uuid = uuid;
        this.mandatory = mandatory;
        this.mandatoryProperties = mandatoryProperties;
        this.recommendedProperties = recommendedProperties;
        this.permissions = permissions;
    }

    /**
     * A mask passes if any one of its bits is present. For example, mandatory READ|NOTIFY
     * (0x02|0x10 = 0x12) against properties 0x10 gives 0x10, which is non-zero and passes, while
     * properties 0x08 give 0 and throw. Because of the else-if, recommended properties are only
     * checked when the mandatory test passes.
     */
    public void validateDefinitionIsSatisfiedByCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) throws LDSDKError {
        if (mandatoryProperties != 0 && ((characteristic.getProperties() & mandatoryProperties) == 0)) {
            String errorMessage = String.format(Locale.getDefault(), "Characteristic %s with properties %s does not include mandatory properties %s",
                    toStringShort(), stringsFromProperties(characteristic.getProperties()),
                    stringsFromProperties(mandatoryProperties));
            throw LDSDKError.deviceError(LDSDKError.ErrorCode.BLUETOOTH_INVALID_CHARACTERISTIC_PROPERTIES, errorMessage);
        } else if (recommendedProperties != 0 && ((characteristic.getProperties() & recommendedProperties) == 0)) {
            LDSDKLogger.w(String.format(Locale.getDefault(), "Characteristic %s with properties %s does not include recommended properties %s",
                    toStringShort(), stringsFromProperties(characteristic.getProperties()),
                    stringsFromProperties(recommendedProperties)));
        }
    }

    public boolean matchesCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        // Only the UUID decides a match. Properties are checked separately by
        // `validateDefinitionIsSatisfiedByCharacteristic`.
        return uuid.equals(characteristic.getUuid());
    };

    @Override
    @NonNull
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(String.format(Locale.getDefault(), "<%s: ", getClass().getSimpleName()));
        // Reads the protected `serviceName` field directly through same-package access, so
        // `serviceDefinition` must not be null.
        builder.append(String.format(Locale.getDefault(), ", serviceName=%s", serviceDefinition.serviceName));
        builder.append(String.format(Locale.getDefault(), ", UUID=%s", uuid.toString()));
        builder.append(String.format(Locale.getDefault(), ", isMandatory=%b", mandatory));
        builder.append(String.format(Locale.getDefault(), ", mandatoryProperties=%s", BluetoothHelper.arrayOfStringsFromCharacteristicProperties(mandatoryProperties)));
        builder.append(String.format(Locale.getDefault(), ", recommendedProperties=%s", BluetoothHelper.arrayOfStringsFromCharacteristicProperties(recommendedProperties)));
        builder.append(">");

        return builder.toString();
    }

    /**
     * Compact form used in validation messages, for example ServiceName.charName(uuid).
     */
    private String toStringShort() {
        return String.format(Locale.getDefault(), "%s.%s(%s)", serviceDefinition.serviceName, name, uuid.toString());
    }

    private List stringsFromProperties(final int properties) {
        return BluetoothHelper.arrayOfStringsFromCharacteristicProperties(properties);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        // `serviceDefinition` and `permissions` are deliberately left out of the comparison, which
        // also avoids recursing back into `BluetoothServiceDefinition.equals` through its
        // characteristic list.
        if (!(obj == null || getClass() != obj.getClass())) {
            CharacteristicDefinition that = (CharacteristicDefinition) obj;
            if (mandatory != that.mandatory) return false;
            if (mandatoryProperties != that.mandatoryProperties) return false;
            if (recommendedProperties != that.recommendedProperties) return false;
            if (name != null ? !name.equals(that.name) : that.name != null) return false;
            return uuid != null ? uuid.equals(that.uuid) : that.uuid == null;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that `equals` compares, so equal definitions share a hash
        // code.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + (mandatory ? 1 : 0);
        result = 31 * result + mandatoryProperties;
        result = 31 * result + recommendedProperties;
        return result;
    }
}
