/*
 * Encodes and decodes a port-mode information message that describes a value format. The four
 * fields are a count, a format type, figures and decimals, each one byte after the parent's
 * fields. totalLengthInBytes reserves those four bytes before deferring upward. unparse writes
 * them in a fixed order, and parse reads them in that same order.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

import java.nio.ByteBuffer;

public class MessagePortModeInformationValueFormat
	extends MessagePortModeInformation
{
	/**
	 * The numeric fields are held as short but travel as one unsigned byte each.
	 */
	public final short valueFormatCount;
	public final ModeInformationValueFormatType valueFormatType;
	public final short valueFormatFigures;
	public final short valueFormatDecimals;

	public MessagePortModeInformationValueFormat(
		final int hubID,
		final int portID,
		final int mode,
		final int valueFormatCount,
		final ModeInformationValueFormatType valueFormatType,
		final int valueFormatFigures,
		final int valueFormatDecimals
	){
		super(
			hubID,
			portID,
			mode,
			PortModeInformationType.VALUE_FORMAT
		);

		// The narrowing keeps the int's value, but unparse later keeps only the low eight bits.
		// For example, a count of 300 would go out as 44.
		this.valueFormatCount = (short) valueFormatCount;
		this.valueFormatType = valueFormatType;
		this.valueFormatFigures = (short) valueFormatFigures;
		this.valueFormatDecimals = (short) valueFormatDecimals;
	}

	protected int totalLengthInBytes( int $totalLengthOfRemainder ){
		int $totalLength = $totalLengthOfRemainder;

		// Four bytes: count, type code, figures and decimals.
		$totalLength += 4;

		return super.totalLengthInBytes( $totalLength );
	}

	protected void unparse( ByteBuffer $buffer, int $totalLength ){
		super.unparse( $buffer, $totalLength );
		$buffer.put( (byte) this.valueFormatCount );
		// Writes the type's numeric value, for example 3 for TYPE_FLOAT. A null valueFormatType
		// would throw NullPointerException here.
		$buffer.put( (byte) this.valueFormatType.value );
		$buffer.put( (byte) this.valueFormatFigures );
		$buffer.put( (byte) this.valueFormatDecimals );
	}

	protected static MessagePortModeInformationValueFormat parse( ByteBuffer $buffer, short hubID, short portID, short mode ){
		// The 0xff mask yields 0 to 255, matching what unparse can write.
		short valueFormatCount = (short) ($buffer.get() & 0xff);
		// fromInteger accepts only 0 to 3 and throws IllegalArgumentException for any other code.
		ModeInformationValueFormatType valueFormatType = ModeInformationValueFormatType.fromInteger( (short) ($buffer.get() & 0xff) );
		short valueFormatFigures = (short) ($buffer.get() & 0xff);
		short valueFormatDecimals = (short) ($buffer.get() & 0xff);

		return new MessagePortModeInformationValueFormat(
			hubID,
			portID,
			mode,
			valueFormatCount,
			valueFormatType,
			valueFormatFigures,
			valueFormatDecimals
		);
	}

	public <T> void visitWith( LegoMessage_Visitor<T> visitor, T arg ){ visitor.handle_MessagePortModeInformationValueFormat( this, arg ); }
}
