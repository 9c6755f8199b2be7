/*
 * Runs three-axis tilt sensor commands given as JSON. Once the handler name matches
 * "ThreeAxisTiltSensor", it reads the shared execute, feedback and command ID fields, then the
 * fields for the chosen command, and calls the matching TiltSensorThreeAxis method. Unknown
 * command names are logged.
 */
package dk.alnolin.devicesdk.unity;

import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.TiltSensorThreeAxis;

import org.json.JSONObject;

class LegoTiltSensorThreeAxisCommandHandler {
    /**
     * Handler name, command names and JSON field keys; all matching is exact and case-sensitive.
     */
    private static String ThreeAxisTiltSensorCommandHandler = "ThreeAxisTiltSensor";
    private static String PresetImpactCount = "PresetImpactCount";
    private static String ConfigureImpactThresholdHoldOff = "ConfigureImpactThresholdHoldOff";
    private static String ConfigureOrientation = "ConfigureOrientation";
    private static String CountKey="Count";
    private static String ThresholdKey="Threshold";
    private static String HoldOffKey="HoldOff";
    private static String OrientationKey="Orientation";

    static boolean isCommandHandlerFor(String commandHandler) {
        return commandHandler.equals(ThreeAxisTiltSensorCommandHandler);
    }

    /**
     * Guards the private overload so that only the matching handler name reaches the sensor.
     */
    static void handleCommandName(String commandName, String commandHandler, TiltSensorThreeAxis tiltSensor, JSONObject jsonDic) {
        if (isCommandHandlerFor(commandHandler)) {
            handleCommandName(commandName, tiltSensor, jsonDic);
        } else {
            LDSDKLogger.e("Cannot handle commands for handler " + commandHandler);
        }
    }

    private static void handleCommandName(String commandName, TiltSensorThreeAxis tiltSensor, JSONObject jsonDic) {
        // Read before the command name is checked, so every message to this handler reads these
        // keys.
        Boolean executeImmediately = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.EXECUTE_IMMEDIATELY_KEY, jsonDic);
        Boolean requestFeedback = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.REQUEST_FEEDBACK_KEY, jsonDic);
        Integer commandID = LegoCommandHelper.requiredIntegerForKey("CommandID", jsonDic);

        if (commandName.equals(PresetImpactCount)) {
            int count = LegoCommandHelper.requiredIntegerForKey(CountKey, jsonDic);
            tiltSensor.presetImpactCount(count, executeImmediately, requestFeedback, commandID);
        } else if (commandName.equals(ConfigureImpactThresholdHoldOff)) {
            // ConfigureImpactThresholdHoldOff reads two integers, Threshold then HoldOff, and
            // passes them in that order.
            int threshold = LegoCommandHelper.requiredIntegerForKey(ThresholdKey, jsonDic);
            int holdoff = LegoCommandHelper.requiredIntegerForKey(HoldOffKey, jsonDic);
            tiltSensor.configureImpactThresholdHoldOff(threshold, holdoff, executeImmediately, requestFeedback, commandID);
        } else if (commandName.equals(ConfigureOrientation)) {
            int orientation = LegoCommandHelper.requiredIntegerForKey(OrientationKey, jsonDic);
            // The raw Orientation integer becomes an enum through fromInteger before it reaches
            // the sensor.
            tiltSensor.configureOrientation(TiltSensorThreeAxis.TiltSensorThreeAxisOrientation.fromInteger(orientation), executeImmediately, requestFeedback, commandID);
        }  else {
            LDSDKLogger.e("Unknown command name: " + commandName);
        }
    }
}
