/*
 * Holds the method names sent to Unity for logger messages and for service updates to data, input
 * formats and values, and to the command buffer. Each string equals its field name, because
 * UnitySendMessage calls a method by exactly this name.
 */
package dk.alnolin.devicesdk.unity;

class UnitySDKCallbacks {

    static String LELoggerDidLogMessage = "LELoggerDidLogMessage";

    static String LEServiceUpdateServiceData = "LEServiceUpdateServiceData";
    static String LEServiceDidUpdateInputFormat = "LEServiceDidUpdateInputFormat";
    static String LEServiceDidUpdateInputFormatCombined = "LEServiceDidUpdateInputFormatCombined";
    static String LEServiceDidUpdateValueData = "LEServiceDidUpdateValueData";

    static String LEServiceDidReachBufferFullAndDiscardedCommandID = "LEServiceDidReachBufferFullAndDiscardedCommandID";
    static String LEServiceDidBecomeReadyForNewCommandForService = "LEServiceDidBecomeReadyForNewCommandForService";
    static String LEServiceDidCompleteCommandID = "LEServiceDidCompleteCommandID";

}
