/*
 * Makes a separate copy of a GATT characteristic for writing, and tries to keep the original's
 * UUID, properties, permissions, instance id and service. The single static method round-trips the
 * object through a Parcel when it is Parcelable. Otherwise it builds a new characteristic and sets
 * the instance id and service by reflection. On both paths it then sets a missing service again
 * and logs the original and the copy side by side.
 */
package dk.alnolin.cubb.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import dk.alnolin.cubb.logging.LDSDKLogger;

import java.lang.reflect.Method;

public class DocumentedHacks {

    /**
     * A failure on the Parcel path is rethrown as a RuntimeException, while a reflection failure
     * only logs a warning and leaves the copy with the constructor's defaults.
     */
    @NonNull
    public static BluetoothGattCharacteristic cloneGattCharacteristicForWriting(BluetoothGattCharacteristic characteristic) {
        LDSDKLogger.d("addCharacteristic: Creating clone of characteristic " + characteristic.getUuid());

        // Two methods for cloning the characteristic: round-trip it through a Parcel if it is Parcelable,
        // otherwise construct a new one and copy the instance id and service via reflection
        BluetoothGattCharacteristic writeableCharacteristic;
        if (characteristic instanceof Parcelable) {
            LDSDKLogger.d("BTDeviceWrapper: cloning characteristic using method A.");
            try {
                Parcel cParcel = Parcel.obtain();
                try {
                    // writeValue stores the object's type with its data, so readValue with this
                    // class loader can rebuild a new instance of the same class.
                    cParcel.writeValue(characteristic);
                    // Reading starts where writing stopped, so without this rewind readValue would
                    // find no data.
                    cParcel.setDataPosition(0);
                    writeableCharacteristic = (BluetoothGattCharacteristic) cParcel.readValue(BluetoothGattCharacteristic.class.getClassLoader());
                } finally {
                    // The Parcel goes back to the pool whether or not the read succeeded.
                    cParcel.recycle();
                }
            } catch (Throwable e) {
                LDSDKLogger.e("cloneGattCharacteristicForWriting: could not clone characteristic: " + e);
                // Any failure, including a ClassCastException from the read, is rethrown, so the
                // caller never gets a null copy.
                throw new RuntimeException("Could not clone characteristic", e);
            }
        } else {
            // Construct a new characteristic and copy hidden properties via reflection
            LDSDKLogger.d("BTDeviceWrapper: cloning characteristic using method B.");
            // Only the UUID, properties and permissions are passed through the public constructor;
            // nothing else from the original is copied at this step.
            writeableCharacteristic = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());

            Class<BluetoothGattCharacteristic> ldBluetoothGattCharacteristicClass = BluetoothGattCharacteristic.class;
            try {
                final Method setInstanceIdMethod = ldBluetoothGattCharacteristicClass.getDeclaredMethod("setInstanceId", int.class);
                setInstanceIdMethod.setAccessible(true);
                // Without this the copy keeps the instance id the constructor set, so it may not
                // match the original's id.
                setInstanceIdMethod.invoke(writeableCharacteristic, characteristic.getInstanceId());
            } catch (Throwable t) {
                LDSDKLogger.w("cloneGattCharacteristicForWriting: Could not find or invoke setInstanceId(): " + t);
            }

            // Associate the clone with service
            try {
                final Method setServiceMethod = ldBluetoothGattCharacteristicClass.getDeclaredMethod("setService", BluetoothGattService.class);
                setServiceMethod.setAccessible(true);
                setServiceMethod.invoke(writeableCharacteristic, characteristic.getService());
            } catch (Throwable t) {
                LDSDKLogger.w("cloneGattCharacteristicForWriting: Could not find or invoke setService(): " + t);
            }
        }

        // The Parcel path may give a copy with no service, and the earlier reflective call may
        // have failed, so the service is set once more; if the original has none either, the copy
        // stays without one.
        if (writeableCharacteristic.getService() == null) {
            LDSDKLogger.d("cloneGattCharacteristicForWriting: Fixing up clone's service...");
            Class<BluetoothGattCharacteristic> ldBluetoothGattCharacteristicClass = BluetoothGattCharacteristic.class;
            try {
                final Method setServiceMethod = ldBluetoothGattCharacteristicClass.getDeclaredMethod("setService", BluetoothGattService.class);
                setServiceMethod.setAccessible(true);
                setServiceMethod.invoke(writeableCharacteristic, characteristic.getService());
            } catch (Throwable t) {
                LDSDKLogger.w("addCharacteristic: Could not find or invoke setService(): " + t);
            }
        }

        LDSDKLogger.d("cloneGattCharacteristicForWriting: Original properties: service=" + characteristic.getService() + " instanceId: " + characteristic.getInstanceId());
        // distinct is false only if the same object came back instead of a new one.
        LDSDKLogger.d("cloneGattCharacteristicForWriting: Clone properties: service=" + writeableCharacteristic.getService() + " instanceId: " + writeableCharacteristic.getInstanceId() + " distinct: " + (writeableCharacteristic != characteristic));
        return writeableCharacteristic;
    }
}
