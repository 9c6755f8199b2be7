/*
 * Maps hub alert operation codes 0x01 to 0x04 to named constants, decoded by fromInteger through a
 * 256-slot table.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum HubAlertOperation {
  ENABLE_UPDATES(0x01), DISABLE_UPDATES(0x02), REQUEST_UPDATE(0x03), UPDATE(0x04);

  public final int value;

  HubAlertOperation(int v) { this.value = v; }
  public final int getValue() { return value; }

  /**
   * For example, fromInteger(0x03) returns REQUEST_UPDATE. Any code with no constant, or outside
   * 0..255, throws IllegalArgumentException instead of returning null.
   */
  public static HubAlertOperation fromInteger(int v) {
    HubAlertOperation result = null;
    if (v >= 0 && v < 256) {
      result = valueMap[v];
    }

    if (result == null) {
      throw new IllegalArgumentException("Invalid HubAlertOperation value: " + v);
    }

    return result;
  }

  private static final HubAlertOperation[] valueMap;

  static {
    // Slots without a constant stay null, and fromInteger turns that null into an exception.
    valueMap = new HubAlertOperation[256];

    for (HubAlertOperation x : HubAlertOperation.values()) {
      valueMap[ x.value ] = x;
    }
  }
}
