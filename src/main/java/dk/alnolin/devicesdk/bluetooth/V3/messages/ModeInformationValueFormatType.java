/*
 * Maps value-format type codes 0 to 3 to constants. A 256-slot table indexed by code gives
 * constant-time lookup.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum ModeInformationValueFormatType {
	TYPE_8BIT( 0 ),
	TYPE_16BIT( 1 ),
	TYPE_32BIT( 2 ),
	TYPE_FLOAT( 3 );

	private static final ModeInformationValueFormatType[] valueMap = new ModeInformationValueFormatType[256];
	static {
		// This runs after every constant is constructed and fills one slot per constant. All other
		// slots stay null.
		for( ModeInformationValueFormatType x : values() ) valueMap[x.value] = x;
	}

	public final int value;
	ModeInformationValueFormatType( int v ){ this.value = v; }
	public final int getValue(){ return this.value; }

	/**
	 * Returns the constant for the code. Codes outside 0 to 255, or slots with no constant, throw
	 * IllegalArgumentException.
	 */
	public static ModeInformationValueFormatType fromInteger( int value ){
		final ModeInformationValueFormatType result;
		if( value >= 0 && value < 256 ){
			result = valueMap[value];
		}else{
			result = null;
		}

		if( null == result ){
			throw new IllegalArgumentException( "Invalid ModeInformationValueFormatType value: " + value );
		}

		return result;
	}
}
