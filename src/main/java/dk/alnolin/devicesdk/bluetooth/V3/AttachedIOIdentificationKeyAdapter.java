/*
 * Bridges AttachedIOIdentificationKey and Moshi for the on-disk mode information cache: toJson
 * writes a key as three named strings, and fromJson rebuilds one from the matching fields of
 * KeyJson.
 */
package dk.alnolin.devicesdk.bluetooth.V3;

import android.support.annotation.NonNull;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.Revision;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter class for communicating with the {@link AttachedIOIdentificationKey} AutoValue-generated
 * class.
 */

public class AttachedIOIdentificationKeyAdapter {
    @ToJson
    @NonNull
    Map<String, String> toJson(@NonNull AttachedIOIdentificationKey key) {
        // NOTE: If {@link AttachedIOIdentificationKey} changes, so must this serialization method.
        HashMap<String, String> result = new HashMap<>(3);
        // The type is written as the decimal text of its integer value.
        result.put("type", String.valueOf(key.typeID().getValue()));
        result.put("firmwareRevision", key.firmwareRevision().toString());
        result.put("hardwareRevision", key.hardwareRevision().toString());
        return result;
    }

    @FromJson
    @NonNull
    AttachedIOIdentificationKey fromJson(@NonNull KeyJson json) {
        // Rebuilds the key through the package-private factory, converting the type with
        // IOType.fromInteger and each revision with Revision.createFromString.
        return AttachedIOIdentificationKey.createKey(ConnectInfo.IOType.fromInteger(json.type),
                                                     Revision.createFromString(json.firmwareRevision),
                                                     Revision.createFromString(json.hardwareRevision));
    }

    @SuppressWarnings("UnusedDeclaration")
    private static class KeyJson {
        private KeyJson(int type, String firmwareRevision, String hardwareRevision) {
            this.type = type;
            this.firmwareRevision = firmwareRevision;
            this.hardwareRevision = hardwareRevision;
        }

        /**
         * These field names must match the map keys written by toJson, because Moshi binds JSON
         * properties to fields by name.
         */
        final int type;
        final String firmwareRevision;
        final String hardwareRevision;
    }
}
