/*
 * Maps port capability codes 1, 2, 4 and 8 to constants through a 256-slot lookup table.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum PortCapability {
	Output( 1 ),
	Input( 2 ),
	Combinable( 4 ),
	Synchronizable( 8 );

	private static final PortCapability[] valueMap = new PortCapability[256];
	static {
		for( PortCapability x : values() ) valueMap[x.value] = x;
	}

	public final int value;
	PortCapability( int v ){ this.value = v; }
	public final int getValue(){ return this.value; }

	/**
	 * Only these exact codes resolve. A combined flag value such as 3 (Output plus Input) has no
	 * slot entry and throws IllegalArgumentException.
	 */
	public static PortCapability fromInteger( int value ){
		final PortCapability result;
		if( value >= 0 && value < 256 ){
			result = valueMap[value];
		}else{
			result = null;
		}

		if( null == result ){
			throw new IllegalArgumentException( "Invalid PortCapability value: " + value );
		}

		return result;
	}
}
