/*
 * Mode information reply of type MAPPING, adding an output mapping byte and an input mapping byte
 * after the port, mode and type fields. MessagePortModeInformation.parse reads those shared fields
 * and calls this parse, which reads output before input; unparse writes them in the same order, so
 * swapping either side would swap the two values.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortModeInformationMapping extends MessagePortModeInformation {

    /**
     * Shorts hold the unsigned byte range 0 to 255.
     */
    public final short  mappingOutput;
    public final short  mappingInput;

    public MessagePortModeInformationMapping(int propHubID,
                                             int propPortID,
                                             int propMode,
                                             int propMappingOutput,
                                             int propMappingInput) {
        super(propHubID,
              propPortID,
              propMode,
              PortModeInformationType.MAPPING);

        mappingOutput = (short)propMappingOutput;
        mappingInput = (short)propMappingInput;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        int totalLength = totalLengthOfRemainder;
        totalLength += 1; // mappingOutput
        totalLength += 1; // mappingInput
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        // Output first, then input, matching the order parse reads them.
        buffer.put ((byte)mappingOutput);
        buffer.put ((byte)mappingInput);
    }

    protected static MessagePortModeInformationMapping parse (ByteBuffer buffer,
                                                              short hubID,
                                                              short portID,
                                                              short mode) {
        // Masked so 0xFF reads as 255.
        short mappingOutput = (short)(buffer.get() & 0xff);
        short mappingInput = (short)(buffer.get() & 0xff);

        return new MessagePortModeInformationMapping (hubID, portID, mode, mappingOutput, mappingInput);
    }

    @Override
    public <T> void visitWith (LegoMessage_Visitor<T> visitor, T info) {
        visitor.handle_MessagePortModeInformationMapping (this, info);
    }
}
