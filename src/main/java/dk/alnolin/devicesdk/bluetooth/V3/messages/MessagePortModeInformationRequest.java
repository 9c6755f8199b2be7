/*
 * Encodes and decodes a request that names a port, a mode and the kind of mode information wanted.
 * These are three single bytes that follow the parent's header fields. parse reads the bytes in
 * the same order unparse writes them, so the two stay symmetric.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortModeInformationRequest
	extends LegoMessage
{
	public final short portID;
	public final short mode;
	public final PortModeInformationType information;

	public MessagePortModeInformationRequest(
		final int hubID,
		final int portID,
		final int mode,
		final PortModeInformationType information
	){
		super(
			hubID,
			LegoMessageType.PORT_MODE_INFORMATION_REQUEST
		);

		// The values are stored as short but written as single bytes, so only 0 to 255 survives a
		// round trip. For example, portID 256 would be sent as 0 and read back as 0.
		this.portID = (short) portID;
		this.mode = (short) mode;
		this.information = information;
	}

	protected int totalLengthInBytes( int $totalLengthOfRemainder ){
		int $totalLength = $totalLengthOfRemainder;

		// One byte each for portID, mode and the information code.
		$totalLength += 3;

		return super.totalLengthInBytes( $totalLength );
	}

	protected void unparse( ByteBuffer $buffer, int $totalLength ){
		super.unparse( $buffer, $totalLength );
		$buffer.put( (byte) this.portID );
		$buffer.put( (byte) this.mode );
		// Sends the enum's numeric code, not its ordinal.
		$buffer.put( (byte) this.information.value );
	}

	protected static MessagePortModeInformationRequest parse( ByteBuffer $buffer, short hubID ){
		// Masking with 0xff reads the byte as unsigned, so a wire byte 0xFF becomes 255 rather
		// than -1.
		short portID = (short) ($buffer.get() & 0xff);
		short mode = (short) ($buffer.get() & 0xff);
		// fromInteger throws IllegalArgumentException when the byte matches no
		// PortModeInformationType constant.
		PortModeInformationType information = PortModeInformationType.fromInteger( (short) ($buffer.get() & 0xff) );

		return new MessagePortModeInformationRequest(
			hubID,
			portID,
			mode,
			information
		);
	}

	public <T> void visitWith( LegoMessage_Visitor<T> visitor, T arg ){ visitor.handle_MessagePortModeInformationRequest( this, arg ); }
}
