/*
 * Applies generic service commands from Unity to a LegoService: changing its input mode, writing
 * raw bytes, or writing bytes for a given mode with a feedback request and a command ID. A switch
 * on the command name picks the branch. Payload data arrives as a hex string and is converted to
 * bytes before writing.
 */
package dk.alnolin.devicesdk.unity;

import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.LegoService;
import dk.alnolin.devicesdk.utils.ByteUtils;

import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class LegoServiceCommandHandler {

    final private static String ServiceCommandHandler = "Service";

    // Command names
    final private static String UpdateModeCommandID = "UpdateMode";
    /**
     * Like the other command names, this is final so it is a compile-time constant, which a string
     * case label in the switch below requires.
     */
    final private static String WriteDirect = "WriteDirect";
    final private static String WriteDirectForModeCommandID = "WriteDirectForMode";


    // Keys for data in JSONObject
    final private static String DataKey = "HexDataString";
    final private static String ModeKey = "Mode";

    static boolean isCommandHandlerFor(String commandHandler) {
        return commandHandler.equals(ServiceCommandHandler);
    }

    static void handleCommandName(String commandName, LegoService service, JSONObject jsonDic) {
        // A null commandName would throw NullPointerException here, since a switch on a String
        // calls hashCode on it.
        switch (commandName) {
            case UpdateModeCommandID:
                Integer newMode = LegoCommandHelper.requiredIntegerForKey(ModeKey, jsonDic);
                // A null mode is logged together with the whole payload instead of being passed to
                // the service.
                if (newMode != null) {
                    service.updateCurrentInputFormatWithNewMode(newMode);
                } else {
                    LDSDKLogger.e("Could not handle command name " + commandName + " with JSON: " + jsonDic.toString());
                }
                break;
            case WriteDirect:
                // String.valueOf turns whatever value is stored under HexDataString into text
                // before it is converted to bytes.
                String hexString = String.valueOf(LegoCommandHelper.requiredValueForKey(DataKey, jsonDic));
                byte[] data = ByteUtils.fromHexString(hexString);
                LDSDKLogger.d("Write direct data: " + hexString);
                service.writeData(data);
                break;
            case WriteDirectForModeCommandID:
                // hexString and data were declared in the WriteDirect case, and Java scopes them
                // to the whole switch block, so here they are only reassigned.
                hexString = String.valueOf(LegoCommandHelper.requiredValueForKey(DataKey, jsonDic));
                Integer mode = LegoCommandHelper.requiredIntegerForKey(ModeKey, jsonDic);
                data = ByteUtils.fromHexString(hexString);
                Boolean requestFeedback = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.REQUEST_FEEDBACK_KEY, jsonDic);
                Integer commandID = LegoCommandHelper.requiredIntegerForKey("CommandID", jsonDic);

                LDSDKLogger.d(String.format(Locale.getDefault(), "Write direct for mode: %d data: %s", mode, hexString));
                // Conversion and logging happen before this check, which covers only mode,
                // requestFeedback and commandID; if any of them is null, the write is skipped and
                // the payload is logged.
                if (mode != null && requestFeedback != null && commandID != null) {
                    service.writeDirectForMode(mode, data, requestFeedback, commandID);
                } else {
                    LDSDKLogger.e("Could not handle command name " + commandName + " with JSON: " + jsonDic.toString());
                }
                break;
            default:
                LDSDKLogger.e("Unknown command name: " + commandName);
                break;
        }

    }

}
