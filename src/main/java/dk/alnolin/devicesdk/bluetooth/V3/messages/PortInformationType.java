/*
 * Maps port information type codes 0, 1 and 2 to constants through a 256-slot lookup table.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum PortInformationType {
	VALUE( 0 ),
	MODE_INFO( 1 ),
	ALLOWED_MODE_COMBINATIONS( 2 );

	private static final PortInformationType[] valueMap = new PortInformationType[256];
	static {
		for( PortInformationType x : values() ) valueMap[x.value] = x;
	}

	public final int value;
	PortInformationType( int v ){ this.value = v; }
	public final int getValue(){ return this.value; }

	/**
	 * Any code other than 0, 1 or 2, including negatives and values of 256 or more, throws
	 * IllegalArgumentException.
	 */
	public static PortInformationType fromInteger( int value ){
		final PortInformationType result;
		if( value >= 0 && value < 256 ){
			result = valueMap[value];
		}else{
			result = null;
		}

		if( null == result ){
			throw new IllegalArgumentException( "Invalid PortInformationType value: " + value );
		}

		return result;
	}
}
