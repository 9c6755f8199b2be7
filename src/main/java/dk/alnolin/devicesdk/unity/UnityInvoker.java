/*
 * Forwards JSON messages from Java into a Unity scene by calling UnityPlayer.UnitySendMessage,
 * which is looked up by reflection at runtime rather than linked at compile time. getInstance
 * returns one shared instance. The reflected method is resolved on the first send and cached in a
 * field. sendMessageToUnity packs a handler, command name and body into one JSON object and passes
 * it to invokeMethod, which delivers it to the LEGODeviceManager object.
 */
package dk.alnolin.devicesdk.unity;

import android.support.annotation.NonNull;
import android.util.Log;

import dk.alnolin.devicesdk.logging.LDSDKLogger;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityInvoker {
    private static final String TAG = UnityInvoker.class.getName();
    /**
     * Stays null until init succeeds, and both send paths call init while it is still null.
     */
    private Method sendMessageMethod;

    @NonNull
    public static UnityInvoker getInstance() {
        // Holder is initialized by the JVM only on the first call here, so the instance is created
        // lazily and exactly once.
        return Holder.INSTANCE;
    }

    private UnityInvoker() {}

    private void init() {
        try {
            Class unityJavaClass;
            unityJavaClass = Class.forName("com.unity3d.player.UnityPlayer");
            sendMessageMethod = unityJavaClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to initialize UnityInvoker - invoking Unity methods will not be possible: " + ex.toString());
            // Rethrown unchecked, so when the Unity player class is absent the calling send throws
            // instead of returning.
            throw new RuntimeException("Failed to initialize UnityInvoker", ex);
        }
    }

    void sendMessageToUnity(LegoUnitySDKMessage legoUnitySDKMessage){

        if (sendMessageMethod == null) {
            init();
        }

        JSONObject message = new JSONObject();
        try {
            message.put("CommandHandler", legoUnitySDKMessage.commandHandler);
            message.put("CommandName", legoUnitySDKMessage.commandName);
            message.put("Message", legoUnitySDKMessage.messageBody);
        } catch (JSONException e) {
            LDSDKLogger.e("Error occurred when trying to serialize message from unity!");
        }
        invokeMethod("LEGODeviceMessage_Native_to_Unity", message);
    }

    public void invokeMethod(String methodName, JSONObject message) {
        if (sendMessageMethod == null) {
            init();
        }

        try {
            // UnitySendMessage is static, so the receiver passed is null; a null message is sent
            // as an empty string.
            sendMessageMethod.invoke(null, "LEGODeviceManager", methodName, message != null ? message.toString() : "");
        } catch (Exception ex) {
            // Invocation failures are only logged here, so the caller receives no exception.
            Log.e(TAG, "Failed to invoke Unity method " + methodName + ": " + ex.toString());
        }
    }

    private static class Holder {
        static final UnityInvoker INSTANCE = new UnityInvoker();
    }
}
