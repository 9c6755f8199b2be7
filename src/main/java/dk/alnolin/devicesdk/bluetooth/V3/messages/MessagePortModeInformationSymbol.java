/*
 * Carries a text symbol as the whole tail of a port-mode information message. The symbol has no
 * length prefix or terminator of its own. It is encoded with $asciiCharset on write and decoded
 * with the same charset on read.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortModeInformationSymbol
	extends MessagePortModeInformation
{
	public final String symbol;

	public MessagePortModeInformationSymbol(
		final int hubID,
		final int portID,
		final int mode,
		final String symbol
	){
		super(
			hubID,
			portID,
			mode,
			PortModeInformationType.SYMBOL
		);

		this.symbol = symbol;
	}

	protected int totalLengthInBytes( int $totalLengthOfRemainder ){
		int $totalLength = $totalLengthOfRemainder;

		$totalLength += 0;
		// Adds the character count of symbol. A null symbol throws NullPointerException here,
		// before anything is written.
		$totalLength += this.symbol.length();

		return super.totalLengthInBytes( $totalLength );
	}

	protected void unparse( ByteBuffer $buffer, int $totalLength ){
		super.unparse( $buffer, $totalLength );
		// The encoded bytes go straight after the parent's fields, with no separator.
		$buffer.put( this.symbol.getBytes( $asciiCharset ) );
	}

	protected static MessagePortModeInformationSymbol parse( ByteBuffer $buffer, short hubID, short portID, short mode ){
		// The symbol is built from the bytes parseRest returns, so its end is set by those bytes
		// and not by a delimiter.
		final String symbol = new String( parseRest( $buffer ), $asciiCharset );

		return new MessagePortModeInformationSymbol(
			hubID,
			portID,
			mode,
			symbol
		);
	}

	public <T> void visitWith( LegoMessage_Visitor<T> visitor, T arg ){ visitor.handle_MessagePortModeInformationSymbol( this, arg ); }
}
