/*
 * Turns Bluetooth adapter and scan events into published AdapterScanState changes and forwards
 * device updates into a DeviceDatabase, which it ages on a repeating three-second tick. The last
 * raw adapter state and discovery flag are both kept, so either kind of event can recompute the
 * combined state. Publishing skips a state equal to the last one sent. A disabled or unavailable
 * adapter clears every disconnected device.
 */
package dk.alnolin.cubb.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.unity.CUBBNative;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.util.UUID;

public class Model implements IModel {

  /**
   * Self-rescheduling tick: the first run is posted on the main handler after 3000 ms, and each
   * run posts itself again through HandlerHelper. Exceptions from a tick are logged rather than
   * thrown, so the loop keeps going.
   */
  private final class PeriodicChecker implements Runnable {
    private static final int INTERVAL = 3000;
    public void start(Handler handler) {
      handler.postDelayed(this, INTERVAL);
    }

    @Override
    public void run() {
      try {
        onTicked();
      } catch (Exception ex) {
        LDSDKLogger.e("PeriodicChecker encountered an error", ex);
      }
      HandlerHelper.postDelayed(this, INTERVAL);
    }

    private void onTicked() {
      Model.this.deviceDatabase.onTicked();
    }
  }

  /**
   * Starts as STATE_OFF, so a discovery event arriving before initScanState is computed as
   * BluetoothDisabled.
   */
  private int lastAdapterState = BluetoothAdapter.STATE_OFF;
  private boolean lastDiscoveryMode = false;


  private final DeviceDatabase deviceDatabase;

  private final IModelUpwardMessageSender upwardComm;
  /**
   * Null until the first publish, so the first computed state always goes out.
   */
  private AdapterScanState lastPublishedState = null;

  public Model(IModelUpwardMessageSender upwardComm) {
    this.upwardComm = upwardComm;
    this.deviceDatabase = new DeviceDatabase(upwardComm);

    new PeriodicChecker().start(HandlerHelper.getMainHandler());
  }

  @Override
  public void aboutToStartScanning() {
    adapterScanStateChanged(AdapterScanState.TurningOnScanning);
  }

  @Override
  public void initScanState(int adapterState, boolean isScanning) {
    lastAdapterState = adapterState;
    lastDiscoveryMode = isScanning;
    updateAdapterState();
  }

  @Override
  public void adapterStateChanged(int adapterState) {
    lastAdapterState = adapterState;
    updateAdapterState();
  }

  @Override
  public void discoveryModeChanged(boolean isScanning) {
    lastDiscoveryMode = isScanning;
    updateAdapterState();
  }

  private void updateAdapterState() {
    AdapterScanState newState = calculateAdapterScanState(lastAdapterState, lastDiscoveryMode);
    adapterScanStateChanged(newState);
  }

  /**
   * The upward message is sent only when the state differs from the last one sent, but the cleanup
   * below runs on every call. Repeated BluetoothDisabled reports therefore keep dropping
   * disconnected entries.
   */
  private void adapterScanStateChanged(@NonNull AdapterScanState adapterScanState) {
    LDSDKLogger.d("Possibly publishing adapter state: " + adapterScanState);
    if (adapterScanState != lastPublishedState) {
      LDSDKLogger.d("Publishing adapter state: " + adapterScanState);
      upwardComm.sendAdapterStateChanged(adapterScanState);
      lastPublishedState = adapterScanState;
    }

    switch (adapterScanState) {
      case BluetoothUnavailable:
      case BluetoothDisabled:
        deviceDatabase.forgetAllNonconnectedDevices();
        break;

      default:
        break;
    }
  }

  /**
   * Example: STATE_ON with scanning true gives Scanning, and STATE_TURNING_ON counts as
   * BluetoothDisabled. ERROR and any unlisted value give BluetoothUnavailable.
   */
  @NonNull
  private AdapterScanState calculateAdapterScanState(int adapterState, boolean isScanning) {
    AdapterScanState adapterScanState;
    switch (adapterState) {
      case BluetoothAdapter.STATE_ON:
        adapterScanState = isScanning ? AdapterScanState.Scanning : AdapterScanState.NotScanning;
        break;
      case BluetoothAdapter.STATE_OFF:
      case BluetoothAdapter.STATE_TURNING_OFF:
      case BluetoothAdapter.STATE_TURNING_ON:
        adapterScanState = AdapterScanState.BluetoothDisabled;
        break;
      case BluetoothAdapter.ERROR:
        adapterScanState = AdapterScanState.BluetoothUnavailable;
        break;
      default:
        adapterScanState = AdapterScanState.BluetoothUnavailable;
        break;
    }
    return adapterScanState;
  }

  @Override
  public void updateDeviceProperties(
    @NonNull BluetoothDevice device,
    @NonNull DeviceVisibilityState visibility,
    UUID serviceUuid,
    int rssi,
    byte[] manufacturerData) {
    CUBBNative.assertSerialAccess();

    deviceDatabase.update(device, visibility, serviceUuid, rssi, manufacturerData);
  }

  @Override
  public DeviceDatabase.DeviceEntry getDeviceEntryByID(@NonNull String deviceID) {
    CUBBNative.assertSerialAccess();
    return deviceDatabase.getDeviceEntryByID(deviceID);
  }

  @Override
  public void updateDeviceConnectivity(
      @NonNull DeviceDatabase.DeviceEntry entry,
      @NonNull DeviceConnectionState connectivity,
      @Nullable String errorMsg) {
    CUBBNative.assertSerialAccess();
    // entry.update also creates or drops the entry's SendQueue, and that happens before the state
    // is reported upward.
    boolean changed = entry.update(connectivity);
    // Forward the state when it changed, or whenever there is an error to report - even without changes.
    if (changed || errorMsg != null) {
      upwardComm.sendDeviceConnectionStateChanged(entry.id, connectivity, errorMsg);
    }
  }

}
