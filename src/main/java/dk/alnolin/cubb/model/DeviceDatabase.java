/*
 * Keeps the SDK's view of nearby Bluetooth devices, one DeviceEntry per device address, and
 * reports changes upward through the message sender. Scan results enter through update, which
 * creates the entry if needed and publishes a snapshot only when some field changed. A periodic
 * onTicked ages the entries: a Visible entry unseen for over a second turns Invisible, and a
 * Disconnected entry unseen for over a minute is forgotten with a disappeared message. On connect,
 * the entry creates a SendQueue wired to its wrapper's SendThrottler, and the nested Callbacks
 * pass queued data back to that throttler.
 */
package dk.alnolin.cubb.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;

import dk.alnolin.cubb.bluetooth.BluetoothGattHelper;
import dk.alnolin.cubb.bluetooth.SendThrottler;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothDeviceWrapperImpl;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.unity.CUBBNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class DeviceDatabase {

  public class DeviceEntry {

    /**
     * Bridges the entry's SendQueue outward. Sends are handed to the throttler's sendUnacked, and
     * replaced packets are reported upward as dropped.
     */
    private class Callbacks implements SendQueue.SendQueueCallbacks {

      @Override
      public void send(BluetoothGattCharacteristic gattCharacteristic, byte[] data) {
        CUBBNative.assertSerialAccess();
        LDSDKLogger.d("DeviceEntry: Sending " + data.length + " bytes");
        getWrapper().getSendThrottler().sendUnacked(gattCharacteristic, data);
      }

      @Override
      public void onContentAvailable() {
        CUBBNative.assertSerialAccess();
        SendThrottler sendThrottler = wrapper.getSendThrottler();
        // When the throttler is null there is nothing to notify, so the call is skipped.
        if (sendThrottler != null) {
          sendThrottler.onContentAvailable();
        }
      }

      @Override
      public void onPacketReplaced(BluetoothGattCharacteristic gattCharacteristic, int packetID) {
        CUBBNative.assertSerialAccess();
        // The drop is reported with the device address plus the service and characteristic UUIDs
        // of the characteristic the packet was queued for.
        upwardComm.sendPacketDropped(
          id,
          gattCharacteristic.getService().getUuid(),
          gattCharacteristic.getUuid(),
          packetID);
      }
    }

    private final SendQueue.SendQueueCallbacks callbacks = new Callbacks();

    /**
     * Ages compared against lastSeen, in milliseconds: within 1000 an entry stays Visible, and
     * within 60000 a disconnected entry stays in the database.
     */
    public static final long VISIBILITY_THRESHOLD_MILLIS = 1000;
    public static final long EXISTENCE_THRESHOLD_MILLIS = 60 * 1000;

    public final String id;

    @NonNull
    private DeviceVisibilityState visibility;

    @NonNull
    private DeviceConnectionState connectivity;

    private String name;
    private UUID serviceGUID;
    private byte[] manuData;
    private int rssi;

    /**
     * Zero until the first Visible update, so an entry never seen as visible fails both recency
     * checks on the next tick.
     */
    private long lastSeen;
    private SendQueue sendQueue;

    private BluetoothDevice bluetoothDevice;
    private AndroidBluetoothDeviceWrapper wrapper;

    private DeviceEntry(String id) {
      this.id = id;
      this.connectivity = DeviceConnectionState.Disconnected;
      this.visibility = DeviceVisibilityState.Invisible;

      this.lastSeen = 0;
      this.sendQueue = null;
    }

    public AndroidBluetoothDeviceWrapper getWrapper() {
      return wrapper;
    }

    public SendThrottler getSendThrottler() {
      return wrapper.getSendThrottler();
    }

    @NonNull
    DeviceVisibilityState getVisibility() { return visibility; }

    @NonNull
    DeviceConnectionState getConnectivity() { return connectivity; }

    String getName() { return name; }
    UUID getServiceGUID() { return serviceGUID; }
    int getRssi() { return rssi; }
    byte[] getManuData() { return manuData; }

    /**
     * Example: a device seen 1500 ms ago gives false here, but true for wasSeenSomewhatRecently,
     * since 1500 is within 60000.
     */
    public boolean wasSeenVeryRecently() {
      CUBBNative.assertSerialAccess();
      return lastSeen >= System.currentTimeMillis() - VISIBILITY_THRESHOLD_MILLIS;
    }

    public SendQueue getSendQueue() {
      return sendQueue;
    }

    public boolean wasSeenSomewhatRecently() {
      CUBBNative.assertSerialAccess();
      return lastSeen >= System.currentTimeMillis() - EXISTENCE_THRESHOLD_MILLIS;
    }

    private boolean markAsInvisible() {
      boolean changed = false;

      if (visibility != DeviceVisibilityState.Invisible) {
        visibility = DeviceVisibilityState.Invisible;
        changed = true;
      }

      return changed;
    }

    /**
     * Merges one scan result into the entry and returns true if any field changed. A null name,
     * service UUID or manufacturer data keeps the old value, while visibility and rssi are always
     * taken as given.
     */
    boolean update(BluetoothDevice device,
                   String name,
                   UUID serviceGUID,
                   DeviceVisibilityState visibility,
                   int rssi,
                   byte[] manuData) {

      CUBBNative.assertSerialAccess();

      boolean changed = false;

      // let's figure out if we want to remember this device
      if (visibility == DeviceVisibilityState.Visible) {
        // Only a Visible report refreshes lastSeen; an Invisible report lets the aging continue.
        this.lastSeen = System.currentTimeMillis();
      }

      // A different BluetoothDevice object forces connectivity back to Disconnected, which drops
      // any SendQueue, before a new wrapper is built. This always runs on a new entry's first
      // update, because bluetoothDevice starts null.
      if (device != null && !Objects.equals(device, bluetoothDevice)) {
        bluetoothDevice = device;

        update(DeviceConnectionState.Disconnected);
        wrapper = new AndroidBluetoothDeviceWrapperImpl(device, new BluetoothGattHelper(), upwardComm);
        changed = true;
      }

      if (name != null && !Objects.equals(name, this.name)) {
        this.name = name;
        changed = true;
      }

      if (serviceGUID != null && !Objects.equals(serviceGUID, this.serviceGUID)) {
        this.serviceGUID = serviceGUID;
        changed = true;
      }

      if (visibility != this.visibility) {
        this.visibility = visibility;
        changed = true;
      }

      if (rssi != this.rssi) {
        this.rssi = rssi;
        changed = true;
      }

      // Arrays.equals compares contents, so a new array holding the same bytes counts as no
      // change.
      if (manuData != null && !Arrays.equals(manuData, this.manuData)) {
        this.manuData = manuData;
        changed = true;
      }

      return changed;
    }

    /**
     * Returns whether the state differed. Moving to Connected creates a fresh SendQueue and
     * registers it as the throttler's listener, so the wrapper must already exist. Any other new
     * state discards the queue, and repeating the current state leaves the queue as it is.
     */
    boolean update(@NonNull DeviceConnectionState connectivity) {
      CUBBNative.assertSerialAccess();

      boolean changed = false;
      if (connectivity != this.connectivity) {
        this.connectivity = connectivity;
        changed = true;
      }
      if (changed) {
        switch (this.connectivity) {
          case Connected:
            sendQueue = new SendQueue(callbacks);
            wrapper.getSendThrottler().setListener(sendQueue);
            break;

          default:
            sendQueue = null;
            break;
        }
      }
      return changed;
    }

    /**
     * Requires an existing wrapper, since the call goes straight to its throttler.
     */
    public void setNoAckParameters(int packetCount, int windowLengthMs) {
      getSendThrottler().setNoAckParameters(packetCount, windowLengthMs);
    }
  }


  /**
   * Keyed by BluetoothDevice.getAddress, the same value stored as DeviceEntry.id.
   */
  private final HashMap<String,DeviceEntry> devices = new HashMap<>();
  @NonNull
  private final IModel.IModelUpwardMessageSender upwardComm;

  public DeviceDatabase(@NonNull IModel.IModelUpwardMessageSender upwardComm) {
    this.upwardComm = upwardComm;
  }

  /**
   * A newly created entry counts as changed, so the first sighting of a device is always
   * published.
   */
  public void update(
    @NonNull BluetoothDevice device,
    @NonNull DeviceVisibilityState visibility,
    UUID serviceGUID,
    int rssi,
    byte[] manuData) {
    CUBBNative.assertSerialAccess();

    // let's figure out if we need to create the device entry at all
    String deviceID = device.getAddress();
    String deviceName = device.getName();

    boolean changed = false;
    DeviceEntry entry = devices.get(deviceID);
    if (entry == null) {
      entry = new DeviceEntry(deviceID);
      devices.put(deviceID, entry);
      changed = true;
    }

    changed |= entry.update(device, deviceName, serviceGUID, visibility, rssi, manuData);

    // let's publish this update
    if (changed) {
      publishDeviceUpdate(entry);
    }
  }

  private void publishDeviceUpdate(@NonNull DeviceEntry entry) {
    upwardComm.sendDeviceStateChanged(
      entry.id,
      entry.getVisibility(),
      entry.getName(),
      entry.getServiceGUID(),
      entry.getRssi(),
      entry.getManuData());
  }

  /**
   * Removal happens after the loop, because removing from the HashMap while iterating its values
   * would throw ConcurrentModificationException. Connecting and Connected entries are never
   * forgotten here, though they can still turn Invisible.
   */
  void onTicked() {
    ArrayList<DeviceEntry> toMarkAsDisappeared = new ArrayList<>();

    for (DeviceEntry entry : devices.values()) {

      if (entry.getVisibility() == DeviceVisibilityState.Visible && !entry.wasSeenVeryRecently()) {
        LDSDKLogger.d("[cubb][deviceDatabase] tick: -> invisible");
        if (entry.markAsInvisible())
          publishDeviceUpdate(entry);
      }

      if (entry.getConnectivity() == DeviceConnectionState.Disconnected && !entry.wasSeenSomewhatRecently()) {
        LDSDKLogger.d("[cubb][deviceDatabase] tick: -> disappeared");
        toMarkAsDisappeared.add(entry);
      }
    }

    forgetDevices(toMarkAsDisappeared);
  }

  /**
   * Copies the matching entries into a separate list so forgetDevices can remove them from the
   * map. Connecting entries are left in place.
   */
  private Collection<DeviceEntry> nonConnectedDevices() {
    final ArrayList<DeviceEntry> nonConnectedDevices = new ArrayList<>(devices.size());
    for (DeviceEntry entry : devices.values()) {
      if (entry.getConnectivity() == DeviceConnectionState.Disconnected) {
        nonConnectedDevices.add(entry);
      }
    }
    return nonConnectedDevices;
  }

  void forgetAllNonconnectedDevices() {
    forgetDevices(nonConnectedDevices());
  }

  /**
   * Each disappearance is sent upward before the entry leaves the map. An empty collection only
   * logs a count of 0.
   */
  private void forgetDevices(Collection<DeviceEntry> devicesToForget) {
    LDSDKLogger.d("[deviceDatabase] Forgetting about " + devicesToForget.size() + " devices");
    for (DeviceEntry entry : devicesToForget) {
      upwardComm.sendDeviceDisappeared(entry.id);
      devices.remove(entry.id);
    }
  }

  /**
   * Returns {@code DeviceEntry} for the identified device if it exists in the database
   *
   * @param id  Identifier of the device to get entry for. This is usually same as a bluetooth device address
   * @return  {@code DeviceEntry} for the identified device, or {@code null} if the identified device doesn't exist in the database
   */
  DeviceEntry getDeviceEntryByID(@NonNull String id) {
    return devices.get(id);
  }
}
