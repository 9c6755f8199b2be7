/*
 * Converts SDK objects (devices, services, input formats, values, colors, firmware-flash state and
 * version info) into org.json objects whose key names are read on the Unity side, and converts a
 * color back. Each serializer fills its object inside a try block and logs a JSONException instead
 * of throwing, so a failure returns a partly filled object. The change-event serializers start
 * from the basic form of serializeService and add old and new values. Nested objects that would
 * otherwise be empty get a single placeholder key, because the placeholder text says the
 * Unity-side serializer fails on empty nested dictionaries.
 */
package dk.alnolin.devicesdk.unity;

import android.graphics.Color;
import android.support.annotation.Nullable;

import dk.alnolin.devicesdk.BuildConfig;
import dk.alnolin.devicesdk.LDSDKError;
import dk.alnolin.devicesdk.device.LegoDevice;
import dk.alnolin.devicesdk.device.LegoDeviceManager;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.input_output.V3.InputFormatCombined;
import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.services.Value;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WrapperSerialization {
    /**
     * Fixed strings from BuildConfig, not read from a connected device.
     */
    public static JSONObject serializeSDKVersionInfo() {
        JSONObject json = new JSONObject();
        try{
            json.put("SDKVersion", BuildConfig.SDK_VERSION);
            json.put("SDKBuildNumber", BuildConfig.SDK_BUILD_NUMBER);
            json.put("SDKCommit", BuildConfig.SDK_GIT_HEAD_HASH);
            json.put("V2FirmwareVersion", BuildConfig.SDK_TESTED_WITH_V2_FIRMWARE_VERSION);
            json.put("V3FirmwareVersion", BuildConfig.SDK_TESTED_WITH_V3_FIRMWARE_VERSION);
        }catch(JSONException e){
            LDSDKLogger.e("Error occurred when trying to serialize SDK version info!");
        }
        return json;
    }

    /**
     * Builds the nested device-info object first, then the outer object that embeds it. The two
     * try blocks are separate, so a failure inside device info still lets the outer fields be
     * written.
     */
    public static JSONObject serializeDevice(LegoDevice device) {
        JSONObject deviceInfoJson = new JSONObject();
        try {
            // Each revision, name and address goes through objectToString so that a null value
            // becomes "" rather than a missing key, because org.json's put with a null value
            // removes the key.
            deviceInfoJson.put("FirmwareRevision",WrapperUtils.objectToString(device.getDeviceInfo().getFirmwareRevision()));
            deviceInfoJson.put("HardwareRevision", WrapperUtils.objectToString(device.getDeviceInfo().getHardwareRevision()));
            deviceInfoJson.put("SoftwareRevision", WrapperUtils.objectToString(device.getDeviceInfo().getSoftwareRevision()));
            deviceInfoJson.put("ManufacturerName", WrapperUtils.objectToString(device.getDeviceInfo().getManufacturerName()));
            deviceInfoJson.put("RadioFirmwareVersion", WrapperUtils.objectToString(device.getDeviceInfo().getRadioFirmwareVersion()));
            deviceInfoJson.put("BatteryType", WrapperUtils.objectToString(device.getDeviceInfo().getBatteryType()));
            deviceInfoJson.put("WirelessProtocolVersion", WrapperUtils.objectToString(device.getDeviceInfo().getWirelessProtocolVersion()));
            deviceInfoJson.put("PrimaryMACAddress", WrapperUtils.objectToString(device.getDeviceInfo().getPrimaryMACAddress()));
            deviceInfoJson.put("SecondaryMACAddress", WrapperUtils.objectToString(device.getDeviceInfo().getSecondaryMacAddress()));
        }catch(JSONException e){
            LDSDKLogger.e("Error occurred when trying to serialize device info!");
        }

        JSONObject deviceJson = new JSONObject();
        try{
            deviceJson.put("DeviceName", WrapperUtils.objectToString(device.getName()));
            deviceJson.put("DeviceID",device.getDeviceID());
            deviceJson.put("DeviceInfo",deviceInfoJson);
            deviceJson.put("ButtonPressed",device.isButtonPressed());
            // A null battery level is sent as 0; for example, level 85 is sent as 85 and an unset
            // level is sent as 0.
            deviceJson.put("BatteryLevel",device.getBatteryLevel() != null ? device.getBatteryLevel().intValue() : 0);
            // This is sent as the enum ordinal, so reordering the connect-state constants changes
            // the numbers Unity receives.
            deviceJson.put("ConnectedState",device.getConnectState().ordinal());
            // The system type is split into two numeric fields: the system-type code and the
            // device number.
            deviceJson.put("SystemType",device.getSystemType().systemType().getValue());
            deviceJson.put("DeviceNumber",device.getSystemType().deviceNumber());
            deviceJson.put("HubKind",device.getHubKind());
            deviceJson.put("IsBootLoader",device.isBootLoader());

            deviceJson.put("NetworkID", device.getNetworkId());
        }catch(JSONException e){
            LDSDKLogger.e("Error occurred when trying to serialize device!");
        }

        return deviceJson;
    }

    public static JSONObject serializeFlashFirmwareState(LegoDeviceManager.FlashFirmwareState flashState, LDSDKError lastError) {
        JSONObject json = new JSONObject();
        try{
            json.put("State",flashState.getValue());
            // StatusCode and StatusDescription appear only when there is an error, so the Unity
            // side must treat both keys as optional. A null message is sent as "".
            if (lastError != null) {
                json.put("StatusCode", lastError.getErrorCode().getValue());
                json.put("StatusDescription", lastError.getMessage() != null ? lastError.getMessage() : "");
            }
        }catch(JSONException e){
            LDSDKLogger.e("Error occurred when trying to serialize flash firmware state!");
        }
        return json;
    }

    /**
     * Keeps the list order and serializes each device separately through serializeDevice; an empty
     * list gives an empty array.
     */
    public static JSONArray serializeDevices(List<? extends LegoDevice> devices) {
        JSONArray serializedDevices = new JSONArray();
        for (LegoDevice device : devices) {
            serializedDevices.put(serializeDevice(device));
        }
        return serializedDevices;
    }

    /**
     * Both names pass through objectToString, so a null old name is sent as "".
     */
    public static JSONObject serializeDeviceNameChange(LegoDevice device, String oldNameValue, String nameValue) {

        JSONObject deviceJson = new JSONObject();
        try{
            deviceJson.put("DeviceID",device.getDeviceID());
            deviceJson.put("OldDeviceName", WrapperUtils.objectToString(oldNameValue));
            deviceJson.put("DeviceName", WrapperUtils.objectToString(nameValue));

        }catch (JSONException e){
            LDSDKLogger.e("Error occurred when trying to serialize device!");
        }

        return deviceJson;
    }

    /**
     * Sends the button state from the argument, not from device.isButtonPressed().
     */
    public static JSONObject serializeDeviceButtonStateChange(LegoDevice device, boolean isButtonPressedValue){
        JSONObject deviceJson = new JSONObject();
        try{
            deviceJson.put("DeviceID",device.getDeviceID());
            deviceJson.put("ButtonState",isButtonPressedValue);
        }catch(JSONException e){
            LDSDKLogger.e("Error occurred when trying to serialize button state!");
        }
        return deviceJson;
    }

    /**
     * Takes the level from the argument, not from device.getBatteryLevel() as serializeDevice
     * does, so the null-to-0 rule does not apply here.
     */
    public static JSONObject serializeDeviceBatteryLevel(LegoDevice device, int batteryLevelValue){
        JSONObject deviceJson = new JSONObject();
        try{
            deviceJson.put("DeviceID",device.getDeviceID());
            deviceJson.put("BatteryLevel",batteryLevelValue);

        }catch(JSONException e){
            LDSDKLogger.e("Error occurred when trying to serialize battery level!");
        }
        return deviceJson;
    }

    public static JSONObject serializeDeviceLowVoltage(LegoDevice device, boolean lowVoltAlertValue){
        JSONObject deviceJson = new JSONObject();
        try{
            deviceJson.put("DeviceID",device.getDeviceID());
            deviceJson.put("LowVoltageState",lowVoltAlertValue);
        }catch(JSONException e){
            LDSDKLogger.e("Error occurred when trying to serialize low voltage!");
        }
        return deviceJson;
    }

    /**
     * Sends only the error's message text. The error code is left out, unlike
     * serializeFlashFirmwareState.
     */
    public static JSONObject serializeDeviceError(LegoDevice device, LDSDKError error){
        JSONObject deviceJson = new JSONObject();
        try{
            deviceJson.put("DeviceID",device.getDeviceID());
            deviceJson.put("Error",WrapperUtils.objectToString(error.getMessage()));
        }catch(JSONException e){
            LDSDKLogger.e("Error occurred when trying to serialize device error!");
        }
        return deviceJson;
    }

    /**
     * A null format yields an object that holds only the placeholder key.
     */
    public static JSONObject serializeInputFormat(InputFormat inputFormat){
        JSONObject inputFormatJSON = new JSONObject();
        if (inputFormat != null) {
            //put properties
            try{
                inputFormatJSON.put("Revision",inputFormat.getRevision());
                inputFormatJSON.put("PortID",inputFormat.getPortID());
                // Type and Unit are sent as their numeric getValue codes, not as names.
                inputFormatJSON.put("Type",inputFormat.getType().getValue());
                inputFormatJSON.put("Mode",inputFormat.getMode());
                inputFormatJSON.put("DeltaInterval",inputFormat.getDeltaInterval());
                inputFormatJSON.put("Unit",inputFormat.getUnit().getValue());
                inputFormatJSON.put("NotificationsEnabled",inputFormat.isNotificationsEnabled());
            }catch(JSONException e){
                LDSDKLogger.e("Error occurred when trying to serialize input format!");
            }
        } else {
            try {
                inputFormatJSON.put("XXX", "JSONSerializer in the Unity wrapper fails on nested empty dictionaries");
            }catch(JSONException e){
                LDSDKLogger.e("Error occurred when trying to serialize empty input format!");
            }
        }
        return inputFormatJSON;
    }

    /**
     * Follows the same rule as serializeInputFormat: a null argument yields only the placeholder
     * key.
     */
    public static JSONObject serializeInputFormatCombined(InputFormatCombined inputFormatCombined) {
        JSONObject inputFormatCombinedJSON = new JSONObject();
        if (inputFormatCombined != null) {
            //put properties
            try{
                inputFormatCombinedJSON.put("PortID", inputFormatCombined.portID());
                inputFormatCombinedJSON.put("CombinationIndex", inputFormatCombined.combinationIndex());
                inputFormatCombinedJSON.put("MultiUpdateEnabled", inputFormatCombined.multiUpdateEnabled());
                // The mode/dataset combinations are copied into a JSONArray so that Unity receives
                // them as a list.
                inputFormatCombinedJSON.put("ModeDataSetCombinations",new JSONArray(inputFormatCombined.modeDataSetCombinations()));
            }catch(JSONException e){
                LDSDKLogger.e("Error occurred when trying to serialize input format combined!");
            }
        } else {
            try {
                inputFormatCombinedJSON.put("XXX", "JSONSerializer in the Unity wrapper fails on nested empty dictionaries");
            }catch(JSONException e){
                LDSDKLogger.e("Error occurred when trying to serialize empty input format!");
            }
        }
        return inputFormatCombinedJSON;
    }

    /**
     * With the flag set to true, only DeviceID and PortID are written, and every change-event
     * serializer below uses this form. With the flag set to false, it writes the service name,
     * both input formats, the connect info, a placeholder attached-mode object and the device ID.
     */
    public static JSONObject serializeService(LegoService service, boolean basicServiceInfoOnlyFlag){
        JSONObject serviceJSON = new JSONObject();
        if(basicServiceInfoOnlyFlag){
            try{
                serviceJSON.put("DeviceID",service.getDevice().getDeviceID());
                serviceJSON.put("PortID",service.getConnectInfo().getPortID());
            }catch(JSONException e){
                LDSDKLogger.e("Error occurred when trying to serialize service basic info!");
            }
        }else{
            //Embedded serialized connect info
            JSONObject connectInfoJSON = new JSONObject();
            try{
                connectInfoJSON.put("PortID",service.getConnectInfo().getPortID());
                // The hardware and firmware versions go out under the keys HardwareRevision and
                // SoftwareRevision, the same names used in device info. A null version becomes "".
                connectInfoJSON.put("HardwareRevision",WrapperUtils.objectToString(service.getConnectInfo().getHardwareVersion()));
                connectInfoJSON.put("SoftwareRevision",WrapperUtils.objectToString(service.getConnectInfo().getFirmwareVersion()));
                connectInfoJSON.put("Type",service.getConnectInfo().getType().getValue());
                connectInfoJSON.put("HubIndex", service.getConnectInfo().getHubIndex());
                connectInfoJSON.put("PortID1",service.getConnectInfo().getPortID1());
                connectInfoJSON.put("PortID2",service.getConnectInfo().getPortID2());
                connectInfoJSON.put("VirtualConnection", service.getConnectInfo().isVirtualConnection());
            }catch(JSONException e){
                LDSDKLogger.e("Error occurred when trying to serialize service connect info!");
            }
            //Embedded serialized attached mode information
            JSONObject attachedIOModeInfoJSON = new JSONObject();
            // No attached-mode data is serialized, so this object only ever holds the placeholder.
            try {
                attachedIOModeInfoJSON.put("XXX", "JSONSerializer in the Unity wrapper fails on nested empty dictionaries");
            }catch(JSONException e){
                LDSDKLogger.e("Error occurred when trying to serialize service attached mode information!");
            }

            //Write items
            try{
                serviceJSON.put("ServiceName",service.getServiceName());
                // Both the default and the current input format pass through serializeInputFormat,
                // so a null format still gives a non-empty nested object.
                serviceJSON.put("DefaultInputFormat", serializeInputFormat(service.getDefaultInputFormat()));
                serviceJSON.put("InputFormat", serializeInputFormat(service.getInputFormat()));
                serviceJSON.put("IsInternalService",service.isInternalService());
                serviceJSON.put("ConnectInfo",connectInfoJSON);
                serviceJSON.put("AttachedIOModeInformation",attachedIOModeInfoJSON);
                serviceJSON.put("DeviceID",service.getDevice().getDeviceID());
            }catch(JSONException e){
                LDSDKLogger.e("Error occurred when trying to serialize service connect extended service info!");
            }
        }

        return serviceJSON;
    }

    /**
     * Adds OldValue and NewValue to the basic service object. A null Value gives an empty object,
     * because serializeValue writes nothing for null.
     */
    public static JSONObject serializeServiceValueDataChange(LegoService service, Value valueData, Value newValueData){
        JSONObject serviceJSON = serializeService(service,true);
        try{
            serviceJSON.put("OldValue",serializeValue(valueData));
            serviceJSON.put("NewValue",serializeValue(newValueData));
        }catch(JSONException e){
            LDSDKLogger.e("Error occurred when trying to serialize service value data on change!");
        }
        return serviceJSON;
    }

    /**
     * Adds the old and new formats to the basic service object; a null format on either side
     * becomes a placeholder object.
     */
    public static JSONObject serializeServiceInputFormatChange(LegoService service, InputFormat inputFormat, InputFormat newInputFormat) {
        JSONObject serviceJSON = serializeService(service, true);
        try {
            serviceJSON.put("OldInputFormat", serializeInputFormat(inputFormat));
            serviceJSON.put("NewInputFormat", serializeInputFormat(newInputFormat));
        } catch (JSONException e) {
            LDSDKLogger.e("Could not add old Input Format to serialized data!");
        }
        return serviceJSON;
    }


    /**
     * Same shape as the input-format change, but built with serializeInputFormatCombined under the
     * keys OldInputFormatCombined and NewInputFormatCombined.
     */
    public static JSONObject serializeServiceInputFormatCombinedChange(LegoService service, InputFormatCombined oldInputFormatCombined, InputFormatCombined newInputFormatCombined) {
        JSONObject serviceJSON = serializeService(service,true);
        try {
            serviceJSON.put("OldInputFormatCombined", serializeInputFormatCombined(oldInputFormatCombined));
            serviceJSON.put("NewInputFormatCombined", serializeInputFormatCombined(newInputFormatCombined));
        } catch (JSONException e) {
            LDSDKLogger.e("Could not add old Input Format to serialized data!");
        }
        return serviceJSON;
    }

    public static JSONObject serializeValue(Value value){
        JSONObject valueJSON = new JSONObject();
        if(value != null) {
            try {
                // The mode number and name tell Unity which mode the three reading arrays belong
                // to.
                valueJSON.put("ModeNumber", value.modeInformation.number);
                valueJSON.put("ModeName", value.modeInformation.name);


                // The raw, percent and SI readings are each copied into a JSON array in their
                // original order.
                valueJSON.put("RawValues", new JSONArray(value.rawValues));
                valueJSON.put("PctValues", new JSONArray(value.pctValues));
                valueJSON.put("SIValues", new JSONArray(value.SIValues));
            }catch (JSONException e){
                LDSDKLogger.e("Error occurred when trying to serialize Value!");
            }
        }
        return valueJSON;
    }

    /**
     * Scales each 0–255 channel to 0.0–1.0. For example, red 255 becomes 1.0 and red 128 becomes
     * about 0.502. Unlike the other serializers, this is an instance method.
     */
    public JSONObject serializeColor(int colorValue) {
        JSONObject colorJSON = new JSONObject();

        //put properties
        try{
            colorJSON.put("R", Color.red(colorValue) / 255.0);
            colorJSON.put("G", Color.green(colorValue) / 255.0);
            colorJSON.put("B", Color.blue(colorValue) / 255.0);
            colorJSON.put("A", Color.alpha(colorValue) / 255.0);
        }catch(JSONException e){
            LDSDKLogger.e("Error occurred when trying to serialize color!");
        }

        return colorJSON;
    }

    /**
     * Wraps the strings in an object with one key; for example, the key "Names" with {"a","b"}
     * gives {"Names":["a","b"]}.
     */
    public static JSONObject serializeArray(String key, String[] values) {
        JSONObject array = new JSONObject();

        //put properties
        try{
            array.put(key, new JSONArray(values));
        }catch(JSONException e){
            LDSDKLogger.e("Error occurred when trying to serialize array!");
        }

        return array;
    }

    @Nullable
    public JSONObject stringToJSONObject(String jsonString) {
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            LDSDKLogger.e("Could not parse string " + jsonString + " to JSONObject!", e);
        }
        return null;
    }

    @Nullable
    public static Integer deserializeColor(JSONObject color) {
        try {
            // A missing R, G or B key makes get throw JSONException, which is logged, and the
            // method then returns null.
            int red = (int) (((Number) color.get("R")).doubleValue() * 255.0);
            int green = (int) (((Number) color.get("G")).doubleValue() * 255.0);
            int blue = (int) (((Number) color.get("B")).doubleValue() * 255.0);

            return Color.rgb(red, green, blue);
        } catch (JSONException e) {
            LDSDKLogger.e("Could not deserialize color from JSON: " + color.toString(), e);
        }
        return null;
    }
}
