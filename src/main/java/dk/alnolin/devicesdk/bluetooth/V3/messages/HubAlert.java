/*
 * Maps the hub alert codes 0x01 to 0x04 to named constants, decoded by fromInteger through a
 * 256-slot table.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum HubAlert {
  LOW_VOLTAGE(0x01), HIGH_CURRENT(0x02), LOW_SIGNAL_STRENGTH(0x03), HIGH_POWER_USE(0x04);

  public final int value;

  HubAlert(int v) { this.value = v; }
  public final int getValue() { return value; }

  /**
   * For example, fromInteger(0x02) returns HIGH_CURRENT, while 0x00, 0x05 and anything outside
   * 0..255 throw IllegalArgumentException.
   */
  public static HubAlert fromInteger(int v) {
    HubAlert result = null;
    if (v >= 0 && v < 256) {
      result = valueMap[v];
    }

    if (result == null) {
      throw new IllegalArgumentException("Invalid HubAlert value: " + v);
    }

    return result;
  }

  private static final HubAlert[] valueMap;

  static {
    // The table is filled once, when the enum class initializes, after the constants exist.
    valueMap = new HubAlert[256];

    for (HubAlert x : HubAlert.values()) {
      valueMap[ x.value ] = x;
    }
  }
}
