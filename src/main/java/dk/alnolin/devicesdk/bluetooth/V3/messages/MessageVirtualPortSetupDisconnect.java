/*
 * Encodes and decodes the disconnect form of virtual port setup. It adds a single port byte after
 * the parent's sub-command byte.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessageVirtualPortSetupDisconnect
	extends MessageVirtualPortSetup
{
	public final short portID;

	public MessageVirtualPortSetupDisconnect(
		final int hubID,
		final int portID
	){
		// Passes 0 as the sub-command, which MessageVirtualPortSetup.parse routes to this class.
		super(
			hubID,
			0
		);

		this.portID = (short) portID;
	}

	protected int totalLengthInBytes( int $totalLengthOfRemainder ){
		int $totalLength = $totalLengthOfRemainder;

		// One byte for portID. With the sub-command byte this class adds 2.
		++$totalLength;

		return super.totalLengthInBytes( $totalLength );
	}

	protected void unparse( ByteBuffer $buffer, int $totalLength ){
		super.unparse( $buffer, $totalLength );
		$buffer.put( (byte) this.portID );
	}

	protected static MessageVirtualPortSetupDisconnect parse( ByteBuffer $buffer, short hubID ){
		// The byte is read unsigned, giving 0 to 255.
		short portID = (short) ($buffer.get() & 0xff);

		return new MessageVirtualPortSetupDisconnect(
			hubID,
			portID
		);
	}

	public <T> void visitWith( LegoMessage_Visitor<T> visitor, T arg ){ visitor.handle_MessageVirtualPortSetupDisconnect( this, arg ); }
}
