/*
 * Declares one callback per concrete message class, so callers can react to a parsed LegoMessage
 * without instanceof checks. Each subclass shown here has a visitWith that calls only its own
 * handle_ method, passing itself and the caller's info value unchanged. T is whatever context the
 * caller wants passed along. Handlers follow classes rather than LegoMessageType codes, because
 * one type code can be parsed into several classes.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

/**
 * The interface has no default methods. Adding a concrete message class therefore means adding a
 * method here and implementing it in every visitor.
 */
public interface LegoMessage_Visitor<T> {

	void handle_MessageHubProperty(MessageHubProperty msg, T info);

	void handle_MessageHubAction(MessageHubAction msg, T info);

	void handle_MessageHubAlert(MessageHubAlert msg, T info);

	/**
	 * The event byte decides which of these classes MessageHubAttachedIO.parse builds: 0 gives
	 * detached, 1 gives attached and 2 gives virtual attached.
	 */
	void handle_MessageHubAttachedIOAttached(MessageHubAttachedIOAttached msg, T info);

	void handle_MessageHubAttachedIOVirtualAttached(MessageHubAttachedIOVirtualAttached msg, T info);

	void handle_MessageHubAttachedIODetached(MessageHubAttachedIODetached msg, T info);

	void handle_MessageError(MessageError msg, T info);

	void handle_MessageFirmwareBootMode(MessageFirmwareBootMode msg, T info);

	void handle_MessagePortInformationRequest(MessagePortInformationRequest msg, T info);

	void handle_MessagePortModeInformationRequest(MessagePortModeInformationRequest msg, T info);

	void handle_MessagePortInputFormatSetupSingle(MessagePortInputFormatSetupSingle msg, T info);

	void handle_MessagePortInputFormatSetupCombined(MessagePortInputFormatSetupCombined msg, T info);

	void handle_MessagePortInformationAllowedCombinations(MessagePortInformationAllowedCombinations msg, T info);

	void handle_MessagePortInformationModeInfo(MessagePortInformationModeInfo msg, T info);

	void handle_MessagePortModeInformationName(MessagePortModeInformationName msg, T info);

	void handle_MessagePortModeInformationRaw(MessagePortModeInformationRaw msg, T info);

	void handle_MessagePortModeInformationPct(MessagePortModeInformationPct msg, T info);

	void handle_MessagePortModeInformationSI(MessagePortModeInformationSI msg, T info);

	void handle_MessagePortModeInformationSymbol(MessagePortModeInformationSymbol msg, T info);

	void handle_MessagePortModeInformationMapping(MessagePortModeInformationMapping msg, T info);

	void handle_MessagePortModeInformationValueFormat(MessagePortModeInformationValueFormat msg, T info);

	void handle_MessagePortValueSingle(MessagePortValueSingle msg, T info);

	void handle_MessagePortValueCombined(MessagePortValueCombined msg, T info);

	void handle_MessagePortInputFormatSingle(MessagePortInputFormatSingle msg, T info);

	void handle_MessagePortInputFormatCombined(MessagePortInputFormatCombined msg, T info);

	void handle_MessageVirtualPortSetupDisconnect(MessageVirtualPortSetupDisconnect msg, T info);

	void handle_MessageVirtualPortSetupConnect(MessageVirtualPortSetupConnect msg, T info);

	void handle_MessagePortOutputCommand(MessagePortOutputCommand msg, T info);

	void handle_MessagePortOutputCommandFeedback(MessagePortOutputCommandFeedback msg, T info);

}
