/*
 * Gives each message handler below an empty body, so a visitor subclass overrides only the message
 * types it needs and every other message is silently ignored. The generic argument T travels
 * alongside each message to the handler and is not read here. Because the class is abstract, it is
 * used only through a subclass.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public abstract class Abstract_LegoMessage_Visitor<T> implements LegoMessage_Visitor<T> {

    /**
     * Hub-level messages (property, action, alert) do nothing unless overridden.
     */
    @Override
    public void handle_MessageHubProperty(MessageHubProperty msg, T arg) {

    }

    @Override
    public void handle_MessageHubAction(MessageHubAction msg, T arg) {

    }

    @Override
    public void handle_MessageHubAlert(MessageHubAlert msg, T arg) {

    }

    /**
     * Attach events come as three separate handlers (detached, attached, virtually attached), so a
     * subclass tracking attachments must override all three.
     */
    @Override
    public void handle_MessageHubAttachedIODetached(MessageHubAttachedIODetached msg, T arg) {

    }

    @Override
    public void handle_MessageHubAttachedIOAttached(MessageHubAttachedIOAttached msg, T arg) {

    }

    @Override
    public void handle_MessageHubAttachedIOVirtualAttached(MessageHubAttachedIOVirtualAttached msg, T arg) {

    }

    /**
     * Firmware boot mode and error messages are also ignored by default.
     */
    @Override
    public void handle_MessageFirmwareBootMode(MessageFirmwareBootMode msg, T arg) {

    }

    @Override
    public void handle_MessageError(MessageError msg, T arg) {

    }

    /**
     * Port and mode information requests, together with the input format setup messages, have no
     * default action.
     */
    @Override
    public void handle_MessagePortInformationRequest(MessagePortInformationRequest msg, T arg) {

    }

    @Override
    public void handle_MessagePortModeInformationRequest(MessagePortModeInformationRequest msg, T arg) {

    }

    @Override
    public void handle_MessagePortInputFormatSetupSingle(MessagePortInputFormatSetupSingle msg, T arg) {

    }

    @Override
    public void handle_MessagePortInputFormatSetupCombined(MessagePortInputFormatSetupCombined msg, T arg) {

    }

    /**
     * The port information replies and every mode information reply type (name, raw, pct, SI,
     * symbol, mapping, value format) arrive through separate handlers, each empty here.
     */
    @Override
    public void handle_MessagePortInformationModeInfo(MessagePortInformationModeInfo msg, T arg) {

    }

    @Override
    public void handle_MessagePortInformationAllowedCombinations(MessagePortInformationAllowedCombinations msg, T arg) {

    }

    @Override
    public void handle_MessagePortModeInformationName(MessagePortModeInformationName msg, T arg) {

    }

    @Override
    public void handle_MessagePortModeInformationRaw(MessagePortModeInformationRaw msg, T arg) {

    }

    @Override
    public void handle_MessagePortModeInformationPct(MessagePortModeInformationPct msg, T arg) {

    }

    @Override
    public void handle_MessagePortModeInformationSI(MessagePortModeInformationSI msg, T arg) {

    }

    @Override
    public void handle_MessagePortModeInformationSymbol(MessagePortModeInformationSymbol msg, T arg) {

    }

    @Override
    public void handle_MessagePortModeInformationMapping(MessagePortModeInformationMapping msg, T arg) {

    }

    @Override
    public void handle_MessagePortModeInformationValueFormat(MessagePortModeInformationValueFormat msg, T arg) {

    }

    /**
     * Port values are split into single and combined forms, and both are ignored by default.
     */
    @Override
    public void handle_MessagePortValueSingle(MessagePortValueSingle msg, T arg) {

    }

    @Override
    public void handle_MessagePortValueCombined(MessagePortValueCombined msg, T arg) {

    }

    @Override
    public void handle_MessagePortInputFormatSingle(MessagePortInputFormatSingle msg, T arg) {

    }

    @Override
    public void handle_MessagePortInputFormatCombined(MessagePortInputFormatCombined msg, T arg) {

    }

    /**
     * Virtual port connect and disconnect setup messages do nothing unless overridden.
     */
    @Override
    public void handle_MessageVirtualPortSetupDisconnect(MessageVirtualPortSetupDisconnect msg, T arg) {

    }

    @Override
    public void handle_MessageVirtualPortSetupConnect(MessageVirtualPortSetupConnect msg, T arg) {

    }

    @Override
    public void handle_MessagePortOutputCommand(MessagePortOutputCommand msg, T arg) {

    }

    /**
     * Output command feedback is ignored here as well. A subclass must override this handler to
     * receive it.
     */
    @Override
    public void handle_MessagePortOutputCommandFeedback(MessagePortOutputCommandFeedback msg, T arg) {

    }
}
