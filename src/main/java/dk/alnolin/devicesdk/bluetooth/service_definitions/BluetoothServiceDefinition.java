/*
 * Resolves a discovered GATT service UUID to one of six singleton service definitions, two of them
 * V3 and four V2. Each definition holds a name, a UUID and an ordered list of characteristic
 * definitions that subclasses fill in. Callers match Android `BluetoothGattService` and
 * `BluetoothGattCharacteristic` objects against these definitions by UUID. A derived UUID list is
 * cached on first request. Equality and hashing use the name, the UUID and the characteristic
 * list.
 */
package dk.alnolin.devicesdk.bluetooth.service_definitions;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.BatteryServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.DeviceInfoServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.DeviceServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V2.IOServiceV2Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.BootLoaderServiceV3Definition;
import dk.alnolin.devicesdk.bluetooth.service_definitions.V3.DeviceServiceV3Definition;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BluetoothServiceDefinition {
    protected String serviceName;
    protected UUID serviceUUID;
    protected final List<CharacteristicDefinition> characteristicDefinitions = new ArrayList<>();

    /**
     * Checks the known singletons in a fixed order and returns the first whose UUID equals the
     * argument. It returns null when none match, so callers must handle unknown services.
     */
    public static BluetoothServiceDefinition serviceDefinitionWithUUID(UUID serviceUUID) {
        BluetoothServiceDefinition serviceDefinition = null;

        if (IOServiceV2Definition.getInstance().getServiceUUID().equals(serviceUUID)) {
            serviceDefinition = IOServiceV2Definition.getInstance();
        } else if (DeviceServiceV2Definition.getInstance().getServiceUUID().equals(serviceUUID)) {
            serviceDefinition = DeviceServiceV2Definition.getInstance();
        } else if (DeviceInfoServiceV2Definition.getInstance().getServiceUUID().equals(serviceUUID)) {
            serviceDefinition = DeviceInfoServiceV2Definition.getInstance();
        } else if (BatteryServiceV2Definition.getInstance().getServiceUUID().equals(serviceUUID)) {
            serviceDefinition = BatteryServiceV2Definition.getInstance();
        } else  if (DeviceServiceV3Definition.getInstance().getServiceUUID().equals(serviceUUID)) {
            serviceDefinition = DeviceServiceV3Definition.getInstance();
        } else  if (BootLoaderServiceV3Definition.getInstance().getServiceUUID().equals(serviceUUID)) {
            serviceDefinition = BootLoaderServiceV3Definition.getInstance();
        }

        return serviceDefinition;
    }

    public String getServiceName() {
        return serviceName;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    /**
     * Only the UUID is compared. The service's characteristics are not inspected here.
     */
    public boolean matchesService(@NonNull BluetoothGattService service) {
        return serviceUUID.equals(service.getUuid());
    }

    @Nullable
    BluetoothGattCharacteristic characteristicForDefinition(@NonNull CharacteristicDefinition definitionToMatch, @NonNull BluetoothGattService service) {
        BluetoothGattCharacteristic ret = null;

        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristic.getUuid().equals(definitionToMatch.getUuid())) {
                ret = characteristic;
                break;
            }
        }

        return ret;
    }

    /**
     * Built lazily, once. Definitions added to `characteristicDefinitions` after the first
     * `characteristicUUIDs()` call are not reflected, so subclasses must finish populating the
     * list before that call.
     */
    private List<UUID> characteristicUUIDs;

    /**
     * The result keeps the same order as `characteristicDefinitions`, and the same list instance
     * is returned on every call.
     */
    public List<UUID> characteristicUUIDs() {
        if (characteristicUUIDs == null) {
            characteristicUUIDs = new ArrayList<>(characteristicDefinitions.size());
            for (CharacteristicDefinition charDefinition : characteristicDefinitions) {
                characteristicUUIDs.add(charDefinition.getUuid());
            }
        }
        return characteristicUUIDs;
    }

    @Nullable
    public CharacteristicDefinition characteristicDefinitionWithUUID(@NonNull UUID searchedUUID) {
        CharacteristicDefinition definition = null;

        for (CharacteristicDefinition characteristicDefinition : characteristicDefinitions) {
            if (characteristicDefinition.getUuid().equals(searchedUUID)) {
                definition = characteristicDefinition;
                break;
            }
        }

        if (definition == null) {
            LDSDKLogger.d(String.format(Locale.getDefault(), "Did not find characteristic with UUID %s in service %s", searchedUUID.toString(), serviceName));
        }

        return definition;
    }

    @Override
    @NonNull
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Locale.getDefault(), "<%s: ", getClass().getSimpleName()));
        builder.append(String.format(Locale.getDefault(), "< %s", serviceName));
        builder.append(String.format(Locale.getDefault(), "(%s)", serviceUUID));
        builder.append(String.format(Locale.getDefault(), ", self.characteristicDefinitions=%s", characteristicDefinitions));
        builder.append(">");

        return builder.toString();
    }

    /**
     * Only subclasses can create instances. They are expected to set `serviceName` and
     * `serviceUUID` and add characteristic definitions.
     */
    protected BluetoothServiceDefinition() {
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        // Requires the exact same runtime class, so two different subclasses with identical fields
        // are still unequal.
        return !(obj == null || getClass() != obj.getClass()) && isEqualToDefinition((BluetoothServiceDefinition) obj);
    }

    private boolean isEqualToDefinition(@Nullable BluetoothServiceDefinition obj) {
        // `List.equals` is order-sensitive, so the same characteristics added in a different order
        // make two definitions unequal.
        if (!characteristicDefinitions.equals(obj.characteristicDefinitions)) return false;
        if (serviceName != null ? !serviceName.equals(obj.serviceName) : obj.serviceName != null)
            return false;
        return serviceUUID != null ? serviceUUID.equals(obj.serviceUUID) : obj.serviceUUID == null;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as `isEqualToDefinition`, keeping hash codes consistent
        // with equality.
        int result = serviceName != null ? serviceName.hashCode() : 0;
        result = 31 * result + (serviceUUID != null ? serviceUUID.hashCode() : 0);
        result = 31 * result + characteristicDefinitions.hashCode();
        return result;
    }
}
