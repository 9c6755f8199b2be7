/*
 * Bridges SDK device objects and a Unity-side layer in both directions. Incoming messages for the
 * "LEGODevice" handler are matched to a device by the DeviceID in their body, using the device
 * manager wrapper. They are then dispatched on command name to device setters. Device callback
 * events go the other way: each is turned into a JSON body and sent through UnityInvoker by
 * sendCommand under the same handler name. One shared instance serves both roles.
 */
package dk.alnolin.devicesdk.unity;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.bluetooth.V3.messages.ErrorType;
import dk.alnolin.devicesdk.bluetooth.V3.messages.HubAlert;
import dk.alnolin.devicesdk.bluetooth.V3.messages.LegoMessageType;
import dk.alnolin.devicesdk.device.DeviceCallbackListener;
import dk.alnolin.devicesdk.device.DeviceInfo;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;

import org.json.JSONException;
import org.json.JSONObject;

public class LegoDeviceWrapperImpl implements LegoMessageFromUnityHandler, DeviceCallbackListener
{
	/**
	 * Name used both to route incoming messages to this handler (getHandlerName) and to tag every
	 * outgoing event (sendCommand).
	 */
	private static String LEGODeviceCommandHandler = "LEGODevice";

	/**
	 * Command names of outgoing events, one per device callback below.
	 */
	private static String DeviceDidAddServiceCommandName = "DeviceDidAddService";
	private static String DeviceDidRemoveServiceCommandName = "DeviceDidRemoveService";
	private static String DeviceDidChangeNameCommandName = "DeviceDidChangeName";
	private static String DeviceDidFailToAddServiceWithErrorCommandName = "DeviceDidFailToAddServiceWithError";
	private static String DeviceDidUpdateBatteryLevelCommandName = "DeviceDidUpdateBatteryLevel";
	private static String DidUpdateAlertTypeCommandName = "DidUpdateAlertType";
	private static String DeviceDidUpdateDeviceInfoCommandName = "DeviceDidUpdateDeviceInfo";
	private static String DidChangeConnectedNetworkIDCommandName = "DidChangeConnectedNetworkID";
	private static String DidUpdateRSSIValueCommandName = "DidUpdateRSSIValue";
	private static String DidUpdateHubCalculatedRSSIValueCommandName = "DidUpdateHubCalculatedRSSIValue";
	private static String DeviceWillSwitchOffCommandName = "DeviceWillSwitchOff";
	private static String DeviceWillDisconnectCommandName = "DeviceWillDisconnect";
	private static String DeviceWillGoIntoBootModeCommandName = "DeviceWillGoIntoBootMode";
	private static String DeviceDidExperienceErrorTypeCommandName = "DeviceDidExperienceErrorType";
	private static String DeviceDidChangeButtonStateCommandName = "DeviceDidChangeButtonState";

	/**
	 * Command names accepted by handleMessage; matching uses String.equals, so it is exact and
	 * case-sensitive.
	 */
	private static String UpdateDeviceName = "UpdateDeviceName";
	private static String EnableValueUpdate = "EnableValueUpdate";
	private static String ValueUpdate = "ValueUpdate";
	private static String ValueReset = "ValueReset";
	private static String ActivateBusyIndication = "ActivateBusyIndication";
	private static String SetConnectedNetworkID = "SetConnectedNetworkID";

	/**
	 * Also accepted by handleMessage, and the only command that puts a result into the reply.
	 */
	private static String CompatibleProtocolSpecificationEnabledCommandName = "CompatibleProtocolSpecificationEnabledCommandName";

	/**
	 * Returns the one shared instance; the nested Holder class is initialized on first call, so
	 * the object is built lazily and only once.
	 */
	@NonNull
	public static LegoDeviceWrapperImpl getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * Private so that getInstance is the only way to obtain the object.
	 */
	private LegoDeviceWrapperImpl() {
	}

	@Override
	public String getHandlerName() {
		return LEGODeviceCommandHandler;
	}

	@Override
	public JSONObject handleMessage(LegoUnitySDKMessage message)
	{
		// Stays null for every command except CompatibleProtocolSpecificationEnabledCommandName,
		// so callers get null for setter commands, unknown commands and lookup failures.
		JSONObject returnValue = null;
		String deviceID;
		// A body without a DeviceID string makes getString throw; the message is then logged and
		// dropped with a null result before any device lookup.
		try {
			JSONObject messageBody = message.messageBody;
			deviceID = messageBody.getString("DeviceID");
		} catch (JSONException e) {
			LDSDKLogger.e("Error occurred when trying to serialize deserialize message body!");
			return returnValue;
		}

		// Null when the manager wrapper knows no device with this ID; then no command runs and
		// only an error is logged.
		LegoDevice dev = LegoDeviceManagerWrapperImpl.getInstance().getDevice(deviceID);

		if (dev != null) {
			if (message.commandName.equals(UpdateDeviceName)) {
				String deviceName = message.requiredValueForKey("Value");
				dev.setName(deviceName);
			} else if (message.commandName.equals(EnableValueUpdate)) {
				// EnableValueUpdate reads two keys: "Value" for on or off and "Type", whose
				// integer is mapped to the enum by fromInteger.
				boolean enable = message.requiredBooleanForKey("Value");
				int type = message.requiredIntegerForKey("Type");
				LegoDevice.DeviceValueEnableUpdateType enableUpdateType = LegoDevice.DeviceValueEnableUpdateType.fromInteger(type);
				dev.enableValueUpdates(enable, enableUpdateType);
			} else if (message.commandName.equals(ValueUpdate)) {
				int type = message.requiredIntegerForKey("Type");
				LegoDevice.DeviceValueUpdateType updateType = LegoDevice.DeviceValueUpdateType.fromInteger(type);
				dev.updateValue(updateType);
			} else if (message.commandName.equals(ValueReset)) {
				int type = message.requiredIntegerForKey("Type");
				LegoDevice.DeviceValueResetType resetType = LegoDevice.DeviceValueResetType.fromInteger(type);
				dev.resetValue(resetType);
			} else if (message.commandName.equals(ActivateBusyIndication)) {
				boolean active = message.requiredBooleanForKey("Value");
				dev.activateBusyIndication(active);
			} else if (message.commandName.equals(SetConnectedNetworkID)) {
				// SetConnectedNetworkID takes the new ID from "Value", not "Type".
				int networkId = message.requiredIntegerForKey("Value");
				dev.setNetworkId(networkId);
			} else if (message.commandName.equals(CompatibleProtocolSpecificationEnabledCommandName)) {
				// The reply holds only the integer value of the device's compatible protocol
				// specification, as {"CompatibleProtocolSpecification": n}; if put throws, the
				// still-empty object is returned.
				returnValue = new JSONObject();
				try {
					returnValue.put("CompatibleProtocolSpecification", dev.getCompatibleProtocolSpecification().getValue());
				} catch (JSONException e) {
					LDSDKLogger.e("Could not handle message with command name: " + message.commandName, e);
				}
			} else {
				LDSDKLogger.w("Did not recognize command name " + message.commandName);
			}
		} else {
			LDSDKLogger.e("Failed to find device with ID " + deviceID);
		}

		return returnValue;
	}

	@Override
	public void didUpdateDeviceInfo(LegoDevice device, DeviceInfo deviceInfo, LDSDKError error) {
		// Unity is sent the whole serialized device under DeviceDidUpdateDeviceInfo.
		sendCommand(DeviceDidUpdateDeviceInfoCommandName,
				WrapperSerialization.serializeDevice(device));
	}

	@Override
	public void didChangeName(LegoDevice device, String oldName, String newName) {
		sendCommand(DeviceDidChangeNameCommandName,
				WrapperSerialization.serializeDeviceNameChange(device, oldName, newName));
	}

	@Override
	public void didChangeNetworkID(LegoDevice device, int oldNetworkID, int newNetworkID) {
		try {
			// Body keys: DeviceID, the previous network ID under "Type" and the new one under
			// "Active".
			JSONObject obj = new JSONObject()
					.put("DeviceID", device.getDeviceID())
					.put("Type", oldNetworkID)
					.put("Active", newNetworkID);

			sendCommand(DidChangeConnectedNetworkIDCommandName, obj);
		} catch (JSONException e) {
			LDSDKLogger.e("Error when trying to send command: " + DidChangeConnectedNetworkIDCommandName);
		}
	}

	@Override
	public void didChangeButtonState(LegoDevice device, boolean buttonState) {
		sendCommand(DeviceDidChangeButtonStateCommandName,
				WrapperSerialization.serializeDeviceButtonStateChange(device, buttonState));
	}

	@Override
	public void didUpdateBatteryLevel(LegoDevice device, int newBatteryLevel) {
		sendCommand(DeviceDidUpdateBatteryLevelCommandName,
				WrapperSerialization.serializeDeviceBatteryLevel(device, newBatteryLevel));
	}

	@Override
	public void didUpdateAlertType(LegoDevice device, HubAlert alertType, boolean isAlerting) {

		try {
			// "Type" carries the numeric HubAlert value and "Active" whether that alert is
			// currently raised.
			JSONObject obj = new JSONObject()
					.put("DeviceID", device.getDeviceID())
					.put("Type", alertType.getValue())
					.put("Active", isAlerting);

			sendCommand(DidUpdateAlertTypeCommandName, obj);
		} catch (JSONException e) {
			LDSDKLogger.e("Error when trying to send command: " + DidUpdateAlertTypeCommandName);
		}
	}

	@Override
	public void didUpdateRSSIValue(LegoDevice device, int rssiValue) {

		try {
			// The signal strength is forwarded unchanged under "Value", next to the device ID.
			JSONObject object = new JSONObject()
					.put("DeviceID", device.getDeviceID())
					.put("Value", rssiValue);

			sendCommand(DidUpdateRSSIValueCommandName, object);
		} catch (JSONException e) {
			LDSDKLogger.e("Error when trying to send command: " + DidUpdateRSSIValueCommandName);
		}
	}

	@Override
	public void didUpdateHubCalculatedRSSIValue(LegoDevice device, int hubCalculatedRSSIValue) {
		try {
			JSONObject object = new JSONObject()
					.put("DeviceID", device.getDeviceID())
					.put("Value", hubCalculatedRSSIValue);

			sendCommand(DidUpdateHubCalculatedRSSIValueCommandName, object);
		} catch (JSONException e) {
			LDSDKLogger.e("Error when trying to send command: " + DidUpdateHubCalculatedRSSIValueCommandName);
		}
	}

	@Override
	public void didAddService(LegoDevice device, LegoService service) {
		// Registering the service wrapper before notifying Unity means later callbacks from this
		// service are forwarded as well.
		service.registerCallbackListener(LegoServiceWrapperImpl.getInstance());
		sendCommand(DeviceDidAddServiceCommandName,
				WrapperSerialization.serializeService(service, false));
	}

	@Override
	public void didRemoveService(LegoDevice device, LegoService service) {
		// Unregistering stops service callbacks for a service Unity is told has gone; the same
		// serialization as on add is sent.
		service.unregisterCallbackListener(LegoServiceWrapperImpl.getInstance());
		sendCommand(DeviceDidRemoveServiceCommandName,
				WrapperSerialization.serializeService(service, false));
	}

	@Override
	public void didFailToAddServiceWithError(LegoDevice device, LDSDKError error) {
		sendCommand(DeviceDidFailToAddServiceWithErrorCommandName,
				WrapperSerialization.serializeDevice(device));
	}

	@Override
	public void didExperienceError(LegoDevice device, ErrorType errorType, String description, LegoMessageType messageType) {

		try {
			// Error body: device ID, the description text, and the numeric message type and error
			// type values.
			JSONObject obj = new JSONObject()
					.put("DeviceID", device.getDeviceID())
					.put("ErrorMessage", description)
					.put("MessageType", messageType.getValue())
					.put("ErrorType", errorType.getValue());

			sendCommand(DeviceDidExperienceErrorTypeCommandName, obj);
		} catch (JSONException e) {
			LDSDKLogger.e("Error when trying to send command: " + DeviceDidExperienceErrorTypeCommandName);
		}
	}

	@Override
	public void deviceWillSwitchOff(LegoDevice device) {
		try {
			// The three "will" events (switch off, disconnect, boot mode) send a body holding only
			// the device ID.
			JSONObject obj = new JSONObject().put("DeviceID", device.getDeviceID());
			sendCommand(DeviceWillSwitchOffCommandName, obj);
		} catch (JSONException e) {
			LDSDKLogger.e("Error when trying to send command: " + DeviceWillSwitchOffCommandName);
		}
	}

	@Override
	public void deviceWillDisconnect(LegoDevice device) {
		try {
			JSONObject obj = new JSONObject().put("DeviceID", device.getDeviceID());
			sendCommand(DeviceWillDisconnectCommandName, obj);
		} catch (JSONException e) {
			LDSDKLogger.e("Error when trying to send command: " + DeviceWillDisconnectCommandName);
		}
	}

	@Override
	public void deviceWillGoIntoBootMode(LegoDevice device) {
		try {
			JSONObject obj = new JSONObject().put("DeviceID", device.getDeviceID());
			sendCommand(DeviceWillGoIntoBootModeCommandName, obj);
		} catch (JSONException e) {
			LDSDKLogger.e("Error when trying to send command: " + DeviceWillGoIntoBootModeCommandName);
		}
	}

	/**
	 * Wraps the body with the fixed handler name and hands it to UnityInvoker; every outgoing
	 * event in this class passes through here.
	 */
	private void sendCommand(String commandName, JSONObject messageBody) {
		LegoUnitySDKMessage message = LegoUnitySDKMessage.newInstance(LEGODeviceCommandHandler, commandName, messageBody);
		UnityInvoker.getInstance().sendMessageToUnity(message);
	}

	/**
	 * The JVM runs this class's static initializer once, on first access from getInstance, which
	 * creates the single instance.
	 */
	private static class Holder {
		static final LegoDeviceWrapperImpl INSTANCE = new LegoDeviceWrapperImpl();
	}
}
