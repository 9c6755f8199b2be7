/*
 * Bridges device services and Unity in both directions. Calls from Unity, either through the typed
 * methods or as JSON service messages, look up the service by device identifier and port on each
 * call and forward to it; a JSON command is dispatched by its CommandHandler field to the matching
 * per-type handler class. As a ServiceCallbackListener it receives service events and passes them
 * to Unity as serialized JSON through the shared UnityInvoker. As a message handler it answers two
 * query commands with a JSON result. A single instance is reached through getInstance.
 */
package dk.alnolin.devicesdk.unity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.input_output.V3.InputFormatCombined;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.Motor;
import dk.alnolin.devicesdk.services.MotorWithTacho;
import dk.alnolin.devicesdk.services.PiezoTonePlayer;
import dk.alnolin.devicesdk.services.RGBLight;
import dk.alnolin.devicesdk.services.ServiceCallbackListener;
import dk.alnolin.devicesdk.services.SoundPlayer;
import dk.alnolin.devicesdk.services.TiltSensorThreeAxis;
import dk.alnolin.devicesdk.services.Value;
import dk.alnolin.devicesdk.services.VisionSensor;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LegoServiceWrapperImpl implements
        ServiceCallbackListener,
        LegoServiceWrapper,
        LegoMessageFromUnityHandler {
    /**
     * Name returned by getHandlerName; the two command names below are the only queries
     * handleMessage answers.
     */
    private static final String ServiceCommandHandler = "Service";
    private static String InputFormatCombinedCommandName = "InputFormatCombined";
    private static String ModeInformationdCommandName = "ModeInformation";

    private UnityInvoker unityInvoker;

    @Override
    public String getHandlerName() {
        return ServiceCommandHandler;
    }

    /**
     * Returns null when the body lacks DeviceID or PortID, when no service matches, when the
     * command name is neither query, or when building the reply fails. Otherwise it returns one
     * key named after the command, e.g. {"ModeInformation": ...}, holding an empty string when the
     * service has nothing to report.
     */
    @Override
    public JSONObject handleMessage(LegoUnitySDKMessage message) {
        JSONObject result = null;

        String deviceUUID;
        int portID;
        try {
            // getString and getInt throw on a missing key, which ends the call with a log entry
            // and a null result.
            deviceUUID = message.messageBody.getString("DeviceID");
            portID = message.messageBody.getInt("PortID");
        } catch (JSONException e) {
            LDSDKLogger.e("Error occurred when trying to serialize deserialize message body!");
            return result;
        }

        LegoService service = LegoDeviceManagerWrapperImpl.getInstance().getService(deviceUUID, portID);
        if (service != null) {
            if (message.commandName.equals(InputFormatCombinedCommandName)) {
                try {
                    // The getter is called twice, once to test for null and once to serialize, so
                    // both calls must return the same state.
                    result = new JSONObject().put("InputFormatCombined", service.getCombinedInputFormat() != null
                            ? WrapperSerialization.serializeInputFormatCombined(service.getCombinedInputFormat()) : "");
                } catch (JSONException e) {
                    LDSDKLogger.e("Could not handle message with command name: " + message.commandName, e);
                }
            } else if (message.commandName.equals(ModeInformationdCommandName)) {
                try {
                    result = new JSONObject().put("ModeInformation", service.getModeInformation() != null
                            ? service.getModeInformation().serializeToJSON() : "");
                } catch (JSONException e) {
                    LDSDKLogger.e("Could not handle message with command name: " + message.commandName, e);
                }
            }
        } else {
            LDSDKLogger.e("Failed to find service with Device ID " + deviceUUID + " and PortID " + portID);
        }

        return result;
    }

    /**
     * Holder's static field is built when Holder is first touched, so the instance is created
     * once, on the first call here.
     */
    @NonNull
    public static LegoServiceWrapperImpl getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Starts with the shared UnityInvoker; setUnityInvoker swaps it for every later outgoing call,
     * callbacks included.
     */
    private LegoServiceWrapperImpl() {
        setUnityInvoker(UnityInvoker.getInstance());
    }

    public void setUnityInvoker(UnityInvoker unityInvoker) {
        this.unityInvoker = unityInvoker;
    }

    /**
     * An unknown service is skipped without logging; only an LDSDKError from serializing or
     * invoking is logged.
     */
    @Override
    public void updateServiceData(@Nullable String deviceUUID, int portID) {
        try {
            LegoService service = LegoDeviceManagerWrapperImpl.getInstance().getService(deviceUUID, portID);
            if (service != null) {
                // Passes false as the second argument, whereas the event callbacks below pass
                // true.
                unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceUpdateServiceData, WrapperSerialization.serializeService(service, false));
            }
        } catch (LDSDKError ldsdkError) {
            LDSDKLogger.e(String.format(Locale.getDefault(), "Failed to update service data %s for device %s: %s", portID, deviceUUID, ldsdkError.getMessage()));
        }
    }

    /**
     * Builds the new format from the port and the device type in the service's ConnectInfo. A
     * missing service is logged, but a service with null ConnectInfo is skipped without a log
     * entry.
     */
    @Override
    public void updateInputFormat(@Nullable String deviceUUID, int portID, int mode, int deltaInterval, boolean notificationEnabled) {
        LegoService service = LegoDeviceManagerWrapperImpl.getInstance().getService(deviceUUID, portID);
        if (service != null) {
            ConnectInfo connectInfo = service.getConnectInfo();
            if (connectInfo != null) {
                InputFormat inputFormat = InputFormat.inputFormat(portID, connectInfo.getType(), mode, deltaInterval, notificationEnabled);
                service.updateInputFormat(inputFormat);
            }
        } else {
            LDSDKLogger.e(String.format(Locale.getDefault(), "Failed to update input format for device %s. Service could not be found on PortID: %d", deviceUUID, portID));
        }
    }

    /**
     * This method and the ones below forward to the matching service method and do nothing,
     * without logging, when no service matches the identifier and port.
     */
    @Override
    public void addCombinedMode(int modeNumber, int deltaInterval, boolean notificationEnabled, @Nullable String deviceUUID, int portID) {
        LegoService service = LegoDeviceManagerWrapperImpl.getInstance().getService(deviceUUID, portID);
        if (service != null) {
            service.addCombinedModeNo(modeNumber, deltaInterval, notificationEnabled);
        }
    }

    /**
     * Triggers the service's combined-mode activation; entries are added through addCombinedMode
     * and cleared by resetCombinedModeConfiguration.
     */
    @Override
    public void activateCombinedModes(@Nullable String deviceUUID, int portID) {
        LegoService service = LegoDeviceManagerWrapperImpl.getInstance().getService(deviceUUID, portID);
        if (service != null) {
            service.activateCombinedModes();
        }
    }

    @Override
    public void resetCombinedModeConfiguration(@Nullable String deviceUUID, int portID) {
        LegoService service = LegoDeviceManagerWrapperImpl.getInstance().getService(deviceUUID, portID);
        if (service != null) {
            service.resetCombinedModeConfiguration();
        }
    }

    @Override
    public void activateBehaviorNumber(@Nullable String deviceUUID, int portID, int behavior) {
        LegoService service = LegoDeviceManagerWrapperImpl.getInstance().getService(deviceUUID, portID);
        if (service != null) {
            service.activateBehavior(behavior);
        }
    }

    @Override
    public void deactivateActiveBehavior(@Nullable String deviceUUID, int portID) {
        LegoService service = LegoDeviceManagerWrapperImpl.getInstance().getService(deviceUUID, portID);
        if (service != null) {
            service.deactivateActiveBehavior();
        }
    }

    @Override
    public void sendReadValueRequest(@Nullable String deviceUUID, int portID) {
        LegoService service = LegoDeviceManagerWrapperImpl.getInstance().getService(deviceUUID, portID);
        if (service != null) {
            service.sendReadValueRequest();
        }
    }

    @Override
    public void sendResetStateRequest(@Nullable String deviceUUID, int portID) {
        LegoService service = LegoDeviceManagerWrapperImpl.getInstance().getService(deviceUUID, portID);
        if (service != null) {
            service.sendResetStateRequest();
        }
    }

    /**
     * Expects a JSON object string with CommandHandler and CommandName plus the fields the chosen
     * handler reads. Each parse or lookup failure logs and returns before the service is looked
     * up, so a bad message never reaches a service.
     */
    @Override
    public void sendServiceMessage(@Nullable String deviceUUID, int portID, @Nullable String jsonString) {
        JSONObject jsonDic;
        try {
            jsonDic = new JSONObject(jsonString);
        } catch (JSONException e) {
            LDSDKLogger.e("Failed to parse service message: " + jsonString + " to JSON", e);
            return;
        }
        String commandHandler;
        try {
            commandHandler = jsonDic.getString("CommandHandler");
        } catch (JSONException e) {
            LDSDKLogger.e("Failed to get CommandHandler from JSON: " + jsonDic.toString(), e);
            return;
        }

        String commandName;
        try {
            commandName = jsonDic.getString("CommandName");
        } catch (JSONException e) {
            LDSDKLogger.e("Failed to get CommandName from JSON: " + jsonDic.toString(), e);
            return;
        }

        // The service is looked up only after parsing succeeds; a missing one is logged at debug
        // level only.
        LegoService service = LegoDeviceManagerWrapperImpl.getInstance().getService(deviceUUID, portID);
        if (service == null) {
            LDSDKLogger.d("No service found on PortID " + portID
                    + " - it may have been disconnected. Cannot invoke command "
                    + commandName
                    + " on handler "
                    + commandHandler);
        } else if (LegoServiceCommandHandler.isCommandHandlerFor(commandHandler)) {
            LegoServiceCommandHandler.handleCommandName(commandName, service, jsonDic);
        } else if (LegoMotorCommandHandler.isCommandHandlerFor(commandHandler)) {
            LegoMotorCommandHandler.handleCommandName(commandName, commandHandler, (Motor) service, jsonDic);
        } else if (LegoMotorWithTachoCommandHandler.isCommandHandlerFor(commandHandler)) {
            LegoMotorWithTachoCommandHandler.handleCommandName(commandName, commandHandler, (MotorWithTacho) service, jsonDic);
        } else if (LegoVisionSensorCommandHandler.isCommandHandlerFor(commandHandler)) {
            LegoVisionSensorCommandHandler.handleCommandName(commandName, commandHandler, (VisionSensor) service, jsonDic);
        } else if (LegoRGBLightCommandHandler.isCommandHandlerFor(commandHandler)) {
            LegoRGBLightCommandHandler.handleCommandName(commandName, commandHandler, (RGBLight) service, jsonDic);
        } else if (LegoPiezoTonePlayerCommandHandler.isCommandHandlerFor(commandHandler)) {
            LegoPiezoTonePlayerCommandHandler.handleCommandName(commandName, commandHandler, (PiezoTonePlayer) service, jsonDic);
        } else if (LegoTiltSensorThreeAxisCommandHandler.isCommandHandlerFor(commandHandler)) {
            LegoTiltSensorThreeAxisCommandHandler.handleCommandName(commandName, commandHandler, (TiltSensorThreeAxis) service, jsonDic);
        } else if (LegoSoundPlayerCommandHandler.isCommandHandlerFor(commandHandler)) {
            LegoSoundPlayerCommandHandler.handleCommandName(commandName, commandHandler, (SoundPlayer) service, jsonDic);
        } else {
            LDSDKLogger.e("Did not recognize CommandHandler: " + commandHandler);
        }
    }

    /**
     * The callbacks below serialize the service event and send it to Unity under the matching
     * callback name.
     */
    @Override
    public void didUpdateInputFormat(@Nullable LegoService legoService, @Nullable InputFormat oldInputFormat, @Nullable InputFormat newInputFormat) {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceDidUpdateInputFormat, WrapperSerialization.serializeServiceInputFormatChange(legoService, oldInputFormat, newInputFormat));
    }

    @Override
    public void didUpdateValueData(@Nullable LegoService legoService, @Nullable Value oldValue, @Nullable Value newValue) {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceDidUpdateValueData, WrapperSerialization.serializeServiceValueDataChange(legoService, oldValue, newValue));
    }

    @Override
    public void didUpdateInputFormatCombined(@Nullable LegoService legoService, @Nullable InputFormatCombined oldValue, @Nullable InputFormatCombined newValue) {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceDidUpdateInputFormatCombined, WrapperSerialization.serializeServiceInputFormatCombinedChange(legoService, oldValue, newValue));
    }

    /**
     * If adding CommandID fails, the error is logged and Unity still receives the service data
     * without the ID.
     */
    @Override
    public void didReachBufferFullAndDiscardedCommand(@Nullable LegoService legoService, int commandID) {
        JSONObject serializedCommandFeedback = WrapperSerialization.serializeService(legoService, true);
        try {
            serializedCommandFeedback.put("CommandID", commandID);
        } catch (JSONException e) {
            LDSDKLogger.e("Error occurred when trying to serialize command feedback!");
        }

        unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceDidReachBufferFullAndDiscardedCommandID, serializedCommandFeedback);
    }

    @Override
    public void didBecomeReadyForNewCommand(@Nullable LegoService legoService) {
        unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceDidBecomeReadyForNewCommandForService, WrapperSerialization.serializeService(legoService, true));
    }

    /**
     * Sends CommandID and Completed with the service data. As above, a JSON failure is logged and
     * the partial object is still sent.
     */
    @Override
    public void didCompleteCommand(@Nullable LegoService legoService, int commandID, boolean completed) {
        LDSDKLogger.d("Calling did complete command for ID: " + commandID);
        JSONObject serializedService = WrapperSerialization.serializeService(legoService, true);
        try {
            serializedService.put("CommandID", commandID);
            serializedService.put("Completed", completed);
        } catch (JSONException e) {
            LDSDKLogger.e("Error occurred when trying to serialize command feedback!");
        }

        unityInvoker.invokeMethod(UnitySDKCallbacks.LEServiceDidCompleteCommandID, serializedService);
    }

    /**
     * Lazy holder for the single instance; the class is initialized on first access, so
     * construction happens once.
     */
    private static class Holder {
        static final LegoServiceWrapperImpl INSTANCE = new LegoServiceWrapperImpl();
    }
}
