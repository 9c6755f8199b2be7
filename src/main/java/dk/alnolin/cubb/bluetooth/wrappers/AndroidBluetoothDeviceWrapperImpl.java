/*
 * Wraps one BluetoothDevice with its BluetoothGattHelper and manages the GATT link to it.
 * connectGatt opens the connection with the caller's callback, stores the gatt in the helper and
 * builds a new SendThrottler over it, which is marked connected. handleServicesDiscovered then
 * walks the helper's services and keeps each recognized characteristic in two maps keyed first by
 * service UUID and then by characteristic UUID: one holds the originals and one holds writable
 * clones from DocumentedHacks. For notifying characteristics it also sends the notification
 * descriptor write through the throttler. closeGatt closes through the helper and then marks the
 * throttler disconnected. The constructor and the connect, discovery and lookup methods call
 * CUBBNative.assertSerialAccess.
 */
package dk.alnolin.cubb.bluetooth.wrappers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.ArrayMap;

import dk.alnolin.cubb.bluetooth.BluetoothGattHelper;
import dk.alnolin.cubb.bluetooth.ConnectionOptions;
import dk.alnolin.cubb.bluetooth.DiscoveryFilters;
import dk.alnolin.cubb.bluetooth.SendThrottler;
import dk.alnolin.cubb.bluetooth.SerializingBluetoothGattCallback;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.model.IModel;
import dk.alnolin.cubb.unity.CUBBNative;
import dk.alnolin.cubb.utils.DocumentedHacks;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AndroidBluetoothDeviceWrapperImpl implements AndroidBluetoothDeviceWrapper {

    // The two maps share the same keys because addCharacteristic fills both. Entries are only ever
    // added, so a later discovery overwrites by key, and closeGatt leaves them in place.
    private final ArrayMap<UUID, ArrayMap<UUID, BluetoothGattCharacteristic>> characteristicsForReading = new ArrayMap<>();
    private final ArrayMap<UUID, ArrayMap<UUID, BluetoothGattCharacteristic>> characteristicsForWriting = new ArrayMap<>();

    private final BluetoothDevice bluetoothDevice;
    private final BluetoothGattHelper bluetoothGattHelper;

    // Null until the first connectGatt; each connectGatt replaces it with a new throttler bound to
    // the new gatt.
    private SendThrottler sendThrottler;
    private final IModel.IModelUpwardMessageSender upwardMessageSender;

    public AndroidBluetoothDeviceWrapperImpl(BluetoothDevice bluetoothDevice, BluetoothGattHelper bluetoothGattHelper, IModel.IModelUpwardMessageSender upwardMessageSender) {
        CUBBNative.assertSerialAccess();
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothGattHelper = bluetoothGattHelper;
        this.upwardMessageSender = upwardMessageSender;
    }

    public BluetoothDevice getDevice() {
        return bluetoothDevice;
    }

    public String getName() {
        return bluetoothDevice.getName();
    }

    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    public BluetoothGattHelper getBluetoothGattHelper() {
        return bluetoothGattHelper;
    }

    public SendThrottler getSendThrottler() {
        CUBBNative.assertSerialAccess();
        return sendThrottler;
    }

    public void connectGatt(Context context, ConnectionOptions connectionOptions, SerializingBluetoothGattCallback bluetoothGattCallback) { // NOSONAR Use introduction class for "connectionOptions" and "bluetoothGattCallback".
        CUBBNative.assertSerialAccess();
        // A second call only logs a warning and then goes on to replace the helper's gatt and the
        // throttler with new ones.
        if (bluetoothGattHelper.getBluetoothGatt() != null) {
            LDSDKLogger.w("connectGatt: already connected - gatt != null");
        }

        BluetoothGatt bluetoothGatt = bluetoothDevice.connectGatt(context, connectionOptions.autoConnect, bluetoothGattCallback);

        bluetoothGattHelper.setBluetoothGatt(bluetoothGatt);
        sendThrottler = new SendThrottler(bluetoothGatt, connectionOptions, upwardMessageSender);
        // The throttler is marked connected as soon as the gatt object exists, before any
        // connection-state callback arrives.
        sendThrottler.Connected(true);
    }

    public void closeGatt() {
        if (bluetoothGattHelper != null) {
            bluetoothGattHelper.closeGatt();
        }
        // The throttler is told the link is down only after the helper has closed the gatt; before
        // the first connectGatt there is none.
        if (sendThrottler != null) {
            sendThrottler.Connected(false);
        }
    }

    public void handleServicesDiscovered() {
        CUBBNative.assertSerialAccess();

        // An empty list is logged as an error and nothing is collected, so later write lookups
        // return null.
        List<BluetoothGattService> services = bluetoothGattHelper.getServices();
        if (services.size() == 0) {
            LDSDKLogger.e("Device has no services: " + getAddress());
        } else {
            // Counts only recognized characteristics that have PROPERTY_NOTIFY, including ones
            // setCharacteristicNotification then skips. Example: a recognized service with three
            // recognized characteristics, one of them notifying, stores three in each map and adds
            // 1 to the count.
            int nGattChars = 0;
            for (BluetoothGattService service : services) {
                // An unrecognized service is skipped whole; its characteristics are not examined.
                if (DiscoveryFilters.isRecognizedService(service.getUuid())) {
                    for (BluetoothGattCharacteristic gattCharacteristic : service.getCharacteristics()) {
                        if (DiscoveryFilters.isRecognizedCharacteristic(gattCharacteristic.getUuid())) {
                            addCharacteristic(service.getUuid(),gattCharacteristic);
                            // Bitmask test: properties READ|NOTIFY (0x02|0x10 = 0x12) masked with
                            // NOTIFY (0x10) gives 0x10, which is nonzero, so notifications are
                            // enabled.
                            if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                enableNotifications(gattCharacteristic);
                                nGattChars++;
                            }
                        }
                    }
                }
            }
            LDSDKLogger.i("Subscribed to " + nGattChars + " GATT characteristics on " + getAddress());
            if (nGattChars == 0) {
                LDSDKLogger.e("Device has no known GATT characteristics: " + getAddress());
            }
        }
    }

    private void enableNotifications(BluetoothGattCharacteristic gattCharacteristic) {
        setCharacteristicNotification(gattCharacteristic, true);
        LDSDKLogger.i("Enabled notifications on characteristic " + gattCharacteristic.getUuid());
    }

    // Enabling takes two steps: the local setCharacteristicNotification, then writing the client
    // configuration descriptor on the remote device. Here that write goes through the throttler
    // instead of straight to the gatt. The two UUIDs in isOADNonNotifyingCharacteristic are
    // excluded, and a null gatt only logs an error.
    private void setCharacteristicNotification(@NonNull BluetoothGattCharacteristic characteristic, boolean enabled) {

        BluetoothGatt bluetoothGatt = bluetoothGattHelper.getBluetoothGatt();
        if (bluetoothGatt != null) {
            if (isOADNonNotifyingCharacteristic(characteristic)) {
                LDSDKLogger.d(String.format(Locale.getDefault(), "Notifications for characteristic %s will not be set",
                        characteristic.getUuid()));
            } else {
                LDSDKLogger.d(String.format(Locale.getDefault(), "Notifications for characteristic %s set to %b",
                        characteristic.getUuid(), enabled));

                bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

                BluetoothGattDescriptor gattDescriptor = characteristic.getDescriptor(BluetoothGattHelper.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                byte[] descriptorValue = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                // Relies on connectGatt having created the throttler along with the gatt the
                // helper holds.
                sendThrottler.send(gattDescriptor, descriptorValue);
            }
        } else {
            LDSDKLogger.e("Could not set CharacteristicNotification since BluetoothGatt was null!");
        }
    }

    // True only for the two fixed UUIDs below. Such characteristics are still stored, but
    // notifications are not set for them. UUID equality compares numeric value, so the letter case
    // of the strings does not matter.
    private boolean isOADNonNotifyingCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        UUID TI_OAD_COUNTA_CHAR = UUID.fromString("F000FFC3-0451-4000-B000-000000000000");
        UUID TI_OAD_STATUS_CHAR = UUID.fromString("F000FFC4-0451-4000-B000-000000000000");
        UUID[] TI_OAD_NON_NOTIFYING_CHARACTERISTIC = {TI_OAD_COUNTA_CHAR, TI_OAD_STATUS_CHAR};
        return Arrays.asList(TI_OAD_NON_NOTIFYING_CHARACTERISTIC).contains(characteristic.getUuid());
    }

    // Creates the inner map for a service on first use. The reading map gets the original
    // characteristic and the writing map gets the DocumentedHacks clone; a repeated characteristic
    // UUID under the same service replaces the earlier entry in both.
    private void addCharacteristic(UUID serviceUUID,BluetoothGattCharacteristic characteristic) {
        ArrayMap<UUID, BluetoothGattCharacteristic>  charMap = characteristicsForReading.get(serviceUUID);
        if (charMap == null)
        {
            charMap = new ArrayMap<>();
            characteristicsForReading.put(serviceUUID,charMap);
        }
        charMap.put(characteristic.getUuid(),characteristic);
        BluetoothGattCharacteristic writeableCharacteristic = DocumentedHacks.cloneGattCharacteristicForWriting(characteristic);
        charMap = characteristicsForWriting.get(serviceUUID);
        if (charMap == null)
        {
            charMap = new ArrayMap<>();
            characteristicsForWriting.put(serviceUUID,charMap);
        }
        charMap.put(characteristic.getUuid(),writeableCharacteristic);
    }
    // Looks only in the writable map. Returns null when the service or characteristic was never
    // recorded, for example before handleServicesDiscovered has run or for an unrecognized UUID.
    public BluetoothGattCharacteristic getGattCharacteristicForWriting(UUID serviceUuid, UUID characteristicUuid)
    {
        CUBBNative.assertSerialAccess();
        BluetoothGattCharacteristic result = null;
        ArrayMap<UUID, BluetoothGattCharacteristic> charMap = characteristicsForWriting.get(serviceUuid);
        if (charMap != null)
        {
            result = charMap.get(characteristicUuid);
        }
        return result;
    }
}
