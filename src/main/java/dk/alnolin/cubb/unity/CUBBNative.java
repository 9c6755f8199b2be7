/*
 * Connects a Unity game to Android Bluetooth LE in both directions. Commands from Unity are text
 * fields separated by '|', with the command name first. They are posted to the main handler,
 * split, and dispatched to scanning, connect, disconnect, send, no-ack and MTU actions on the
 * shared Model and adapter wrapper. Events come back by three routes: scan results go to the Model
 * through ScanCallbackListener, GATT callbacks go through a SerializingBluetoothGattCallback built
 * with the main handler, and the Model reports through ModelUpwardMessageSender, which builds
 * MessageToUnity strings and delivers them through UnitySendMessage, looked up by reflection.
 * setApplication must run before SetScanState or ConnectToDevice, which use the adapter wrapper
 * and the application context it sets.
 */
package dk.alnolin.cubb.unity;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanRecord;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import dk.alnolin.cubb.bluetooth.BluetoothGattCallbackWithData;
import dk.alnolin.cubb.bluetooth.ConnectionOptions;
import dk.alnolin.cubb.bluetooth.DiscoveryFilters;
import dk.alnolin.cubb.bluetooth.GattService;
import dk.alnolin.cubb.bluetooth.SendThrottler;
import dk.alnolin.cubb.bluetooth.SerializingBluetoothGattCallback;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothAdapterWrapper;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothAdapterWrapperImpl;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothDeviceWrapper;
import dk.alnolin.cubb.bluetooth.wrappers.AndroidBluetoothScanCallbackListener;
import dk.alnolin.cubb.logging.LDSDKLogger;
import dk.alnolin.cubb.logging.UnityCustomLogger;
import dk.alnolin.cubb.model.AdapterScanState;
import dk.alnolin.cubb.model.DeviceConnectionState;
import dk.alnolin.cubb.model.DeviceDatabase;
import dk.alnolin.cubb.model.DeviceVisibilityState;
import dk.alnolin.cubb.model.IModel;
import dk.alnolin.cubb.model.Model;
import dk.alnolin.cubb.model.SendQueue;
import dk.alnolin.cubb.utils.HandlerHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

/**
 * CUBBNative invokes Unity methods, and handles messages received from Unity.
 * 
 * Messages received from Unity:
 *   Initialize: sets the list of services which this application should detect and connect to,
 *               and installs the logger that forwards log messages to Unity.
 *               PARAMS: Services (string, JSON)
 *               RETURNS: none  
 *   SetScanState: instructs the adapter to start or stop scanning.
 *                 PARAMS: Enabled (bool)
 *                 RETURNS: none 
 *   ConnectToDevice: called when connection to a device should be established
 *                    PARAMS: Device ID (string)
 *                            Connection options (string)
 *                    RETURNS: none 
 *   DisconnectFromDevice: called when connection to a device should be disconnected
 *                         PARAMS: Device ID (string)
 *                         RETURNS: none 
 *   SendPacket: sends a packet to a device through its send queue
 *               PARAMS : Device ID (string)
 *                        Service (string)
 *                        Characteristic (string)
 *                        Packet (bytes)
 *                        Packet group (int)
 *                        Flags (int)
 *                        Packet ID (int)
 *               RETURNS: none
 *   SendPacketNotifyOnDataTransmitted: sends an acknowledged packet to a device
 *               PARAMS : Device ID (string)
 *                        Service (string)
 *                        Characteristic (string)
 *                        Packet (bytes)
 *                        Sequence number (int)
 *                        Soft ack (bool)
 *               RETURNS: none
 *   SetLogLevel: set the level of log messages which will be sent from the native side
 *               PARAMS : Log level (int)
 *                         for LoggerLevel values, see LegoLoggerWrapper 
 *               RETURNS: none
 *   SetNoAckParameters: sets the no-ack parameters of a device
 *               PARAMS : Device ID (string)
 *                        Packet count (int)
 *                        Window length in ms (int)
 *               RETURNS: none
 *   RequestMtuSize: requests an MTU size for a device
 *               PARAMS : Device ID (string)
 *                        MTU size (int)
 *               RETURNS: none
 * Messages sent to Unity:
 *   Error: general error message for when something went wrong but it doesn't fit into
 *          any other category.
 *          PARAMS: Message (string)
 *   ScanStateChanged: notification sent when the bluetooth scan state changes
 *                     PARAMS: Scan state (string:/AdapterScanState/)
 *   DeviceStateChanged: the state of a device changed in some way
 *                       PARAMS: ID (string)
 *                               State (string:/DeviceVisibilityState/)
 *                               Name (nullable-string)
 *                               Service UUID (string)
 *                               RSSI (number)
 *                               Manufacturer-specific data (bytes)
 *   DeviceDisappeared: a device is no longer visible
 *                      PARAMS: ID (string)
 *   DeviceConnectionStateChanged: the device connection state changed
 *                                 PARAMS: ID (string)
 *                                         State (string:/DeviceConnectionState/)
 *                                         Error message (nullable-string)
 *   ReceivedPacket: packet received from device
 *                   PARAMS: ID (string)
 *                           Service (string)
 *                           Characteristic (string) 
 *                           Packet (bytes)
 *   PacketTransmitted: packet transmitted
 *                      PARAMS: ID (string)
 *                              Service (string)
 *                              Characteristic (string)
 *                              Sequence number (number)
 *   PacketDropped: packet dropped
 *                  PARAMS: ID (string)
 *                          Service (string)
 *                          Characteristic (string)
 *                          Packet ID (number)
 *   Log: log message
 *        PARAMS: Message (string)
 *                Level (string)
 *   MtuSizeChanged: the MTU size of a device changed
 *                   PARAMS: ID (string)
 *                           MTU size (number)
 *
 */
 
public class CUBBNative {
    /**
     * Tag for the platform Log calls only; all other logging goes through LDSDKLogger.
     */
    private static final String TAG = "CUBBNative";

    /**
     * Every native-to-Unity message is delivered to this GameObject name, together with the method
     * name below, so both must match the receiver on the Unity side.
     */
    private static final String GAME_OBJECT_NAME = "CUBBNativeMessageReceiver";
    private static final String N2U_METHOD_NAME = "OnMessageReceived";
    
    /**
     * Created eagerly when the class loads; assertSerialAccess, which is static, reaches the error
     * sender through this instance.
     */
    private static final CUBBNative INSTANCE = new CUBBNative();
    
    /**
     * Used by parseString to turn decoded Base64 bytes back into text.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    
    /**
     * @return the singleton instance for CUBBNative
     */
    public static @NonNull CUBBNative getInstance() {
        return INSTANCE;        
    }
    
    /**
     * Set by setApplication; connectToDevice reads its application context, so it must be set
     * before any ConnectToDevice command.
     */
    private Application             application;
    /**
     * One sender shared by the model, the Unity logger and the error paths; it is declared before
     * model because field initializers run in textual order and the Model constructor receives it.
     */
    private final IModel.IModelUpwardMessageSender modelEventHandler = new ModelUpwardMessageSender();
    private final Model             model = new Model(modelEventHandler);
    /**
     * Stays null until the first send, when invokeMethod calls init to resolve it.
     */
    private Method                  sendMessageMethod;
    /**
     * Built once, by the first setApplication call; SetScanState and connectToDevice use it.
     */
    private AndroidBluetoothAdapterWrapper adapterWrapper;
    
    /**
     * Logs an error and reports it to Unity if the current code execution doesn't
     * take place on the main looper, which is where all access to the device
     * model is serialized.
     */
    public static void assertSerialAccess() {
        Thread  currentThread = Thread.currentThread();
        Looper  currentLooper = Looper.myLooper();

        // Looper.myLooper() is null on a thread without a looper, which also compares unequal
        // here, so such threads are reported too.
        boolean isOnMainLooper = (currentLooper == HandlerHelper.getMainHandler().getLooper());
        
        if (!isOnMainLooper) {
            LDSDKLogger.e("Code path is not running in correct handler (current thread: " + currentThread + "/" + currentThread.getClass().getName() + "; current looper: " + currentLooper + ")");
            
            try {
                throw new Exception();
            } catch(Exception ex) {
                StringWriter    stringWriter = new StringWriter();
                PrintWriter     writer = new PrintWriter(stringWriter);
                ex.printStackTrace(writer);
                
                // The same thread and looper text is sent to Unity as an Error message, so the
                // violation also shows up on the Unity side, not only in the native log.
                INSTANCE.modelEventHandler.sendError(
                        "Code path is not running in correct handler (current thread: " + currentThread + "/" + currentThread.getClass().getName() + "; current looper: " + currentLooper + ")"
                        );
            }
        }
    }

    public Application getApplication() {
        return application;
    }
    
    /**
     * Sets the Application instance. The Bluetooth adapter wrapper is created
     * on the first call.
     */
    public void setApplication(Application application) {
        // The stored application is replaced on every call, but the wrapper keeps the application
        // from the first call, because the null check below creates it only once.
        this.application = application;
        
        if (adapterWrapper == null) {
            adapterWrapper = new AndroidBluetoothAdapterWrapperImpl(application, new ScanCallbackListener());
        }
    }

    /**
     * This method dispatches a message received from the Unity side to its proper handler.
     * It posts the message to the main thread handler, where it is handled.
     * 
     * @param msg message received from Unity
     */
    public void handleMessageFromUnity(final String msg) {
        // Reroute to the main thread, to achieve serialized access to the device model
        HandlerHelper.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main handler, so every command touches the model from that one
                // thread, in the order the commands arrived.
                doHandleMessageFromUnity(msg);
            }
        });
    }
    
    /**
     * This method is called on the main handler, so it can do its thing
     * without worrying about synchronization and such. This method starts
     * with a call to assertSerialAccess().
     */
    private void doHandleMessageFromUnity(final String msg) {
        assertSerialAccess();
        
        LDSDKLogger.d("handleMessageFromUnity: '" + msg + "'");

        // A limit of -1 keeps trailing empty fields, so "Initialize|" splits into "Initialize" and
        // "" instead of only "Initialize", and each case can read its fields at fixed indexes.
        String[]    split = msg.split("\\|", -1);
        if (split.length < 1) return;
        
        String      cmd = split[0];
        
        evaluateMessage(split, cmd);
    }

    /**
     * Each case reads its fields by position, so a message must carry at least as many fields as
     * its case reads. Numeric fields go through Integer.parseInt and throw on text that is not a
     * number.
     */
    private void evaluateMessage(String[] split, String cmd) {
        switch (cmd) {
            case "Initialize": {
                String      jsonServices = split[1];
                // The JSON list of services becomes the discovery filter that onScanResult checks;
                // only advertisements that list one of these services reach the model.
                DiscoveryFilters.setServices(GattService.create(jsonServices));
                // Log forwarding to Unity begins only once Initialize has been handled; messages
                // logged before that stay native.
                LDSDKLogger.getInstance().addCustomLogger(new UnityCustomLogger(modelEventHandler));
                break;
            }
            case "SetScanState": {
                // Only the exact text "T" enables scanning; any other value, such as "true", stops
                // it.
                boolean     enable = parseBool(split[1]);
                if (enable) adapterWrapper.startScan(); else adapterWrapper.stopScan();
                break;
            }
            case "ConnectToDevice": {
                String                      deviceID = split[1];
                // The options arrive as Base64 of UTF-8 text and are decoded before
                // ConnectionOptions reads them.
                String                      connectionOptions = parseString(split[2]);
                // The entry is null for an unknown ID; connectToDevice then reports the unknown
                // device instead of connecting.
                DeviceDatabase.DeviceEntry  deviceEntry = model.getDeviceEntryByID(deviceID);
                connectToDevice(deviceID, deviceEntry, new ConnectionOptions(connectionOptions));
                break;
            }
            case "DisconnectFromDevice": {
                String                      deviceID = split[1];
                disconnectFromDevice(deviceID);
                break;
            }
            case "SendPacket": {
                String                      deviceID = split[1];
                // parseUUID returns null instead of throwing, and the null check comes after every
                // field is parsed, so a bad number or Base64 field throws before a bad UUID is
                // reported. For example, "SendPacket|D1|<svc>|<chr>|AQI=|0|0|7" yields data {1,
                // 2}, group 0, flags 0 and packet ID 7.
                UUID                        serviceUuid = parseUUID(split[2]);
                UUID                        gattCharUuid = parseUUID(split[3]);
                byte[]                      data = parseBytes(split[4]);
                int					        group = parseInt(split[5]);
                int				            flags = parseInt(split[6]);
                int					        packetID = parseInt(split[7]);
                if (serviceUuid == null || gattCharUuid == null) {
                    modelEventHandler.sendError("SendPacket: bad UUID: " + serviceUuid + " / " + gattCharUuid);
                    break;
                }
                sendPacket(deviceID, serviceUuid, gattCharUuid, data, group, flags, packetID);
                break;
            }
            case "SendPacketNotifyOnDataTransmitted": {
                String                      deviceID = split[1];
                UUID                        serviceUuid = parseUUID(split[2]);
                UUID                        gattCharUuid = parseUUID(split[3]);
                byte[]                      data = parseBytes(split[4]);
                int					        seqNr = parseInt(split[5]);
                // Soft ack is true only for "T", as with every parseBool field.
                boolean                     softAck = parseBool(split[6]);
                if (serviceUuid == null || gattCharUuid == null) {
                    modelEventHandler.sendError("SendPacket: bad UUID: " + serviceUuid + " / " + gattCharUuid);
                    break;
                }
                sendPacketWithAck(deviceID, serviceUuid, gattCharUuid, data, seqNr, softAck);
                break;
            }
            case "SetLogLevel": {
                int logLevelAsInt             = Integer.parseInt(split[1]);

                // The number is mapped through LoggerLevel.fromInteger, the same mapping that
                // LegoLoggerWrapper.setLogLevel documents.
                LDSDKLogger.LoggerLevel logLevel = LDSDKLogger.LoggerLevel.fromInteger(logLevelAsInt);
                LDSDKLogger.getInstance().setLogLevel(logLevel);

                // Reads the level back from the logger, so the log shows the level actually in
                // effect.
                LDSDKLogger.i("Setting log level to: " + LDSDKLogger.getInstance().getLoggerLevel() );
                break;
            }
            case "SetNoAckParameters": {
                String                      deviceID = split[1];
                int                         thresholdPacketCount = parseInt(split[2]);
                int                         windowLengthMs = parseInt(split[3]);

                DeviceDatabase.DeviceEntry  deviceEntry = model.getDeviceEntryByID(deviceID);
                // A missing entry and a missing throttler both count as not connected.
                if (deviceEntry == null || deviceEntry.getSendThrottler() == null) {
                    modelEventHandler.sendError("Cannot set no-ack parameters: device " + deviceID + " is not connected.");
                    break;
                }
                deviceEntry.setNoAckParameters(thresholdPacketCount, windowLengthMs);
                break;
            }
            case "RequestMtuSize": {
                String deviceID = split[1];
                int mtuSize = parseInt(split[2]);

                DeviceDatabase.DeviceEntry  deviceEntry = model.getDeviceEntryByID(deviceID);
                // The GATT is null when the ID is unknown or when the helper holds no GATT; both
                // are reported as not connected.
                BluetoothGatt gatt = (deviceEntry != null) ? deviceEntry.getWrapper().getBluetoothGattHelper().getBluetoothGatt() : null;
                if (gatt == null) {
                    modelEventHandler.sendError("Cannot request MTU size: device " + deviceID + " is not connected.");
                    break;
                }
                // The boolean only says whether the request was started. The negotiated size
                // arrives later through onMtuChanged, which forwards it as MtuSizeChanged.
                boolean requestSuccess = gatt.requestMtu(mtuSize);
                LDSDKLogger.i("Requesting MTU Size: " + mtuSize + " for device: " + deviceID +  ". Request successful: " + requestSuccess);
                break;
            }
            default: {
                // An unknown command is written only to the platform log; no Error message is sent
                // to Unity.
                Log.e(TAG, "Invalid message type: " + cmd);
            }
        }
    }

    /**
     * Starts a GATT connection for a known device and wires every GATT callback for it. States go
     * to the model: Connecting at once and on link-up, Connected only after service discovery
     * succeeds, and Disconnected on link loss.
     */
    private void connectToDevice(@NonNull String deviceID, DeviceDatabase.DeviceEntry deviceEntry, ConnectionOptions connectionOptions) {
        assertSerialAccess();

        // Scanning stops on every connect attempt, even when the device turns out to be unknown.
        adapterWrapper.stopScan();

        if (deviceEntry != null) {
            final AndroidBluetoothDeviceWrapper     device = deviceEntry.getWrapper();
            if (device != null) {
                // Connecting is reported before connectGatt is called, so Unity sees the attempt
                // at once.
                model.updateDeviceConnectivity(deviceEntry, DeviceConnectionState.Connecting, null);
                
                // The callback object is given the main handler, and the callback bodies below
                // update the model and call disconnectFromDevice, which asserts that it runs on
                // the main looper.
                SerializingBluetoothGattCallback    callbackHandler = new SerializingBluetoothGattCallback(
                        HandlerHelper.getMainHandler(),
                        new BluetoothGattCallbackWithData() {
                            @Override
                            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                                LDSDKLogger.i("onConnectionStateChange for " + deviceID + 
                                        ": status=" + status + 
                                        "/newState=" + newState);
                                DeviceConnectionState   newConnState;
                                // A state not listed here returns early, so the model is not
                                // updated for it.
                                switch (newState) {
                                    default: {
                                        LDSDKLogger.e("Unhandled gatt connection state: " + newState);
                                        return;
                                    }
                                    case BluetoothGatt.STATE_CONNECTING:
                                        newConnState = DeviceConnectionState.Connecting;
                                        break;
                                    case BluetoothGatt.STATE_DISCONNECTING:
                                    case BluetoothGatt.STATE_DISCONNECTED:
                                        newConnState = DeviceConnectionState.Disconnected;
                                        // close Android's BluetoothGatt
                                        device.closeGatt();
                                        break;
                                    case BluetoothGatt.STATE_CONNECTED:
                                        // A live link is still reported as Connecting; Connected
                                        // is reported only from onServicesDiscovered once services
                                        // are known.
                                        newConnState = DeviceConnectionState.Connecting;
                                        LDSDKLogger.i("Connected to device");

                                        // A connection priority is requested only when the options
                                        // carry one.
                                        if (connectionOptions.connectionPriority != null) {
                                            int priority = connectionOptions.connectionPriority;
                                            boolean res = gatt.requestConnectionPriority(priority);
                                            LDSDKLogger.i("Setting priority of BT connection to "+ priority + ". Result: " + res);
                                        }
                                        // When discovery cannot be started, the device is
                                        // disconnected. The model still receives Connecting below,
                                        // and Disconnected follows once the link actually drops.
                                        if (!gatt.discoverServices()) {
                                            LDSDKLogger.e("Gatt discoverServices initiation failed");
                                            modelEventHandler.sendError("Gatt discoverServices initiation failed on device " + deviceID + "; disconnecting");
                                            disconnectFromDevice(deviceID);
                                        }

                                        break;
                                }
                                
                                // A non-success status is attached as error text; for example,
                                // status 8 gives "Error code: 8", while GATT_SUCCESS gives a null
                                // message.
                                String      errorMsg = (status == BluetoothGatt.GATT_SUCCESS) ? null : "Error code: " + status;
                                
                                model.updateDeviceConnectivity(deviceEntry, newConnState, errorMsg);
                            }
                
                            @Override
                            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                                if (status != BluetoothGatt.GATT_SUCCESS) {
                                    LDSDKLogger.e("Gatt discoverServices failed");
                                    modelEventHandler.sendError("Gatt discoverServices failed on device " + deviceID + "; disconnecting");
                                    disconnectFromDevice(deviceID);
                                } else {
                                    // The wrapper handles the discovered services before Connected
                                    // is reported to Unity.
                                    deviceEntry.getWrapper().handleServicesDiscovered();
                                    model.updateDeviceConnectivity(deviceEntry, DeviceConnectionState.Connected, null);
                                }
                            }

                            @Override
                            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
                                // Each notification is forwarded to Unity as ReceivedPacket,
                                // tagged with the UUID of the characteristic's parent service.
                                modelEventHandler.sendReceivedPacket(deviceID, characteristic.getService().getUuid(), characteristic.getUuid(), data);
                            }
                
                            @Override
                            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                                // Every completed characteristic write notifies the throttler,
                                // whatever its status, so the next queued GATT action can proceed.
                                deviceEntry.getWrapper().getSendThrottler().onGattActionPerformed();
                            }
                
                            @Override
                            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                                // Descriptor writes count as completed GATT actions too, so the
                                // throttler is advanced here as well.
                                deviceEntry.getWrapper().getSendThrottler().onGattActionPerformed();
                            }

                            @Override
                            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                                // The new MTU is forwarded to Unity without checking the status.
                                modelEventHandler.sendMtuSizeChanged(deviceID, mtu);
                            }
                        }
                );
                
				Log.d("CUBB", "Calling connectGatt");
                // Uses the application context, not an activity, for the GATT connection.
                device.connectGatt(application.getApplicationContext(), connectionOptions, callbackHandler);
                return;
            }
        }
        
        // Reached when the ID has no entry or the entry has no wrapper.
        modelEventHandler.sendError("Connect requested for unknown device: " + deviceID);
    }

    private void disconnectFromDevice(@NonNull String deviceID) {
        // Looks up the entry by ID and reports an unknown device through the two-argument
        // overload.
        assertSerialAccess();
        
        DeviceDatabase.DeviceEntry  deviceEntry = model.getDeviceEntryByID(deviceID);
        disconnectFromDevice(deviceID, deviceEntry);
    }

    private void disconnectFromDevice(@NonNull String deviceID, DeviceDatabase.DeviceEntry deviceEntry) {
        if (deviceEntry != null) {
            AndroidBluetoothDeviceWrapper   device = deviceEntry.getWrapper();
            if (device != null) {
                // This only asks the GATT to disconnect. The Disconnected state and the closing of
                // the GATT come later, through onConnectionStateChange, for connections made by
                // connectToDevice.
                device.getBluetoothGattHelper().disconnect();
                return;
            }
        }
        
        // Reached when the ID has no entry or the entry has no wrapper.
        modelEventHandler.sendError("Disconnect requested for unknown device: " + deviceID);
    }

    /**
     * Queues a packet on the device's send queue. Any failure is reported as an Error message
     * instead of being thrown: an unknown device, no send queue, which counts as not connected, or
     * a characteristic not available for writing.
     */
    private void sendPacket(String deviceID,
            @NonNull UUID serviceUuid,
            @NonNull UUID gattChararacteristicUuid,
            byte[] data,
            int group,
            int flags,
            int packetID
    ) {
        assertSerialAccess();
        
        DeviceDatabase.DeviceEntry  deviceEntry = model.getDeviceEntryByID(deviceID);
        if (deviceEntry != null) {
            AndroidBluetoothDeviceWrapper   device = deviceEntry.getWrapper();
            if (device != null) {
                SendQueue   sendQueue = deviceEntry.getSendQueue();
                if (sendQueue == null) {
                    modelEventHandler.sendError("Cannot send packet: device " + deviceID + " is not connected.");
                    return;
                }
                
                // Only a characteristic the wrapper returns for writing, from the discovered
                // services, can be used; a null result is reported below.
                BluetoothGattCharacteristic gattCharacteristic = device.getGattCharacteristicForWriting(serviceUuid, gattChararacteristicUuid);
                if (gattCharacteristic == null) {
                    modelEventHandler.sendError("Cannot send packet: unknown characteristic " + serviceUuid + " / " + gattChararacteristicUuid + " for device " + deviceID);
                    return;
                }
                
                // This only queues the packet with its group, flags and ID; the actual write
                // happens later, and PacketDropped messages carry this packet ID.
                sendQueue.enqueuePacket(gattCharacteristic, data, group, flags, packetID);
                return;
            }
        }
        
        modelEventHandler.sendError("Cannot send packet to unknown device: " + deviceID);
    }
    
    /**
     * Does the same lookups as sendPacket, but hands the packet to the device's send throttler,
     * which tracks it by sequence number for PacketTransmitted notices.
     */
    private void sendPacketWithAck(String deviceID,
            @NonNull UUID serviceUuid,
            @NonNull UUID gattChararacteristicUuid,
            byte[] data, int seqNr, boolean softAck
    	) {
        assertSerialAccess();
        
        DeviceDatabase.DeviceEntry  deviceEntry = model.getDeviceEntryByID(deviceID);
        if (deviceEntry != null) {
            AndroidBluetoothDeviceWrapper   device = deviceEntry.getWrapper();
            if (device != null) {
                // A missing throttler counts as not connected, as in SetNoAckParameters.
                SendThrottler   sendThrottler = deviceEntry.getSendThrottler();
                if (sendThrottler == null) {
                    modelEventHandler.sendError("Cannot send packet: device " + deviceID + " is not connected.");
                    return;
                }
                
                BluetoothGattCharacteristic gattCharacteristic = device.getGattCharacteristicForWriting(serviceUuid, gattChararacteristicUuid);
                if (gattCharacteristic == null) {
                    modelEventHandler.sendError("Cannot send packet: unknown characteristic " + serviceUuid + " / " + gattChararacteristicUuid + " for device " + deviceID);
                    return;
                }
                
                // The sequence number and soft-ack flag are passed through unchanged to the
                // throttler.
                sendThrottler.sendAcked(gattCharacteristic, data, seqNr, softAck);
                return;
            }
        }
        
        modelEventHandler.sendError("Cannot send packet to unknown device: " + deviceID);
    }

    /**
     * Looks up the static UnitySendMessage(String, String, String) by reflection, so this class
     * has no compile-time dependency on the Unity player library.
     */
    private void init() {
        try {
            Class<?>    playerClass = Class.forName("com.unity3d.player.UnityPlayer");
            sendMessageMethod = (playerClass.getMethod("UnitySendMessage", String.class, String.class, String.class));
        } catch(Exception ex) {
            Log.e(TAG, "Failed to initialize UnityInvoker - invoking Unity methods will not be possible: " + ex.toString());
            // Rethrows so that the first send fails loudly when the Unity player class is not
            // present; sendMessageMethod stays null and the next send tries again.
            throw new RuntimeException("Failed to initialize UnityInvoker", ex);
        }
    }
    
    private void send(MessageToUnity msg) {
        // Every outgoing message goes to the same Unity method; the message type is the first
        // field of the serialized text.
        invokeMethod(N2U_METHOD_NAME, msg.serialize());
    }
    
    private void invokeMethod(String methodName, String args) {
        if (sendMessageMethod == null) {
            // Resolved lazily on first use, so commands that send nothing never need the Unity
            // player class.
            init();
        }
        
        try {
            // A null receiver is passed because UnitySendMessage is static; a null argument string
            // is sent as empty text.
            sendMessageMethod.invoke(null, GAME_OBJECT_NAME, methodName, (args == null) ? "" : args);
        } catch (Exception ex) {
            // Invocation failures are only logged, and that message is lost to Unity.
            Log.e(TAG, "Failed to invoke Unity method " + methodName + ": " + ex.toString());
        }
    }
    
    /**
     * Passes adapter and discovery events straight to the model and turns scan results into device
     * updates.
     */
    private class ScanCallbackListener implements AndroidBluetoothScanCallbackListener {
        /**
         * Manufacturer ID whose manufacturer-specific data, if any, is taken from each recognized
         * advertisement.
         */
        private static final int    LEGO_MANUFACTURER_ID = 919;

        @Override
        public void aboutToStartScanning() {
            model.aboutToStartScanning();
        }
        
        @Override
        public void initScanState(int adapterState, boolean isDiscovering) {
            model.initScanState(adapterState, isDiscovering);
        }
        
        @Override
        public void adapterStateChanged(int newState) {
            model.adapterStateChanged(newState);
        }
        
        @Override
        public void discoveryModeChanged(boolean isDiscovery) {
            model.discoveryModeChanged(isDiscovery);
        }
        
        /**
         * Records without service UUIDs, and results without a record, are ignored. Only the first
         * recognized UUID is reported for each result.
         */
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
            // A result without a record, or a record without service UUIDs, is ignored.
            List<ParcelUuid>    serviceUuids = (scanRecord != null) ? scanRecord.getServiceUuids() : null;
            if (serviceUuids != null) {
                for (ParcelUuid pUuid : serviceUuids) {
                    UUID    uuid = pUuid.getUuid();
                    // Stops at the first recognized UUID, so a device that advertises several
                    // recognized services is reported under the first one in record order.
                    if (DiscoveryFilters.isRecognizedService(uuid)) {
                        onInterestingScanResult(device, rssi, scanRecord, uuid);
                        break;
                    }
                }
            }
        }
        
        private void onInterestingScanResult(BluetoothDevice device, int rssi, ScanRecord scanRecord, UUID serviceUuid) {
            LDSDKLogger.d("onInterestingScanResult: " + device.getAddress());
            // Null when the record has no data for this ID; DeviceStateChanged then encodes the
            // field as "%".
            byte[] manuData = scanRecord.getManufacturerSpecificData(LEGO_MANUFACTURER_ID);
            // Every recognized scan result marks the device Visible and refreshes its service,
            // RSSI and manufacturer data.
            model.updateDeviceProperties(device, DeviceVisibilityState.Visible, serviceUuid, rssi, manuData);
        }
        
    }

    /**
     * Implements the Model's outgoing events. Each method builds one '|'-separated message whose
     * field order must match what the Unity-side receiver parses.
     */
    class ModelUpwardMessageSender implements IModel.IModelUpwardMessageSender {
        @Override
        public void sendError(String msg) {
            // The text is Base64-encoded through addString, so it may contain '|' or line breaks
            // without breaking the message.
            send(new MessageToUnity("Error")
                    .addString(msg));
        }
    
        @Override
        public void sendAdapterStateChanged(@NonNull AdapterScanState scanState) {
            // The enum name is appended as plain text, for example "ScanStateChanged|<state
            // name>".
            send(new MessageToUnity("ScanStateChanged")
                    .addID(scanState.name()));
        }
    
        @Override
        public void sendDeviceStateChanged(
                @NonNull String deviceID,
                @NonNull DeviceVisibilityState visibility,
                String name,
                UUID uuid,
                int rssi,
                byte[] manufacturerData) {
            // IDs and names of enum values are appended raw; the device name is Base64 of UTF-8,
            // or "%" when null; RSSI is decimal; manufacturer data is Base64, or "%". For example,
            // device "D1", Visible, no name, RSSI -60 and no data give
            // "DeviceStateChanged|D1|Visible|%|<uuid>|-60|%".
            send(new MessageToUnity("DeviceStateChanged")
                    .addID(deviceID)
                    .addID(visibility.name())
                    .addString(name)
                    .addID(uuid.toString())
                    .addInt(rssi)
                    .addBytes(manufacturerData));
        }
        
        @Override
        public void sendDeviceDisappeared(@NonNull String deviceID) {
            send(new MessageToUnity("DeviceDisappeared")
                    .addID(deviceID));
        }
        
        @Override
        public void sendDeviceConnectionStateChanged(@NonNull String deviceID, @NonNull DeviceConnectionState connectionState, @Nullable String errorMessage) {
            // A null error message, as on a successful state change, is sent as "%".
            send(new MessageToUnity("DeviceConnectionStateChanged")
                    .addID(deviceID)
                    .addID(connectionState.name())
                    .addString(errorMessage));
        }
    
        @Override
        public void sendReceivedPacket(@NonNull String deviceID, @NonNull UUID serviceID, @NonNull UUID characteristicID, @NonNull byte[] data) {
            // The packet bytes are sent as Base64 without line breaks, so they cannot contain the
            // separator.
            send(new MessageToUnity("ReceivedPacket")
                    .addID(deviceID)
                    .addID(serviceID.toString())
                    .addID(characteristicID.toString())
                    .addBytes(data));
        }
    
        @Override
        public void sendPacketTransmitted(@NonNull String deviceID, @NonNull UUID serviceID, @NonNull UUID characteristicID, int seqNr) {
            send(new MessageToUnity("PacketTransmitted")
                    .addID(deviceID)
                    .addID(serviceID.toString())
                    .addID(characteristicID.toString())
                    .addInt(seqNr));
        }
    
        @Override
        public void sendPacketDropped(@NonNull String deviceID, @NonNull UUID serviceID, @NonNull UUID characteristicID, int packetID) {
            send(new MessageToUnity("PacketDropped")
                    .addID(deviceID)
                    .addID(serviceID.toString())
                    .addID(characteristicID.toString())
                    .addInt(packetID));
        }
    
        @Override
        public void sendLogMessage(@NonNull String logMessage, @NonNull String logLevel) {
            // Both the message and the level go through addString, so each arrives Base64-encoded.
            send(new MessageToUnity("Log")
                    .addString(logMessage)
                    .addString(logLevel));
        }

        @Override
        public void sendMtuSizeChanged(@NonNull String deviceID, @NonNull int mtuSize) {
            send(new MessageToUnity("MtuSizeChanged")
                    .addID(deviceID)
                    .addInt(mtuSize)
            );
        }
    }

    private boolean parseBool(String s) {
        // Exact, case-sensitive match: "T" is true; "t", "true" and "" are false.
        return s.equals("T");
    }

    private int parseInt(String s) {
        return Integer.parseInt(s);
    }

    private byte[] parseBytes(String s) {
        // Standard Base64 decoding; input that is not valid Base64 makes it throw
        // IllegalArgumentException.
        return Base64.decode(s, Base64.DEFAULT);
    }

    private String parseString(String s) {
        // Decodes Base64 and then reads the bytes as UTF-8, the inverse of
        // MessageToUnity.addString on the outgoing side.
        return new String(Base64.decode(s, Base64.DEFAULT), UTF8);
    }

    private UUID parseUUID(String s) {
        UUID uuidReturnValue = null;
        try {
            // Malformed or null input leaves the result null instead of throwing; the callers
            // check for null and report a bad UUID.
            uuidReturnValue = UUID.fromString(s);
        } catch (Exception ignored) {
        }
        return uuidReturnValue;
    }
}
