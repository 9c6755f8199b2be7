/*
 * Holds one message from Unity: the handler name, the command name and a JSON body. The typed
 * getters read required fields from the body through LegoCommandHelper.
 */
package dk.alnolin.devicesdk.unity;

import org.json.JSONObject;

public class LegoUnitySDKMessage {
    /**
     * Public and mutable; handleMessage reads commandName and messageBody directly.
     */
    public String commandHandler;
    public String commandName;
    public JSONObject messageBody;

    private LegoUnitySDKMessage(String commandHandler, String commandName, JSONObject messageBody) {
        this.commandHandler = commandHandler;
        this.commandName = commandName;
        this.messageBody = messageBody;
    }

    public static LegoUnitySDKMessage newInstance(String commandHandler, String commandName, JSONObject messageBody) {
        return new LegoUnitySDKMessage(commandHandler, commandName, messageBody);
    }

    /**
     * Converts whatever value is stored into text with String.valueOf, e.g. 5 becomes "5" and true
     * becomes "true"; a null value becomes the string "null".
     */
    String requiredValueForKey(String key) {
        Object rawValue = LegoCommandHelper.requiredValueForKey(key, messageBody);
        return String.valueOf(rawValue);
    }

    Boolean requiredBooleanForKey(String key) {
        return LegoCommandHelper.requiredBooleanForKey(key, messageBody);
    }

    Integer requiredIntegerForKey(String key) {
        return LegoCommandHelper.requiredIntegerForKey(key, messageBody);
    }
}
