package dk.alnolin.cubb.bluetooth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Helper class that can be used to filter unknown or unexpected devices when scanning.
 *
 * @see GattService
 * @see GattCharacteristic
 */
public class DiscoveryFilters {
    private static final String TAG = "DiscoveryFilters";

    /**
     * Shared by all callers and replaced wholesale by setServices; the map passed in is used
     * directly, not copied.
     */
    private static Map<UUID, GattService> services = new HashMap<>();

    // Utility methods

    public static boolean isRecognizedService(final UUID serviceUuid) {
        return services.containsKey(serviceUuid);
    }

    /**
     * Linear scan over every known service; true if any service defines the characteristic.
     */
    public static boolean isRecognizedCharacteristic(final UUID gattCharacteristicUuid) {
        for (final Map.Entry<UUID, GattService> entry : services.entrySet()) {
            final GattService gattService = entry.getValue();
            if (gattService.containsCharacteristic(gattCharacteristicUuid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds a GattService among the known service definitions.
     *
     * @param uuid UUID defined for service
     * @return service definition, or null if not found
     */
    public static GattService getService(final UUID uuid) {
        // Also returns null for a key mapped to null.
        return services.containsKey(uuid) ? services.get(uuid) : null;
    }

    /**
     * Replaces the services known to {@link DiscoveryFilters}.
     *
     * @param newServices service definitions by UUID
     */
    public static void setServices(final Map<UUID, GattService> newServices) {
        services = newServices;
    }
}
