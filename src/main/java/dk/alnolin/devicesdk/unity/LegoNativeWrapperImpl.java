package dk.alnolin.devicesdk.unity;

import android.support.annotation.NonNull;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LegoNativeWrapperImpl is a singleton that is used as a wrapper between native Unity code and
 * LDSDK. The typical use case would look like this:
 *
 *  1) LegoNativeWrapperImpl instance method sendMessage(message) is called from Unity
 *  2) sendMessage(message) forwards the message, as a JSON string, to LegoNativeWrapperImpl method receiveMessageFromUnity
 *  3) receiveMessageFromUnity parses the incoming JSON string to a JSONObject (jsonDic)
 *  4) receiveMessageFromUnity creates a LegoUnitySDKMessage from the jsonDic
 *  5) receiveMessageFromUnity looks for a registered LegoMessageFromUnityHandler with the name matching commandHandler in the message
 *  6) receiveMessageFromUnity forwards the message to the matching handler using method handleMessage
 *  7) The JSONObject returned from handleMessage is serialized to a string and used as the return value
 *     from receiveMessageFromUnity and lastly also as the return value from sendMessage, where it will be sent to Unity code
 *
 * The LegoMessageFromUnityHandlers used for Unity are added in the constructor of the
 * LegoNativeWrapperImpl:
 *
 * private LegoNativeWrapperImpl() {
 *     addMessageHandler(LegoDeviceManagerWrapperImpl.getInstance());
 *     addMessageHandler(LegoDeviceWrapperImpl.getInstance());
 *     addMessageHandler(LegoServiceWrapperImpl.getInstance());
 * }
 *
 */
public class LegoNativeWrapperImpl implements LegoNativeWrapper {

    /**
     * Use this method to get the singleton instance of LegoNativeWrapperImpl
     * @return the instance of LegoNativeWrapperImpl
     */
    @NonNull
    public static LegoNativeWrapperImpl getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Each handler is registered under its own getHandlerName(). A later handler with the same
     * name replaces the earlier one in handlerDic.
     */
    private LegoNativeWrapperImpl() {
        addMessageHandler(LegoDeviceManagerWrapperImpl.getInstance());
        addMessageHandler(LegoDeviceWrapperImpl.getInstance());
        addMessageHandler(LegoServiceWrapperImpl.getInstance());
    }

    /**
     * This is the interface method used to send messages from the Unity interface
     * @param message A string with a Json serialized LegoUnitySDKMessage
     * @return LegoUnitySDKMessage result (If possible) as Json serialized LegoUnitySDKMessage
     */
    @Override
    public String sendMessage(String message) {
        return receiveMessageFromUnity(message);
    }

    /**
     * This always returns a string. It is empty when the JSON cannot be parsed, when
     * CommandHandler or CommandName is missing or unreadable, when no handler matches, or when the
     * handler returns null. Parse and lookup failures are logged, not thrown.
     */
    private String receiveMessageFromUnity(String jsonString) {
        @SuppressWarnings("LocalCanBeFinal")
        String result = "";
        JSONObject jsonDic = null;
        try {
            jsonDic = new JSONObject(jsonString);
        } catch (JSONException e) {
            LDSDKLogger.e("Failed to parse as JSON: " + e);
        }

        if (jsonDic != null) {

            String commandHandlerName = null;
            // Both fields are looked up even if the first one is missing, so each absence gets its
            // own log line.
            if (jsonDic.has("CommandHandler")) {
                try {
                    commandHandlerName = jsonDic.getString("CommandHandler");
                } catch (JSONException e) {
                    LDSDKLogger.e("Failed to get CommandHandler from JSON: " + jsonDic.toString(), e);
                }
            } else {
                LDSDKLogger.e("Message from Unity did not contain required \"CommandHandler\" field");
            }

            String commandName = null;
            if (jsonDic.has("CommandName")) {
                try {
                    commandName = jsonDic.getString("CommandName");
                } catch (JSONException e) {
                    LDSDKLogger.e("Failed to get CommandName from JSON: " + jsonDic.toString(), e);
                }
            } else {
                LDSDKLogger.e("Message from Unity did not contain required \"CommandName\" field");
            }

            // Command content is not required
            JSONObject commandContent = new JSONObject();
            if (jsonDic.has("Message")) {
                try {
                    commandContent = jsonDic.getJSONObject("Message");
                } catch (JSONException e) {
                    LDSDKLogger.d("Failed to get Message from JSON: " + jsonDic.toString());
                }
            }

            JSONObject resultDic = null;
            if (commandHandlerName != null && commandName != null) {
                LegoUnitySDKMessage message = LegoUnitySDKMessage.newInstance(commandHandlerName, commandName, commandContent);
                // The lookup is an exact-name match against handlerDic, which is filled when the
                // singleton is built.
                LegoMessageFromUnityHandler handler = handlerDic.get(message.commandHandler);
                if (handler != null) {
                    resultDic = handler.handleMessage(message);
                } else {
                    LDSDKLogger.e(String.format(Locale.getDefault(), "Did not find a CommandHandler named %s for command %s", message.commandHandler, message.commandName));
                }
            }

            if (resultDic != null) {
                result = resultDic.toString();
            }

        } else {
            LDSDKLogger.e("Received message from Unity resulting in null jsonDic. Source was: " + jsonString);
        }
        return result;
    }

    //region Handling sub handlers
    @SuppressWarnings("FieldCanBeLocal")
    private static HashMap<String, LegoMessageFromUnityHandler> handlerDic = new HashMap<>();

    void addMessageHandler(LegoMessageFromUnityHandler handler) {
        handlerDic.put(handler.getHandlerName(), handler);
    }

    /**
     * Holder for thread safe singleton instantiation.
     */
    private static class Holder {
        /**
         * The instance is created on the first getInstance call. JVM class initialization
         * guarantees it is constructed only once, even with concurrent callers.
         */
        static final LegoNativeWrapperImpl INSTANCE = new LegoNativeWrapperImpl();
    }
    //endregion

}
