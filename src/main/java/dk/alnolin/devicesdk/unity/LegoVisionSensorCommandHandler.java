/*
 * Runs vision sensor commands given as JSON. After the handler name matches "VisionSensor", it
 * reads the shared execute, feedback and command ID fields and then sets a color index, switches
 * off, or switches to the default color.
 */
package dk.alnolin.devicesdk.unity;

import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.VisionSensor;

import org.json.JSONObject;

class LegoVisionSensorCommandHandler {
    private static String VisionSensorCommandHandler = "VisionSensor";
    private static String SetColorIndexCommandID = "SetColorIndex";
    private static String SwitchOffCommandID = "SwitchOff";
    private static String SetColorToDefaultCommandID= "SetDefaultColor";
    private static String ColorIndexKey ="ColorIndex";

    /**
     * Exact match against "VisionSensor", as in the other handlers.
     */
    static boolean isCommandHandlerFor(String commandHandler) {
        return commandHandler.equals(VisionSensorCommandHandler);
    }

    static void handleCommandName(String commandName, String commandHandler, VisionSensor visionSensor, JSONObject jsonDic){
        if (isCommandHandlerFor(commandHandler)){
            handleCommandName(commandName, visionSensor, jsonDic);
        } else {
            LDSDKLogger.e("Cannot handle commands for handler " + commandHandler);
        }
    }

    /**
     * The three shared fields are read before the command name is checked.
     */
    private static void handleCommandName(String commandName, VisionSensor visionSensor, JSONObject jsonDic){
        Boolean executeImmediately = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.EXECUTE_IMMEDIATELY_KEY, jsonDic);
        Boolean requestFeedback = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.REQUEST_FEEDBACK_KEY, jsonDic);
        Integer commandID = LegoCommandHelper.requiredIntegerForKey("CommandID", jsonDic);

        if (commandName.equals(SetColorIndexCommandID)){
            // Reads ColorIndex as an integer and maps it to the enum with fromInteger before the
            // call.
            VisionSensor.VisionSensorColorIndex colorIndex = VisionSensor.VisionSensorColorIndex.fromInteger(LegoCommandHelper.requiredIntegerForKey(ColorIndexKey, jsonDic));
            visionSensor.setVisionSensorColorIndex(colorIndex, executeImmediately, requestFeedback, commandID);
        }
        else if (commandName.equals(SwitchOffCommandID)){
            visionSensor.switchOff(executeImmediately, requestFeedback, commandID);
        }
        else if (commandName.equals(SetColorToDefaultCommandID)){
            visionSensor.switchToDefaultColor(executeImmediately, requestFeedback, commandID);
        }
    }
}
