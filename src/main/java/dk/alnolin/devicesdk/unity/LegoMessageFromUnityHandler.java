/*
 * Contract for objects that receive Unity messages, selected by the name they report.
 */
package dk.alnolin.devicesdk.unity;

import org.json.JSONObject;

public interface LegoMessageFromUnityHandler {
	String getHandlerName();

	JSONObject handleMessage(LegoUnitySDKMessage message);
}
