/*
 * Models one GATT service definition as its UUID plus a map of characteristic definitions keyed by
 * UUID, and parses a whole set of them from JSON. create(String) reads the GATT_SERVICES array,
 * hands each element to create(JSONObject), which builds each characteristic through
 * GattCharacteristic.create, and collects the results in a map keyed by service UUID. Parsing
 * failures are logged and skipped instead of thrown, so malformed input yields a smaller or empty
 * map.
 */
package dk.alnolin.cubb.bluetooth;

import dk.alnolin.cubb.logging.LDSDKLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that holds a service by UUID from a service as defined under "GattServices",
 * and helper methods to check, use and filter defined characteristics.
 */
public class GattService {
    private final UUID uuid;
    /**
     * Keyed by characteristic UUID; if two characteristics share a UUID, the later one in the
     * constructor's array replaces the earlier.
     */
    private final Map<UUID, GattCharacteristic> characteristics = new HashMap<>();

    public GattService(final UUID uuid, final GattCharacteristic[] characteristics) {
        this.uuid = uuid;
        for (int i = 0; i < characteristics.length; i++) {
            final GattCharacteristic characteristic = characteristics[i];
            this.characteristics.put(characteristic.getUuid(), characteristic);
        }
    }

    public UUID getUuid() {
        return this.uuid;
    }

    /**
     * Order follows the HashMap, not the order in which the characteristics were given.
     */
    public GattCharacteristic[] getCharacteristics() {
        return characteristics.values().toArray(new GattCharacteristic[characteristics.size()]);
    }

    /**
     * Returns null when no characteristic has this UUID.
     */
    public GattCharacteristic getCharacteristic(final UUID uuid) {
        return characteristics.get(uuid);
    }

    public boolean containsCharacteristic(final UUID uuid) {
        return characteristics.containsKey(uuid);
    }

    ///// Parse service definitions from JSON

    public static Map<UUID, GattService> create(final String json) {
        // If json is not a valid object, this empty object remains, the array lookup below fails
        // as well, and the result is an empty map.
        JSONObject parametersJSON = new JSONObject();
        try {
            parametersJSON = new JSONObject(json);
        } catch (final JSONException e) {
            LDSDKLogger.e("Received an empty array of BLE services");
        }

        JSONArray jsonServicesArray = new JSONArray();
        try {
            jsonServicesArray = parametersJSON.getJSONArray(ServiceJSONKeys.GATT_SERVICES);
        } catch (final JSONException e) {
            LDSDKLogger.e("No BLE services found");
        }

        final Map<UUID, GattService> services = new HashMap<>();
        for (int i = 0; i < jsonServicesArray.length(); i++) {
            final JSONObject jsonService;
            try {
                jsonService = jsonServicesArray.getJSONObject(i);
            } catch (final JSONException e) {
                LDSDKLogger.e("Unable to get service as JSON Object on index " + i);
                continue;
            }
            GattService service = null;
            try {
                // A service with a missing field, a malformed UUID or a non-object characteristic
                // entry is dropped whole. A characteristic that lacks only its own fields is
                // dropped alone.
                service = GattService.create(jsonService);
            } catch (final JSONException | IllegalArgumentException e) {
                LDSDKLogger.e("Cannot parse some of the BLE services. Source: " + jsonService.toString());
            }
            if (service != null) {
                // A later service with the same UUID replaces an earlier one.
                services.put(service.getUuid(), service);
            }
        }

        return services;
    }

    public static GattService create(final JSONObject jsonService) throws JSONException {
        final String uuidString = jsonService.getString(ServiceJSONKeys.UUID);
        // A malformed UUID throws IllegalArgumentException, not JSONException; create(String)
        // catches both.
        final UUID uuid = UUID.fromString(uuidString);
        final JSONArray jsonCharacteristics = jsonService.getJSONArray(ServiceJSONKeys.CHARACTERISTICS);
        final ArrayList<GattCharacteristic> characteristics = new ArrayList<>();
        for (int i = 0; i < jsonCharacteristics.length(); i++) {
            final JSONObject characteristicObject = jsonCharacteristics.getJSONObject(i);
            final GattCharacteristic characteristic = GattCharacteristic.create(characteristicObject);
            if (characteristic != null) {
                characteristics.add(characteristic);
            }
        }
        final GattCharacteristic[] serviceCharacteristics = characteristics.toArray(new GattCharacteristic[characteristics.size()]);

        return new GattService(uuid, serviceCharacteristics);
    }

    @Override
    public int hashCode() {
        // The hash comes only from the service UUID, the same value the map built by create uses
        // as its key.
        return this.uuid.hashCode();
    }
}
