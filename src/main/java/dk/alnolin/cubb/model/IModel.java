/*
 * Declares the boundary of the model layer. Inbound, it takes adapter and scan state, scan
 * results, connection changes and entry lookups from the Bluetooth side. Outbound, the nested
 * IModelUpwardMessageSender carries every event the model pushes outward. Model implements the
 * inbound half and owns a DeviceDatabase; both report through the same sender, which
 * UnityCustomLogger also uses for log lines.
 */
package dk.alnolin.cubb.model;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

public interface IModel {

  /* Outbound sender */
  interface IModelUpwardMessageSender {
    void sendDeviceStateChanged(@NonNull String deviceID,
                                @NonNull DeviceVisibilityState visibility,
                                String name,
                                UUID serviceGUID,
                                int rssi,
                                byte[] manuData);
    void sendMtuSizeChanged(@NonNull String deviceID, @NonNull int mtuSize);
    void sendDeviceDisappeared(@NonNull String deviceID);
    void sendAdapterStateChanged(@NonNull AdapterScanState adapterScanState);
    void sendDeviceConnectionStateChanged(
      @NonNull String deviceID,
      @NonNull DeviceConnectionState deviceConnectivity,
      @Nullable String optionalErrorMessage);
    void sendReceivedPacket(@NonNull String deviceID,
                            @NonNull UUID serviceUuid,
                            @NonNull UUID characteristicUuid,
                            @NonNull byte[] data);
    void sendPacketTransmitted(@NonNull String deviceID,
                            @NonNull UUID serviceUuid,
                            @NonNull UUID characteristicUuid,
                            int packetID);
    /**
     * Raised from a DeviceEntry's send callbacks when its SendQueue replaces a queued packet with
     * the given ID.
     */
    void sendPacketDropped(@NonNull String deviceID,
                               @NonNull UUID serviceUuid,
                               @NonNull UUID characteristicUuid,
                               int packetID);

    /**
     * When UnityCustomLogger is the caller, level is a LoggerLevel enum name such as "ERROR".
     */
    void sendLogMessage(@NonNull String message, @NonNull String level);
    void sendError(String msg);
  }

  /**
   * In Model, adapterState is matched against the BluetoothAdapter STATE_ constants and ERROR, and
   * the flag says whether discovery is running.
   */
  void initScanState(int adapterState, boolean discoveryMode);
  void adapterStateChanged(int adapterState);
  void discoveryModeChanged(boolean isScanning);
  void aboutToStartScanning();
  void updateDeviceProperties(@NonNull BluetoothDevice device, @NonNull DeviceVisibilityState visibility, UUID serviceUuid, int rssi, byte[] manufacturerData);
  void updateDeviceConnectivity(@NonNull DeviceDatabase.DeviceEntry entry, @NonNull DeviceConnectionState state, @Nullable String errorMesg);
  DeviceDatabase.DeviceEntry getDeviceEntryByID(@NonNull String deviceID);
}
