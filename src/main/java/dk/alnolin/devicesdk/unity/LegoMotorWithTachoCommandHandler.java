/*
 * Routes motor commands coming from Unity to a MotorWithTacho service, choosing between a
 * single-motor command set and a paired virtual-motor command set by the handler name. The public
 * entry point checks the handler name, then hands the command name, the service and the JSON
 * payload to one of two private overloads. Each overload first reads the shared
 * ExecuteImmediately, RequestFeedback and CommandID values, then compares the command name against
 * its own string constants and calls the matching service method with integers taken from the
 * payload. Integer codes for the acceleration profile and the end state are turned into enum
 * values before the call, and unmatched names are logged as errors.
 */
package dk.alnolin.devicesdk.unity;

import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.MotorWithTacho;
import dk.alnolin.devicesdk.services.VirtualMotorWithTacho;

import org.json.JSONObject;

class LegoMotorWithTachoCommandHandler {

    /**
     * Handler names compared against the CommandHandler string of an incoming message; the match
     * decides whether the payload is read with single-motor keys or paired virtual-motor keys.
     */
    private static String MotorWithTachoCommandHandler = "MotorWithTacho";
    private static String VirtualMotorWithTachoCommandHandler = "VirtualMotorWithTacho";

    // Command names for regular motor with tacho
    private static String SetEncoderPresetCommandName = "PresetEncoder";
    /**
     * Command names are matched with equals, so they are case-sensitive and must match the
     * CommandName sent from Unity exactly.
     */
    private static String SetAccProfileDurationCommandName = "SetAccProfileDuration";
    private static String SetDecProfileDurationCommandName = "SetDecProfileDuration";
    private static String SetSpeedCommandName = "SetSpeed";
    private static String SetSpeedDegreesCommandName = "SetSpeedDegrees";
    private static String SetSpeedMilliSecondsCommandName = "SetSpeedMilliSeconds";
    private static String SetSpeedPositionCommandName = "SetSpeedPosition";
    private static String SetPowerCommandName = "SetPower";
    private static String BrakeCommandName = "Brake";
    private static String DriftCommandName = "Drift";
    private static String HoldCommandName = "Hold";

    // Command names for virtual motor with tacho
    private static String SetVirtualEncoderPresetCommandName = "PresetVirtualEncoder";
    private static String SetVirtualSpeedCommandName = "SetVirtualSpeed";
    private static String SetVirtualSpeedDegreesCommandName = "SetVirtualSpeedDegrees";
    private static String SetVirtualSpeedMilliSecondsCommandName = "SetVirtualSpeedMilliSeconds";
    private static String SetVirtualSpeedPositionCommandName = "SetVirtualSpeedPosition";
    private static String SetVirtualPowerCommandName = "SetVirtualPower";


    // Keys for data in JSONObject for regular motor with tacho
    private static String PresetKey = "Preset";
    /**
     * Payload keys are looked up in the message's JSON content, and several commands share keys
     * such as Speed, MaxPower, ProfileConfig and EndState.
     */
    private static String DurationKey = "Duration";
    private static String ProfileNoKey = "ProfileNo";
    private static String ProfileConfigKey = "ProfileConfig";
    private static String SpeedKey = "Speed";
    private static String PowerKey = "Power";
    private static String PositionKey = "Position";
    private static String MilliSecondsKey = "MilliSeconds";
    private static String DegreesKey = "Degrees";
    private static String MaxPowerKey = "MaxPower";
    private static String EndStateKey = "EndState";

    // Keys for data in JSONObject for virtual motor with tacho
    private static String Preset1Key = "Preset1";
    /**
     * The numbered keys carry the first and second values that the virtual-motor methods take in
     * place of a single one, for example Speed1 and Speed2 for SetVirtualSpeed.
     */
    private static String Preset2Key = "Preset2";
    private static String Speed1Key = "Speed1";
    private static String Speed2Key = "Speed2";
    private static String Power1Key = "Power1";
    private static String Power2Key = "Power2";
    private static String Position1Key = "Position1";
    private static String Position2Key = "Position2";

    /**
     * True for either of the two handler names; commandHandler must not be null, since equals is
     * called on it.
     */
    static boolean isCommandHandlerFor(String commandHandler) {
        return (
                commandHandler.equals(MotorWithTachoCommandHandler) || commandHandler.equals(VirtualMotorWithTachoCommandHandler)
        );
    }

    /**
     * Unknown handler names are logged and nothing is sent to the motor. When the handler name is
     * VirtualMotorWithTacho, the service must already be a VirtualMotorWithTacho, otherwise the
     * cast below throws ClassCastException.
     */
    static void handleCommandName(String commandName, String commandHandler, MotorWithTacho service, JSONObject jsonDic) {
        if (isCommandHandlerFor(commandHandler)) {
            if (commandHandler.equals(MotorWithTachoCommandHandler)) {
                handleCommandName(commandName, service, jsonDic);
            } else if (commandHandler.equals(VirtualMotorWithTachoCommandHandler)) {
                // The cast selects the virtual overload, because overload resolution uses the
                // static type; without it the single-motor overload would run.
                handleCommandName(commandName, (VirtualMotorWithTacho)service, jsonDic);
            }
        } else {
            LDSDKLogger.e("Cannot handle commands for handler " + commandHandler);
        }
    }

    private static void handleCommandName(String commandName, MotorWithTacho motor, JSONObject jsonDic) {
        // These three values are read before the command name is examined, so they are looked up
        // for every command, including Brake, Drift and names that match nothing.
        Boolean executeImmediately = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.EXECUTE_IMMEDIATELY_KEY, jsonDic);
        Boolean requestFeedback = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.REQUEST_FEEDBACK_KEY, jsonDic);
        Integer commandID = LegoCommandHelper.requiredIntegerForKey("CommandID", jsonDic);

        // Command names are compared in order and only the first match runs; each branch passes
        // the three values read above as its last arguments.
        if (commandName.equals(SetEncoderPresetCommandName)) {
            motor.presetEncoder(LegoCommandHelper.requiredIntegerForKey(PresetKey, jsonDic), executeImmediately, requestFeedback, commandID);
        } else if (commandName.equals(SetAccProfileDurationCommandName)) {
            motor.setAccelerationDuration(LegoCommandHelper.requiredIntegerForKey(DurationKey, jsonDic), LegoCommandHelper.requiredIntegerForKey(ProfileNoKey, jsonDic), executeImmediately, requestFeedback, commandID);
        } else if (commandName.equals(SetDecProfileDurationCommandName)) {
            motor.setDecelerationDuration(LegoCommandHelper.requiredIntegerForKey(DurationKey, jsonDic), LegoCommandHelper.requiredIntegerForKey(ProfileNoKey, jsonDic), executeImmediately, requestFeedback, commandID);
        } else if (commandName.equals(SetSpeedCommandName)) {
            // Arguments are evaluated left to right, so the keys are looked up in the order Speed,
            // MaxPower, ProfileConfig; fromInteger turns the ProfileConfig integer into an
            // acceleration/deceleration profile enum value.
            motor.runWithSpeed(
                    LegoCommandHelper.requiredIntegerForKey(SpeedKey, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(MaxPowerKey, jsonDic),
                    MotorWithTacho.MotorWithTachoAccDecProfileConfiguration.fromInteger(LegoCommandHelper.requiredIntegerForKey(ProfileConfigKey, jsonDic)),
                    executeImmediately, requestFeedback, commandID
            );
        } else if (commandName.equals(SetSpeedDegreesCommandName)) {
            // Speed-for-degrees, speed-for-time and speed-to-position share one shape: a speed,
            // one target value (Degrees, MilliSeconds or Position), MaxPower, the profile, and an
            // EndState integer converted by MotorWithTachoEndState.fromInteger.
            motor.runWithSpeedForDegrees(
                    LegoCommandHelper.requiredIntegerForKey(SpeedKey, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(DegreesKey, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(MaxPowerKey, jsonDic),
                    MotorWithTacho.MotorWithTachoAccDecProfileConfiguration.fromInteger(LegoCommandHelper.requiredIntegerForKey(ProfileConfigKey, jsonDic)),
                    MotorWithTacho.MotorWithTachoEndState.fromInteger(LegoCommandHelper.requiredIntegerForKey(EndStateKey, jsonDic)),
                    executeImmediately, requestFeedback, commandID
            );
        } else if (commandName.equals(SetSpeedMilliSecondsCommandName)) {
            motor.runWithSpeedForTime(
                    LegoCommandHelper.requiredIntegerForKey(SpeedKey, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(MilliSecondsKey, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(MaxPowerKey, jsonDic),
                    MotorWithTacho.MotorWithTachoAccDecProfileConfiguration.fromInteger(LegoCommandHelper.requiredIntegerForKey(ProfileConfigKey, jsonDic)),
                    MotorWithTacho.MotorWithTachoEndState.fromInteger(LegoCommandHelper.requiredIntegerForKey(EndStateKey, jsonDic)),
                    executeImmediately, requestFeedback, commandID
            );
        } else if (commandName.equals(SetSpeedPositionCommandName)) {
            motor.runWithSpeedToPos(
                    LegoCommandHelper.requiredIntegerForKey(SpeedKey, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(PositionKey, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(MaxPowerKey, jsonDic),
                    MotorWithTacho.MotorWithTachoAccDecProfileConfiguration.fromInteger(LegoCommandHelper.requiredIntegerForKey(ProfileConfigKey, jsonDic)),
                    MotorWithTacho.MotorWithTachoEndState.fromInteger(LegoCommandHelper.requiredIntegerForKey(EndStateKey, jsonDic)),
                    executeImmediately, requestFeedback, commandID
            );
        } else if (commandName.equals(SetPowerCommandName)) {
            // Runs with only a Power value; no MaxPower, profile or end state is read.
            motor.runWithPower(LegoCommandHelper.requiredIntegerForKey(PowerKey, jsonDic), executeImmediately, requestFeedback, commandID);
        } else if (commandName.equals(BrakeCommandName)) {
            // Brake and Drift read nothing beyond the three shared values.
            motor.brake(executeImmediately, requestFeedback, commandID);
        } else if (commandName.equals(DriftCommandName)) {
            motor.drift(executeImmediately, requestFeedback, commandID);
        } else if (commandName.equals(HoldCommandName)) {
            // Hold reads MaxPower but no speed or position.
            motor.hold(LegoCommandHelper.requiredIntegerForKey(MaxPowerKey, jsonDic), executeImmediately, requestFeedback, commandID);
        } else {
            // An unrecognised command name is only logged, and no motor method is called.
            LDSDKLogger.e("Unknown command name: " + commandName);
        }
    }

    /**
     * Mirrors the single-motor overload for the virtual pair: the same three shared values are
     * read first, then each command reads paired keys where the single version reads one. This set
     * has no brake, drift, hold or acceleration-duration commands.
     */
    private static void handleCommandName(String commandName, VirtualMotorWithTacho motor, JSONObject jsonDic) {
        Boolean executeImmediately = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.EXECUTE_IMMEDIATELY_KEY, jsonDic);
        Boolean requestFeedback = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.REQUEST_FEEDBACK_KEY, jsonDic);
        Integer commandID = LegoCommandHelper.requiredIntegerForKey("CommandID", jsonDic);

        // Preset1 and Preset2 are passed in that order as the first two arguments of
        // presetEncoder.
        if (commandName.equals(SetVirtualEncoderPresetCommandName)) {
            motor.presetEncoder(
                    LegoCommandHelper.requiredIntegerForKey(Preset1Key, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(Preset2Key, jsonDic),
                    executeImmediately,
                    requestFeedback,
                    commandID
            );
        } else if (commandName.equals(SetVirtualSpeedCommandName)) {
            // Speed1 and Speed2 replace the single Speed, while MaxPower and ProfileConfig use the
            // same keys as the single-motor command.
            motor.runWithSpeed(
                    LegoCommandHelper.requiredIntegerForKey(Speed1Key, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(Speed2Key, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(MaxPowerKey, jsonDic),
                    MotorWithTacho.MotorWithTachoAccDecProfileConfiguration.fromInteger(LegoCommandHelper.requiredIntegerForKey(ProfileConfigKey, jsonDic)),
                    executeImmediately, requestFeedback, commandID
            );
        } else if (commandName.equals(SetVirtualSpeedDegreesCommandName)) {
            // Takes both speeds, then the shared Degrees, MaxPower, profile and end state values.
            motor.runWithSpeedForDegress(
                    LegoCommandHelper.requiredIntegerForKey(Speed1Key, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(Speed2Key, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(DegreesKey, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(MaxPowerKey, jsonDic),
                    MotorWithTacho.MotorWithTachoAccDecProfileConfiguration.fromInteger(LegoCommandHelper.requiredIntegerForKey(ProfileConfigKey, jsonDic)),
                    MotorWithTacho.MotorWithTachoEndState.fromInteger(LegoCommandHelper.requiredIntegerForKey(EndStateKey, jsonDic)),
                    executeImmediately, requestFeedback, commandID
            );
        } else if (commandName.equals(SetVirtualSpeedMilliSecondsCommandName)) {
            // Same layout as the degrees command, with MilliSeconds as the target value.
            motor.runWithSpeedForTime(
                    LegoCommandHelper.requiredIntegerForKey(Speed1Key, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(Speed2Key, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(MilliSecondsKey, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(MaxPowerKey, jsonDic),
                    MotorWithTacho.MotorWithTachoAccDecProfileConfiguration.fromInteger(LegoCommandHelper.requiredIntegerForKey(ProfileConfigKey, jsonDic)),
                    MotorWithTacho.MotorWithTachoEndState.fromInteger(LegoCommandHelper.requiredIntegerForKey(EndStateKey, jsonDic)),
                    executeImmediately, requestFeedback, commandID
            );
        } else if (commandName.equals(SetVirtualSpeedPositionCommandName)) {
            // Here a single value is read with the unnumbered Speed key, and the pair appears in
            // the positions, Position1 then Position2.
            motor.runWithSpeedToPos(
                    LegoCommandHelper.requiredIntegerForKey(SpeedKey, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(Position1Key, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(Position2Key, jsonDic),
                    LegoCommandHelper.requiredIntegerForKey(MaxPowerKey, jsonDic),
                    MotorWithTacho.MotorWithTachoAccDecProfileConfiguration.fromInteger(LegoCommandHelper.requiredIntegerForKey(ProfileConfigKey, jsonDic)),
                    MotorWithTacho.MotorWithTachoEndState.fromInteger(LegoCommandHelper.requiredIntegerForKey(EndStateKey, jsonDic)),
                    executeImmediately, requestFeedback, commandID
            );
        } else if (commandName.equals(SetVirtualPowerCommandName)) {
            // Power1 and Power2 are the only values read beyond the shared three.
            motor.runWithPower(LegoCommandHelper.requiredIntegerForKey(Power1Key, jsonDic), LegoCommandHelper.requiredIntegerForKey(Power2Key, jsonDic), executeImmediately, requestFeedback, commandID);
        } else {
            // Same error path as the single-motor overload.
            LDSDKLogger.e("Unknown command name: " + commandName);
        }
    }

}
