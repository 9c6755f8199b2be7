package dk.alnolin.devicesdk.services;

import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.input_output.V3.InputFormatCombined;

/**
 * Callback listener for events related to a service
 */

public interface ServiceCallbackListener {
    /**
     * Called when the input format of the service has been updated.<p>
     *
     * @param mLegoService the service
     * @param oldData old format data
     * @param newData new format data
     */
    void didUpdateInputFormat(LegoService mLegoService, InputFormat oldData, InputFormat newData);

    /**
     * Called when the combined input format of the service has been updated.<p>
     *
     * @param mLegoService the service
     * @param oldData old format data combined
     * @param newData new format data combined
     */
    void didUpdateInputFormatCombined(LegoService mLegoService, InputFormatCombined oldData, InputFormatCombined newData);

    /**
     * Called when the value of the service has been updated.<p>
     *
     * @param mLegoService the service
     * @param oldData old notification data
     * @param newData new notification data
     */
    void didUpdateValueData(LegoService mLegoService, Value oldData, Value newData);

    /**
     * Called when a command has completed.<p>
     *
     * @param mLegoService the service
     * @param commandID the commandID given when writing the command, so that we can check for that
     * @param success whether the command was successfully completed
     */
    void didCompleteCommand(LegoService mLegoService, int commandID, boolean success);

    /**
     * Called when the command buffer was full and a command was discarded.<p>
     *
     * @param mLegoService the service
     * @param commandID the commandID given when writing the command, so that we can check for that
     */
    void didReachBufferFullAndDiscardedCommand(LegoService mLegoService, int commandID);

    /**
     * Called when the service is ready for a new command.<p>
     *
     * @param mLegoService the service
     */
    void didBecomeReadyForNewCommand(LegoService mLegoService);
}
