/*
 * Maps hub property operation codes 0x01 to 0x06 to named constants, decoded by fromInteger
 * through a 256-slot table.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum HubPropertyOperation {
  SET(0x01), ENABLE_UPDATES(0x02), DISABLE_UPDATES(0x03), RESET(0x04), REQUEST_UPDATE(0x05), UPDATE(0x06);

  public final int value;

  HubPropertyOperation(int v) { this.value = v; }
  public final int getValue() { return value; }

  /**
   * For example, fromInteger(0x04) returns RESET, while 0x00, 0x07 and any value outside 0..255
   * throw IllegalArgumentException.
   */
  public static HubPropertyOperation fromInteger(int v) {
    HubPropertyOperation result = null;
    if (v >= 0 && v < 256) {
      result = valueMap[v];
    }

    if (result == null) {
      throw new IllegalArgumentException("Invalid HubPropertyOperation value: " + v);
    }

    return result;
  }

  private static final HubPropertyOperation[] valueMap;

  static {
    // The table is built once at class initialization, so each later lookup is a direct array
    // read.
    valueMap = new HubPropertyOperation[256];

    for (HubPropertyOperation x : HubPropertyOperation.values()) {
      valueMap[ x.value ] = x;
    }
  }
}
