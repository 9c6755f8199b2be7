/*
 * Maps error codes 0x01 to 0x06 to named constants. fromInteger decodes an int through a 256-slot
 * lookup table filled when the enum class initializes.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum ErrorType {
  ACK(0x01), NACK(0x02), BUFFER_OVERFLOW(0x03), TIMEOUT(0x04), COMMAND_NOT_RECOGNIZED(0x05), INVALID_USE(0x06);

  public final int value;

  ErrorType(int v) { this.value = v; }
  public final int getValue() { return value; }

  /**
   * Out-of-range or unassigned codes throw IllegalArgumentException rather than return null. For
   * example, fromInteger(0x03) gives BUFFER_OVERFLOW, while fromInteger(0) and fromInteger(256)
   * throw.
   */
  public static ErrorType fromInteger(int v) {
    ErrorType result = null;
    if (v >= 0 && v < 256) {
      result = valueMap[v];
    }

    if (result == null) {
      throw new IllegalArgumentException("Invalid ErrorType value: " + v);
    }

    return result;
  }

  private static final ErrorType[] valueMap;

  static {
    // Each constant's value must be in 0..255, or this indexing fails during class initialization.
    valueMap = new ErrorType[256];

    for (ErrorType x : ErrorType.values()) {
      valueMap[ x.value ] = x;
    }
  }
}
