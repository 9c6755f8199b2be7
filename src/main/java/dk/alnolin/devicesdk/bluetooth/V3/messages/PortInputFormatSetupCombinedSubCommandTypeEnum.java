/*
 * Maps sub-command codes for combined port input format setup to constants. A 256-slot table,
 * filled once when the enum initializes, is used for lookup.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum PortInputFormatSetupCombinedSubCommandTypeEnum {
	/**
	 * 0x01 is the same value as 1, so this constant occupies slot 1.
	 */
	SET_MODE_AND_DATA( 0x01 ),
	LOCK( 2 ),
	UNLOCK_AND_START_MULTI_UPDATE_ENABLED( 3 ),
	UNLOCK_AND_START_MULTI_UPDATE_DISABLED( 4 ),
	/**
	 * Codes 0 and 5 have no constant, so fromInteger rejects them.
	 */
	RESET( 6 );

	private static final PortInputFormatSetupCombinedSubCommandTypeEnum[] valueMap = new PortInputFormatSetupCombinedSubCommandTypeEnum[256];
	static {
		for( PortInputFormatSetupCombinedSubCommandTypeEnum x : values() ) valueMap[x.value] = x;
	}

	public final int value;
	PortInputFormatSetupCombinedSubCommandTypeEnum( int v ){ this.value = v; }
	public final int getValue(){ return this.value; }

	/**
	 * Looks the code up in the table and throws IllegalArgumentException when the code is out of
	 * range or its slot is empty.
	 */
	public static PortInputFormatSetupCombinedSubCommandTypeEnum fromInteger( int value ){
		final PortInputFormatSetupCombinedSubCommandTypeEnum result;
		if( value >= 0 && value < 256 ){
			result = valueMap[value];
		}else{
			result = null;
		}

		if( null == result ){
			throw new IllegalArgumentException( "Invalid PortInputFormatSetupCombinedSubCommandTypeEnum value: " + value );
		}

		return result;
	}
}
