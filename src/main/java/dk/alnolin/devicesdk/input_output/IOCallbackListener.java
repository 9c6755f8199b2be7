package dk.alnolin.devicesdk.input_output;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.V3.InputFormatCombined;

import java.util.List;

/**
 * Receives events from an IO instance. Every callback passes that instance first, so one listener
 * can serve several IO objects.
 */
public interface IOCallbackListener {

    /**
     * notify that IO implementation need to read initial connection info.
     * @param io The IO instance
     * @return initial connection info
     */
    public ConnectInfo didRequestConnectInfo(IO io);

    /**
     * Notifies when a command executed on the io instance completed (failure or success)
     * @param io The IO instance
     * @param commandId The id of the command that completed.
     * @param portID the port id
     * @param status Completion status
     */
    public void didCompleteCommand(IO io, int commandId, int portID, boolean status);

    /**
     * Notifies when a command buffer was full and the execution was discarded
     * @param io The IO instance
     * @param commandId The id of the command that was discarded
     * @param portID the port id
     */
    public void didReachBufferFullAndDiscardedCommand(IO io, int commandId , int portID);

    /**
     * Notifies when a new input format is received
     * @param io The IO instance
     * @param format The new input format
     */
    public void didReceiveInputFormat(IO io, InputFormat format);

    /**
     * Notifies when new input value (sensor value, notification on push) occurred
     * @param valueData The relevant value (bytes)
     */
    void didReceiveValueData(IO io, byte[] valueData, List<Integer> modeConfigurationIndices);

    /**
     * Variant of the value callback that carries no port list.
     */
    void didReceiveValueData(IO io, byte[] valueData);

    /**
     * Notifies when a new Combined input format is received
     * @param io The IO instance
     * @param inputFormatCombined The new Combined input format
     */
    void didReceiveInputFormatCombined(IO io, InputFormatCombined inputFormatCombined);


    /**
     * Notifies when io is ready for a new command
     * @param io The IO instance
     * @param portID the port id
     */
    void didBecomeReadyForNewCommand(IO io, int portID);
}
