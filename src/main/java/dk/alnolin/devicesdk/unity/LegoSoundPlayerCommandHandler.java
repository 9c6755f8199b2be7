/*
 * Runs sound-player commands that arrive as parsed JSON. The public entry re-checks that the
 * handler name is "SoundPlayer". It then reads the shared execution fields and a Value integer,
 * converts that integer to a tone or sound enum, and calls the matching SoundPlayer method.
 */
package dk.alnolin.devicesdk.unity;

import dk.alnolin.devicesdk.logging.LDSDKLogger;
import dk.alnolin.devicesdk.services.SoundPlayer;

import org.json.JSONObject;

public class LegoSoundPlayerCommandHandler {
    private static final String ServiceCommandHandler = "SoundPlayer";
    private static final String PlaySoundCommandID = "PlaySound";
    private static final String PlayToneCommandID = "PlayTone";

    private static final String ValueKey = "Value";

    /**
     * Exact, case-sensitive match, e.g. "SoundPlayer" matches but "soundplayer" does not.
     */
    static boolean isCommandHandlerFor(String commandHandler){
        return commandHandler.equals(ServiceCommandHandler);
    }

    /**
     * Re-checks the handler name even though the dispatcher already matched it, so a direct call
     * with another name is logged and ignored.
     */
    static void handleCommandName(String commandName, String commandHandler, SoundPlayer soundPlayer, JSONObject jsonDic){
        if (isCommandHandlerFor(commandHandler)) {
            handleCommandName(commandName, soundPlayer, jsonDic);
        } else {
            LDSDKLogger.e("Cannot handle commands for handler " + commandHandler);
        }
    }

    private static void handleCommandName(String commandName, SoundPlayer soundPlayer, JSONObject jsonDic) {
        // These three fields are read for every command, before the name is checked, so an unknown
        // command name still reads them.
        Boolean executeImmediately = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.EXECUTE_IMMEDIATELY_KEY, jsonDic);
        Boolean requestFeedback = LegoCommandHelper.requiredBooleanForKey(LegoCommandHelper.REQUEST_FEEDBACK_KEY, jsonDic);
        Integer commandID = LegoCommandHelper.requiredIntegerForKey("CommandID", jsonDic);

        if (commandName.equals(PlayToneCommandID)) {
            // The Integer is unboxed into int, so a null result here would throw
            // NullPointerException. The same Value key carries the tone number for PlayTone and
            // the sound number for PlaySound.
            int tone = LegoCommandHelper.requiredIntegerForKey(ValueKey, jsonDic);
            soundPlayer.playTone(SoundPlayer.SoundPlayerTone.fromInteger(tone), executeImmediately, requestFeedback, commandID);
        } else if (commandName.equals(PlaySoundCommandID)) {
            int sound = LegoCommandHelper.requiredIntegerForKey(ValueKey, jsonDic);
            soundPlayer.playSound(SoundPlayer.SoundPlayerSound.fromInteger(sound), executeImmediately, requestFeedback, commandID);
        } else {
            LDSDKLogger.e("Unknown command name: " + commandName);
        }
    }
}
