/*
 * Serves as the base for virtual port setup messages. It writes a sub-command byte after the
 * parent's header, and its parse uses that byte to pick which subclass decodes the rest. Each
 * subclass passes a fixed sub-command to the constructor that matches its branch here.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public abstract class MessageVirtualPortSetup
	extends LegoMessage
{
	public final short subCommand;

	public MessageVirtualPortSetup(
		final int hubID,
		final int subCommand
	){
		super(
			hubID,
			LegoMessageType.VIRTUAL_PORT_SETUP
		);

		this.subCommand = (short) subCommand;
	}

	protected int totalLengthInBytes( int $totalLengthOfRemainder ){
		int $totalLength = $totalLengthOfRemainder;

		// One byte for the sub-command; subclasses add their own bytes before calling up to here.
		++$totalLength;

		return super.totalLengthInBytes( $totalLength );
	}

	protected void unparse( ByteBuffer $buffer, int $totalLength ){
		super.unparse( $buffer, $totalLength );
		$buffer.put( (byte) this.subCommand );
	}

	protected static MessageVirtualPortSetup parse( ByteBuffer $buffer, short hubID ){
		short subCommand = (short) ($buffer.get() & 0xff);
		final MessageVirtualPortSetup $message;
		// The sub-command is read first and then picks the decoder. 0 goes to the disconnect form
		// and 1 to the connect form.
		switch( subCommand ){
			case 0: {
				$message = MessageVirtualPortSetupDisconnect.parse( $buffer, hubID );
				break;
			}
			case 1: {
				$message = MessageVirtualPortSetupConnect.parse( $buffer, hubID );
				break;
			}
			// Any other code, such as 2, throws IllegalArgumentException instead of returning a
			// partial message.
			default: throw new IllegalArgumentException( "Invalid value of subCommand: " + subCommand );
		}

		return $message;
	}
}
