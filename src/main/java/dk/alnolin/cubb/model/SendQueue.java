package dk.alnolin.cubb.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.Nullable;

import dk.alnolin.cubb.bluetooth.SendThrottlerListener;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.unity.CUBBNative;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Packet send queue for Cubb devices.
 * <p>
 * To reduce the amount of sent packets, the queue can replace a queued packet with a later packet before it is sent.
 * </p><p>
 * For a queued packet to be a candidate for replacement, it must be in the same group as the later packet,
 * and it must not have the NON_REPLACEABLE_FLAG set.
 * </p><p>
 * The last candidate in the queue will be replaced.
 * </p><p>
 * This class is strictly thread-confined, and all callbacks will occur on the thread<br/>
 * calling one of the public methods. Serial access is asserted through
 * {@link dk.alnolin.cubb.unity.CUBBNative CUBBNative}.
 * </p><p>
 * This makes the class completely free from thread synchronization concerns.
 * </p>
 */
public class SendQueue implements SendThrottlerListener {

    /**
     * When set, the last queued packet of the same group is not replaced; if an earlier packet
     * of that group is also queued, the last one is dropped, and the new packet is appended.
     */
    public static final int DO_NOT_OVERTAKE = 0x02;

    /**
     * Group of packets that never replace, and are never replaced by, other packets.
     */
    public static final int NON_REPLACEMENT_GROUP = 0;

    /**
     * When set, the queued packet will not be replaced by later packets.
     */
    public static final int NON_REPLACEABLE_FLAG = 0x01;

    /**
     * Callbacks, will be called on the same thread calling one of the public methods.
     */
    public interface SendQueueCallbacks {
        /**
         * Request the sending of a packet (always the oldest queued packet).
         * @param gattCharacteristic Characteristic to which the packet is to be sent.
         * @param data Package data bytes.
         */
        void send(BluetoothGattCharacteristic gattCharacteristic, byte[] data);

        /**
         * Called when a previously queued packet has been replaced by a later packet not yet sent.
         * @param gattCharacteristic Characteristic to which the old packet was queued.
         * @param packetID ID of the packet queued before the call of
         *                 {@link #enqueuePacket(BluetoothGattCharacteristic, byte[], int, int, int) enqueuePacket()}.
         */
        void onPacketReplaced(BluetoothGattCharacteristic gattCharacteristic, int packetID);

        /**
         * Called after each packet has been queued.
         */
        void onContentAvailable();
    }

    /**
     * Items are mutable and identified by instance, because replacement edits an item in place and
     * keeps its queue position.
     */
    private class Item {
        private BluetoothGattCharacteristic gattCharacteristic;
        private byte[] data;

        private int group;
        private int flags;

        private int packetID;

        private Item(BluetoothGattCharacteristic gattCharacteristic, byte[] data,
                     int group, int flags, int packetID) {
            this.gattCharacteristic = gattCharacteristic;
            this.data = data;
            this.group = group;
            this.flags = flags;
            this.packetID = packetID;
        }

        public BluetoothGattCharacteristic getGattCharacteristic() {
            return gattCharacteristic;
        }

        public byte[] getData() {
            return data;
        }

        public int getGroup() {
            return group;
        }

        public boolean isNonReplaceable() {
            return (flags & NON_REPLACEABLE_FLAG) != 0;
        }

        /**
         * The new flags overwrite the old ones. A replacing packet with NON_REPLACEABLE_FLAG
         * therefore protects its slot from later packets.
         */
        public void replaceContents(BluetoothGattCharacteristic gattCharacteristic, byte[] data,
                                    int group, int flags, int packetID) {
            this.gattCharacteristic = gattCharacteristic;
            this.data = data;
            this.group = group;
            this.flags = flags;
            this.packetID = packetID;
        }
    }

    private final SendQueueCallbacks callbacks;

    /**
     * ArrayDeque rejects null elements, so every polled item is non-null whenever the queue is not
     * empty.
     */
    private final Deque<Item> items = new ArrayDeque<>();

    public SendQueue(SendQueueCallbacks callbacks) {
        CUBBNative.assertSerialAccess();
        LDSDKLogger.i("SendQueue ctor");
        this.callbacks = callbacks;
    }

    /**
     * Queue a packet for being sent when the throttler asks for content.
     * <p>
     * This method calls {@link dk.alnolin.cubb.model.SendQueue.SendQueueCallbacks#onContentAvailable
     * SendQueue.SendQueueCallbacks#onContentAvailable()}
     * </p>
     * @param gattCharacteristic Characteristic to which the packet is to be sent.
     * @param data Package data bytes.
     * @param group Replacement group (non-0), or {@link #NON_REPLACEMENT_GROUP NON_REPLACEMENT_GROUP}.
     * @param flags 0 or any combination of {@link #DO_NOT_OVERTAKE DO_NOT_OVERTAKE},
     *             and {@link #NON_REPLACEABLE_FLAG NON_REPLACEABLE_FLAG}.
     * @param packetID See {@link dk.alnolin.cubb.model.SendQueue.SendQueueCallbacks#onPacketReplaced
     * SendQueue.SendQueueCallbacks#onPacketReplaced()}.
     */
    public void enqueuePacket(BluetoothGattCharacteristic gattCharacteristic, byte[] data,
                              int group, int flags, int packetID) {
        CUBBNative.assertSerialAccess();

        doEnqueuePacket(gattCharacteristic, data, group, flags, packetID);

        // This is called after every enqueue, whether the packet was appended, replaced a queued
        // one, or caused one to be dropped.
        callbacks.onContentAvailable();
    }

    /**
     * Put a packet at the end of the queue or replace a queued packet.
     * @param gattCharacteristic Characteristic to which the packet is to be sent.
     * @param data Packet data bytes.
     * @param group Replacement group (non-0), or {@link #NON_REPLACEMENT_GROUP NON_REPLACEMENT_GROUP}.
     * @param flags 0 or any combination of {@link #DO_NOT_OVERTAKE DO_NOT_OVERTAKE},
     *              and {@link #NON_REPLACEABLE_FLAG NON_REPLACEABLE_FLAG}.
     * @param packetID See {@link dk.alnolin.cubb.model.SendQueue.SendQueueCallbacks#onPacketReplaced
     * SendQueue.SendQueueCallbacks#onPacketReplaced()}.
     */
    private void doEnqueuePacket(BluetoothGattCharacteristic gattCharacteristic, byte[] data,
                                 int group, int flags, int packetID) {

        Item replacementPos = whereToPutPacket(group, flags);
        if (replacementPos != null) {
            /**
             * Put the packet data in the existing queue item for the replacement
             */
            BluetoothGattCharacteristic replacedGC = replacementPos.gattCharacteristic;
            int replacedPacketID = replacementPos.packetID;
            // The old characteristic and ID must be read before replaceContents overwrites them,
            // because the callback reports the old packet.
            replacementPos.replaceContents(gattCharacteristic, data, group, flags, packetID);

            callbacks.onPacketReplaced(replacedGC, replacedPacketID);
        } else {
            /**
             * Put the packet data in a new queue item
             */
            items.addLast(new Item(gattCharacteristic, data, group, flags, packetID));
        }
    }

    /**
     * Find out where to put a packet in the queue.
     * @param group Replacement group (non-0), or {@link #NON_REPLACEMENT_GROUP NON_REPLACEMENT_GROUP}.
     * @param flags 0 or any combination of {@link #DO_NOT_OVERTAKE DO_NOT_OVERTAKE},
     *              and {@link #NON_REPLACEABLE_FLAG NON_REPLACEABLE_FLAG}.
     * @return The queue item whose contents should be replaced by the packet, or null if the packet
     * should be put in a new queue item at the end.
     */
    @Nullable
    private Item whereToPutPacket(int group, int flags) {
        // Group 0 is always appended and never looked up, so it neither replaces nor is replaced.
        if (group == NON_REPLACEMENT_GROUP) {
            return null;
        }

        // Walk from the tail so the newest item of the group is the first one found.
        Iterator<Item> it = items.descendingIterator();

        Item lastItemInGroup = null;
        while (it.hasNext()) {
            Item item = it.next();
            if (item.getGroup() == group) {
                lastItemInGroup = item;
                break;
            }
        }
        if (lastItemInGroup == null) {
            return null;
        }

        // A non-replaceable last item blocks replacement even with DO_NOT_OVERTAKE set. Earlier
        // items of the group are then never examined, and the packet is appended.
        if (lastItemInGroup.isNonReplaceable()) {
            return null;
        }

        // With DO_NOT_OVERTAKE the new packet is always appended. The same iterator keeps walking
        // toward the head, so it only looks at items older than lastItemInGroup. For example, [A1,
        // B, A2] plus A3 gives [A1, B, A3], while [B, A2] plus A3 gives [B, A2, A3].
        boolean doNotOvertake = (flags & DO_NOT_OVERTAKE) != 0;
        if (doNotOvertake) {
            boolean groupItemAvailableEarlier = false;
            while (it.hasNext()) {
                Item item = it.next();
                if (item.getGroup() == group) {
                    groupItemAvailableEarlier = true;
                    break;
                }
            }
            if (groupItemAvailableEarlier) {
                // The dropped item gets no onPacketReplaced callback. Item does not override
                // equals, so this removes exactly this instance by identity.
                items.removeLastOccurrence(lastItemInGroup);
            }
            return null;
        }

        // The replacing packet takes over the slot of the one it replaces, so it is sent ahead of
        // anything queued after that slot. For example, [A1, B] plus A2 gives [A2, B].
        return lastItemInGroup;
    }

    @Override
    public void onThrottlerQueueEmpty() {
        CUBBNative.assertSerialAccess();

        // Each empty signal from the throttler sends at most one packet, always the oldest. On an
        // empty queue nothing is sent.
        Item item =  items.pollFirst();
        if (item != null) {
            callbacks.send(item.getGattCharacteristic(), item.getData());
        }
    }
}
