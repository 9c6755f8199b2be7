/*
 * Maps each message type to its one-byte wire code and back. LegoMessage.unparse writes value as a
 * byte, and LegoMessage.parse reads that byte unsigned and looks it up through fromInteger in a
 * 256-slot table filled once when the enum loads.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

//
// Message types
//
public enum LegoMessageType {
	PROPERTY(0x01),
	ACTION(0x02),
	ALERT(0x03),
	ATTACHED_IO(0x04),
	ERROR(0x05),
	FIRMWARE_BOOT_MODE(0x10),
	PORT_INFORMATION_REQUEST(0x21),
	PORT_MODE_INFORMATION_REQUEST(0x22),
	PORT_INPUT_FORMAT_SETUP_SINGLE(0x41),
	PORT_INPUT_FORMAT_SETUP_COMBINED(0x42),
	PORT_INFORMATION(0x43),
	PORT_MODE_INFORMATION(0x44),
	PORT_VALUE_SINGLE(0x45),
	PORT_VALUE_COMBINED(0x46),
	PORT_INPUT_FORMAT_SINGLE(0x47),
	PORT_INPUT_FORMAT_COMBINED(0x48),
	VIRTUAL_PORT_SETUP(0x61),
	PORT_OUTPUT_COMMAND(0x81),
	PORT_OUTPUT_COMMAND_FEEDBACK(0x82);

	/** Constructor */
	LegoMessageType(int value_){
		this.value = value_;
	}

	/** Returns the integer value for this enum value. */
	public final int getValue() {
		return value;
	}

	public final int value;

	// Reverse lookup
	private static final LegoMessageType[] valueMap = new LegoMessageType[256];
	static {
		for (LegoMessageType legoMessageType : values()) {
			// Codes 0x81 and 0x82 are written as negative bytes, but parse masks with 0xFF, so
			// 0x81 is read back as 129 and finds PORT_OUTPUT_COMMAND in this slot.
			valueMap[legoMessageType.value] = legoMessageType;
		}
	}

	/** Returns the enum value corresponding to an integer value. */
	static public LegoMessageType fromInteger(int x){
		LegoMessageType result = null;
		if ( x >= 0 && x<256 ) {
			result = valueMap[x];
		}
		// Slots with no constant stay null, so an unused code such as 0x00 throws here just like a
		// value outside 0–255.
		if (result == null) {
			throw new IllegalArgumentException("Invalid LegoMessageType value: " + x);
		}
		return result;
	}
}
