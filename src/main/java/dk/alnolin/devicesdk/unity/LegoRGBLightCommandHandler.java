/*
 * Forwards light commands from Unity to an RGBLight: set a color from a serialized color object,
 * set a color by index, switch off, or return to the default color. The public method accepts only
 * the handler name RGBLight and then dispatches on the command name. The shared
 * ExecuteImmediately, RequestFeedback and CommandID values are passed to every call.
 */
package dk.alnolin.devicesdk.unity;

import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.RGBLight;

import org.json.JSONObject;

class LegoRGBLightCommandHandler {

    private static String RGBLightCommandHandler = "RGBLight";

    // Command names
    private static String SetColorCommandName = "SetColor";
    private static String SetColorIndexCommandName = "SetColorIndex";
    private static String SwitchOffCommandName = "SwitchOff";
    private static String SetColorToDefaultCommandName = "SetDefaultColor";

    // Keys for data in JSONObject
    private static String ColorKey = "RGBColor";
    private static String ColorIndexKey = "ColorIndex";

    /**
     * commandHandler must be non-null, since equals is called on it.
     */
    public static boolean isCommandHandlerFor(String commandHandler) {
        return commandHandler.equals(RGBLightCommandHandler);
    }

    static void handleCommandName(String commandName, String commandHandler, RGBLight service, JSONObject jsonDic) {
        if (isCommandHandlerFor(commandHandler)) {
            handleCommandName(commandName, service, jsonDic);
        } else {
            LDSDKLogger.e("Cannot handle commands for handler " + commandHandler);
        }
    }

    private static void handleCommandName(String commandName, RGBLight rgbLight, JSONObject jsonDic) {
        // These values are read before dispatch, so their keys are looked up for every command
        // name.
        Boolean executeImmediately = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.EXECUTE_IMMEDIATELY_KEY, jsonDic);
        Boolean requestFeedback = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.REQUEST_FEEDBACK_KEY, jsonDic);
        Integer commandID = LegoCommandHelper.requiredIntegerForKey("CommandID", jsonDic);

        if (commandName.equals(SetColorCommandName)) {
            // The RGBColor entry is fetched as a JSON object and turned into a color by
            // WrapperSerialization.deserializeColor before the call.
            rgbLight.setColor(WrapperSerialization.deserializeColor(LegoCommandHelper.requiredObjectForKey(ColorKey, jsonDic)), executeImmediately, requestFeedback, commandID);
        } else if (commandName.equals(SetColorIndexCommandName)) {
            rgbLight.setColorIndex(LegoCommandHelper.requiredIntegerForKey(ColorIndexKey, jsonDic), executeImmediately, requestFeedback, commandID);
        } else if (commandName.equals(SwitchOffCommandName)) {
            // Switching off and restoring the default color read no keys beyond the three shared
            // values.
            rgbLight.switchOff(executeImmediately, requestFeedback, commandID);
        } else if (commandName.equals(SetColorToDefaultCommandName)) {
            rgbLight.switchToDefaultColor(executeImmediately, requestFeedback, commandID);
        }
    }

}
