package dk.alnolin.devicesdk.bluetooth.V3;

import android.support.annotation.NonNull;

import com.google.auto.value.AutoValue;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.device.Revision;

/**
 * Attached IO Identification Key.
 * <p>
 * NOTE: If you change the vars contained in this class, remember to change it in {@link AttachedIOIdentificationKeyAdapter} as well.
 */
@AutoValue
public abstract class AttachedIOIdentificationKey {
    /**
     * Two ConnectInfo values with the same type, firmware and hardware revision give equal keys,
     * so they share one cache entry and one cache file.
     */
    @NonNull
    public static AttachedIOIdentificationKey createKey(@NonNull ConnectInfo connectInfo) {
        return new AutoValue_AttachedIOIdentificationKey(connectInfo.getType(), connectInfo.getFirmwareVersion(),
                                                         connectInfo.getHardwareVersion());
    }

    @NonNull
    static AttachedIOIdentificationKey createKey(ConnectInfo.IOType type, Revision firmwareRevision, Revision hardwareRevision) {
        return new AutoValue_AttachedIOIdentificationKey(type, firmwareRevision, hardwareRevision);
    }

    abstract ConnectInfo.IOType typeID();
    abstract Revision firmwareRevision();
    abstract Revision hardwareRevision();

    @NonNull
    String getIdentifier() {
        return typeID().getValue() + "-" + firmwareRevision().toString() + "-" + hardwareRevision().toString();
    }
}
