package dk.alnolin.devicesdk.bluetooth.V3;

/**
 * Reports state information from PortOutputCommandTracker class.
 */
public interface PortOutputCommandTrackerCallbackListener {
    /**
     * Indicates the port is ready for executing a new port output command.
     *
     * @param portID id of the port ready to receive another command
     */
    void onReadyForNextCommand(int portID);

    /**
     * Indicates a command is completed
     *
     * @param commandID unique id of the command
     * @param success   whether the command completed successfully or not
     */
    void onCommandCompleted(int commandID, boolean success, int portID);

    /**
     * Indicates the buffer for a specific port is full.
     *
     * @param portID id of the port
     */
    void onBufferFull(int portID, int commandID);
}
