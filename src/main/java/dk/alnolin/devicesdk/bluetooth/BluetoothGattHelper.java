/*
 * Serialises GATT reads and writes on one BluetoothGatt connection so that at most one
 * acknowledged request is outstanding. Callers queue characteristic reads and writes and
 * notification-descriptor writes. The first element starts at once if the queue was empty. After
 * that, poll, given the type of a finished operation, removes the head and starts the next, until
 * executeNextOperationQueue finds the queue empty and reports it through onEmptyQueue. Writes
 * without response skip that handshake: a self-rescheduling runnable sends one every 15 ms while
 * the queue holds elements, and elements refer to characteristics and descriptors by index into
 * two registry lists filled as they are first seen.
 */
package dk.alnolin.devicesdk.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.bluetooth.V3.BluetoothGattHelperListener;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.utils.HandlerHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

public class BluetoothGattHelper {
    /**
     * This is the standard Client Characteristic Configuration Descriptor; writing
     * ENABLE_NOTIFICATION_VALUE or DISABLE_NOTIFICATION_VALUE to it turns server notifications on
     * or off.
     */
    static final private UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * This is the delay between timer ticks. Each tick sends at most one write without response,
     * so a run of 10 such writes takes at least about 150 ms.
     */
    private static final int WRITE_WITHOUT_RESPONSE_INTERVAL = 15;// ms

    enum PendingType {WRITE, WRITE_WITHOUT_RESPONSE, READ}

    @Nullable
    private BluetoothGatt bluetoothGatt;
    /**
     * The head is the operation in flight or the next to start. Acknowledged elements stay queued
     * while their request is outstanding and are removed by poll; writes without response are
     * instead removed by the timer when they are sent.
     */
    private final Queue<SynchronousQueueElement> synchronousOperationsQueue = new LinkedList<>();
    /**
     * Holds the type of the most recently started operation and is null until the first one
     * starts. poll compares against it so that a completion of a different kind does not remove
     * the head.
     */
    private PendingType pendingType;
    /**
     * Registry of every characteristic ever queued; elements store its index. clear does not empty
     * this list, so an index keeps pointing at the same characteristic.
     */
    @NonNull
    private final List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
    @NonNull
    private final List<BluetoothGattDescriptor> descriptors = new ArrayList<>();
    @Nullable
    private BluetoothGattHelperListener listener;
    /**
     * Set true by the timer runnable each time it reschedules, and false when it finds the queue
     * empty. Adding a write without response posts the runnable only while this flag is false.
     */
    private boolean isWriteWithoutResponseTimerRunning;

    public BluetoothGattHelper() {
    }

    /**
     * @param bluetoothGatt set a new or null value to reset the BluetoothGatt.
     **/
    public void setBluetoothGatt(@Nullable BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    @Nullable
    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * Drops queued operations before asking the stack to disconnect. The BluetoothGatt reference
     * is kept, so closeGatt is still needed to release it.
     */
    public void disconnect() {
        clear();
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Clears the queue, closes the connection and nulls the field. From then on,
     * executeNextOperationQueue only logs an error until setBluetoothGatt supplies a new
     * connection.
     */
    void closeGatt() {
        if (bluetoothGatt != null) {
            try {
                LDSDKLogger.d("Closing BluetoothGatt");
                clear();
                bluetoothGatt.close();
                bluetoothGatt = null;
            } catch (Exception e) {
                LDSDKLogger.e("An exception has occurred while closing BluetoothGatt: " + e.getMessage());
            }
        }
    }

    private void clear() {
        synchronousOperationsQueue.clear();
    }

    /**
     * Called with the type of an operation that finished; when it matches pendingType, the head is
     * taken to be that operation and removed. Example: after a read starts, poll(WRITE) does
     * nothing, while poll(READ) removes the read and starts the next element.
     */
    synchronized void poll(PendingType pendingType) {
        if (this.pendingType == pendingType) {
            synchronousOperationsQueue.poll();
            // executeNextOperationQueue starts the next operation, or reports an emptied queue
            // through onEmptyQueue.
            executeNextOperationQueue();
        }
    }

    public List<BluetoothGattService> getServices() {
        // Returns an empty list rather than null when no connection is set, so callers can iterate
        // without a check.
        return bluetoothGatt != null ? bluetoothGatt.getServices() : Collections.<BluetoothGattService>emptyList();
    }

    /**
     * Turning notifications on needs both the local setCharacteristicNotification call and the
     * descriptor write. The local call happens immediately; the descriptor write waits its turn in
     * the queue.
     */
    public void setCharacteristicNotification(@NonNull BluetoothGattCharacteristic characteristic, boolean isEnabled) {
        if (bluetoothGatt != null) {
            LDSDKLogger.d(String.format(Locale.getDefault(), "Notifications for characteristic %s set to %b", characteristic.getUuid(), isEnabled));
            bluetoothGatt.setCharacteristicNotification(characteristic, isEnabled);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
            // If the characteristic has no configuration descriptor, getDescriptor returns null
            // and the descriptor overload ignores it, so only the local flag changes.
            addOperationToSynchronousQueue(descriptor, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, isEnabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else {
            LDSDKLogger.e("Could not set CharacteristicNotification since BluetoothGatt was null!");
        }
    }

    public void addReadOfCharacteristicToQueue(@NonNull BluetoothGattCharacteristic characteristic) {
        // A write type of -1 with null data marks a read, because executeNextOperationQueue reads
        // any characteristic element that has no data.
        addOperationToSynchronousQueue(characteristic, -1, null);
    }

    public void addWriteOfCharacteristicToQueue(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] data, int writeType) {
        addOperationToSynchronousQueue(characteristic, writeType, data);
    }

    private synchronized void addOperationToSynchronousQueue(@Nullable BluetoothGattCharacteristic characteristic, int writeType, @Nullable byte[] data) {
        if (characteristic != null) {
            SynchronousQueueElement queueElement = new SynchronousQueueElement(SynchronousQueueElement.Type.CHARACTERISTIC, getCharacteristicIndex(characteristic), writeType, data);
            synchronousOperationsQueue.add(queueElement);

            // A write without response is never started by executeNextOperationQueue, so it needs
            // the timer; if the timer is already running, a later tick picks the element up. Any
            // other element starts at once only if it is the sole element; otherwise it waits for
            // poll.
            if ((queueElement.writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) && !isWriteWithoutResponseTimerRunning) {
                HandlerHelper.getInstance().post(writeWithoutResponseRunnable);
            } else if (synchronousOperationsQueue.size() == 1) {
                executeNextOperationQueue();
            }
        }
    }

    private synchronized void addOperationToSynchronousQueue(@Nullable BluetoothGattDescriptor descriptor, int writeType, @NonNull byte[] data) {
        if (descriptor != null) {
            SynchronousQueueElement queueElement = new SynchronousQueueElement(SynchronousQueueElement.Type.DESCRIPTOR, getDescriptorIndex(descriptor), writeType, data);
            synchronousOperationsQueue.add(queueElement);
            // Descriptor elements follow the same rule as acknowledged characteristic operations:
            // they start at once only on an empty queue, otherwise poll starts them in turn.
            if (synchronousOperationsQueue.size() == 1) {
                executeNextOperationQueue();
            }
        }
    }

    // Sends queued writes without response at a fixed interval while the queue is not empty
    private Runnable writeWithoutResponseRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BluetoothGattHelper.this) {
                if (synchronousOperationsQueue.size() > 0) {
                    SynchronousQueueElement peek = synchronousOperationsQueue.peek();
                    // Only a no-response element at the head is sent. If another operation is at
                    // the head, the timer keeps ticking until that operation completes and is
                    // polled; one queued behind a no-response write has not been started yet, so
                    // the timer starts it.
                    if ((peek != null) && (peek.writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)) {
                        // The element is removed before writing because no completion handshake
                        // follows. pendingType records this write so that a later tick can start
                        // an acknowledged operation queued behind it.
                        SynchronousQueueElement element = synchronousOperationsQueue.poll();

                        BluetoothGattCharacteristic characteristic = characteristics.get(element.characteristicDescriptorIndex);
                        // An element with null or empty data, or one reached while no connection
                        // is set, has already been removed from the queue and is dropped without
                        // any write.
                        if (bluetoothGatt != null && element.data != null && element.data.length > 0) {
                            characteristic.setValue(element.data);
                            characteristic.setWriteType(element.writeType);
                            bluetoothGatt.writeCharacteristic(characteristic);
                            pendingType = PendingType.WRITE_WITHOUT_RESPONSE;
                        }
                    } else if (pendingType == PendingType.WRITE_WITHOUT_RESPONSE) {
                        executeNextOperationQueue();
                    }
                    // The timer reschedules itself on every tick while the queue is non-empty,
                    // even while an acknowledged operation is in flight, and stops only on a tick
                    // that finds the queue empty.
                    isWriteWithoutResponseTimerRunning = true;
                    HandlerHelper.getInstance().postDelayed(this, WRITE_WITHOUT_RESPONSE_INTERVAL);
                } else {
                    isWriteWithoutResponseTimerRunning = false;
                }
            }
        }
    };

    /**
     * Starts the head element without removing it. The element stays queued until poll removes it
     * on completion, which is what keeps only one acknowledged request outstanding.
     */
    private synchronized void executeNextOperationQueue() {
        if (bluetoothGatt != null) {

            if (synchronousOperationsQueue.size() > 0) {
                SynchronousQueueElement element = synchronousOperationsQueue.element();
                if (element != null && element.type == SynchronousQueueElement.Type.CHARACTERISTIC) {
                    BluetoothGattCharacteristic characteristic = characteristics.get(element.characteristicDescriptorIndex);
                    // A characteristic element with data is written with its write type. A
                    // no-response element is left here for the timer, and an element without data
                    // is read.
                    if ((element.data == null || element.data.length <= 0) || element.writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                        if (element.writeType != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                            bluetoothGatt.readCharacteristic(characteristic);
                            pendingType = PendingType.READ;
                        }
                    } else {
                        characteristic.setValue(element.data);
                        characteristic.setWriteType(element.writeType);
                        bluetoothGatt.writeCharacteristic(characteristic);
                        pendingType = PendingType.WRITE;
                    }
                } else { // descriptor
                    // A descriptor element is written whenever its data is non-null, even if the
                    // data is empty, whereas a characteristic element needs non-empty data to be
                    // written.
                    BluetoothGattDescriptor descriptor = descriptors.get(element.characteristicDescriptorIndex);
                    if (element.data != null) {
                        descriptor.setValue(element.data);
                        bluetoothGatt.writeDescriptor(descriptor);
                        pendingType = PendingType.WRITE;
                    } else {
                        bluetoothGatt.readDescriptor(descriptor);
                        pendingType = PendingType.READ;
                    }
                }
            } else {
                // An empty queue is reported only while a connection is present. With no
                // connection, the error branch below runs instead and the listener is not called.
                if (listener != null) {
                    listener.onEmptyQueue();
                }
            }
        } else {
            LDSDKLogger.e("Could not execute next operation on Bluetooth queue since BluetoothGatt was null!");
        }
    }

    /**
     * Adds the characteristic the first time it is seen and returns its position; lookups use
     * equals. Example: the first characteristic queued gets index 0 and a second distinct one gets
     * 1, and queueing either again returns the same index.
     */
    private int getCharacteristicIndex(BluetoothGattCharacteristic characteristic) {
        if (!characteristics.contains(characteristic)) {
            characteristics.add(characteristic);
        }
        return characteristics.indexOf(characteristic);
    }

    private int getDescriptorIndex(BluetoothGattDescriptor descriptor) {
        if (!descriptors.contains(descriptor)) {
            descriptors.add(descriptor);
        }
        return descriptors.indexOf(descriptor);
    }

    /**
     * The queue empties only after the last element is polled or, for a write without response,
     * sent; a sent write without response leaves nothing behind here.
     */
    boolean isWriteQueueEmpty() {
        return synchronousOperationsQueue.isEmpty();
    }

    public void setCallbackListener(BluetoothGattHelperListener gattHelperListener) {
        this.listener = gattHelperListener;
    }

    public void resetCallbackListener() {
        this.listener = null;
    }

    /**
     * Queue entry whose index points into characteristics or descriptors depending on its type.
     * For a characteristic read, writeType is -1 and data is null.
     */
    private static class SynchronousQueueElement {
        private final Type type;
        private final int characteristicDescriptorIndex;
        final int writeType;
        private final byte[] data;

        SynchronousQueueElement(Type type, int characteristicDescriptorIndex, int writeType, byte[] data) {
            this.type = type;
            this.characteristicDescriptorIndex = characteristicDescriptorIndex;
            this.writeType = writeType;
            this.data = data;
        }

        enum Type {CHARACTERISTIC, DESCRIPTOR}
    }
}
