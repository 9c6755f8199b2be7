/*
 * Carries a hub property message: a property code, an operation code and a payload of any length
 * that follows them. Length counting and writing add these after the LegoMessage fields, and parse
 * reads them back in the same order, turning the two codes into enums with fromInteger.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessageHubProperty extends LegoMessage {

    public final HubProperty property;
    public final HubPropertyOperation operation;
    public final byte [] payload;

    public MessageHubProperty(int propHubID, HubProperty prop, HubPropertyOperation op, byte [] pl) {
        super(propHubID, LegoMessageType.PROPERTY);
        property = prop;
        operation = op;
        payload = pl;
    }

    @Override
    protected int totalLengthInBytes (int totalLengthOfRemainder) {
        int totalLength = totalLengthOfRemainder;
        totalLength += 2; // property + operation
        // The payload has no length prefix and its size comes straight from the array, so payload
        // must not be null.
        totalLength += payload.length;
        return super.totalLengthInBytes (totalLength);
    }

    @Override
    protected void unparse (ByteBuffer buffer, int totalLength) {
        super.unparse (buffer, totalLength);
        buffer.put ((byte)property.value);
        buffer.put ((byte)operation.value);
        buffer.put (payload);
    }

    protected static MessageHubProperty parse (ByteBuffer buffer, short hubID) {
        HubProperty property = HubProperty.fromInteger ((short)(buffer.get() & 0xff));
        HubPropertyOperation operation = HubPropertyOperation.fromInteger ((short)(buffer.get() & 0xff));
        // Whatever parseRest returns becomes the payload, with no length byte in front of it.
        byte [] payload = parseRest (buffer);

        return new MessageHubProperty (hubID, property, operation, payload);
    }

    @Override
    public <T> void visitWith (LegoMessage_Visitor<T> visitor, T info) {
        visitor.handle_MessageHubProperty (this, info);
    }
}
