/*
 * Forwards tone-player commands from Unity to a PiezoTonePlayer, accepting only the handler name
 * PiezoTonePlayer and dispatching on the command name to play a frequency, play a note, or stop.
 * Integer payload values are passed straight through, and the note code is converted to an enum by
 * fromInteger.
 */
package dk.alnolin.devicesdk.unity;

import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.PiezoTonePlayer;

import org.json.JSONObject;

class LegoPiezoTonePlayerCommandHandler {

    private static String PiezoTonePlayerCommandHandler = "PiezoTonePlayer";

    // Command Names
    private static String PlayFrequencyCommandName = "PlayFrequency";
    private static String PlayNoteCommandName = "PlayNote";
    private static String StopPlayingCommandName = "Stop";

    // Keys for data in JSONObject
    private static String FrequencyKey = "Frequency";
    private static String NoteKey = "Note";
    private static String MillisecondsKey = "Milliseconds";
    private static String OctaveKey = "Octave";

    /**
     * commandHandler must be non-null, since equals is called on it.
     */
    static boolean isCommandHandlerFor(String commandHandler) {
        return commandHandler.equals(PiezoTonePlayerCommandHandler);
    }

    static void handleCommandName(String commandName, String commandHandler, PiezoTonePlayer service, JSONObject jsonDic) {
        if (isCommandHandlerFor(commandHandler)) {
            handleCommandName(commandName, service, jsonDic);
        } else {
            LDSDKLogger.e("Cannot handle commands for handler " + commandHandler);
        }
    }

    /**
     * Unlike the motor and light handlers, this method reads no ExecuteImmediately,
     * RequestFeedback or CommandID values, and the player methods take none.
     */
    private static void handleCommandName(String commandName, PiezoTonePlayer piezoTonePlayer, JSONObject jsonDic) {
        if (commandName.equals(PlayFrequencyCommandName)) {
            piezoTonePlayer.playFrequency(LegoCommandHelper.requiredIntegerForKey(FrequencyKey, jsonDic), LegoCommandHelper.requiredIntegerForKey(MillisecondsKey, jsonDic));
        } else if (commandName.equals(PlayNoteCommandName)) {
            // The call takes the note, then Octave, then Milliseconds; the Milliseconds key is
            // shared with PlayFrequency.
            piezoTonePlayer.playNote(PiezoTonePlayer.PiezoTonePlayerNote.fromInteger(LegoCommandHelper.requiredIntegerForKey(NoteKey, jsonDic)), LegoCommandHelper.requiredIntegerForKey(OctaveKey, jsonDic), LegoCommandHelper.requiredIntegerForKey(MillisecondsKey, jsonDic));
        } else if (commandName.equals(StopPlayingCommandName)) {
            // Stop reads no payload keys, so an empty Message object is enough.
            piezoTonePlayer.stopPlaying();
        } else {
            LDSDKLogger.e("Unknown command name: " + commandName);
        }
    }

}
