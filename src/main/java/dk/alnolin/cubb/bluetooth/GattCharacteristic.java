/*
 * Represents one characteristic entry from the service definitions: its UUID and whether
 * notifications are wanted. create reads both from a JSON object and returns null, after logging,
 * if either key is missing or holds the wrong type.
 */
package dk.alnolin.cubb.bluetooth;

import dk.alnolin.cubb.logging.LDSDKLogger;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that holds a characteristic by UUID from a {@link GattService} along with other properties.
 */
public class GattCharacteristic {
    private final UUID uuid;
    private boolean notifyValue;

    public GattCharacteristic(final UUID uuid, final boolean notifyValue) {
        this.uuid = uuid;
        this.notifyValue = notifyValue;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public boolean getNotifyValue() {
        return this.notifyValue;
    }

    public static GattCharacteristic create(final JSONObject jsonObject) {
        final UUID uuid;
        try {
            // A present but malformed UUID string throws IllegalArgumentException, which is not
            // caught here and passes to the caller.
            uuid = UUID.fromString(jsonObject.getString(ServiceJSONKeys.UUID));
        } catch (final JSONException e) {
            LDSDKLogger.e("Unable to find UUID value for jsonObject: " + jsonObject.toString());
            return null;
        }
        final boolean notifyValue;
        try {
            notifyValue = jsonObject.getBoolean(ServiceJSONKeys.NOTIFY);
        } catch (final JSONException e) {
            LDSDKLogger.e("Unable to find NotifyValue value for jsonObject: " + jsonObject.toString());
            return null;
        }

        return new GattCharacteristic(uuid, notifyValue);
    }
}
