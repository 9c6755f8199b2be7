/*
 * Maps hub action codes to named constants. fromInteger decodes them through a 256-slot table
 * built once at class initialization.
 */
package dk.alnolin.devicesdk.bluetooth.V3.messages;

public enum HubAction {
  SWITCH_OFF(0x01), DISCONNECT(0x02), VCC_PORT_CONTROL_ON(0x03), VCC_PORT_CONTROL_OFF(0x04), ACTIVATE_BUSY_INDICATION(0x05), DEACTIVATE_BUSY_INDICATION(0x06), WILL_SWITCH_OFF(0x30), WILL_DISCONNECT(0x31), WILL_GO_INTO_BOOT_MODE(0x32);

  public final int value;

  HubAction(int v) { this.value = v; }
  public final int getValue() { return value; }

  /**
   * Unknown codes throw IllegalArgumentException. For example, fromInteger(0x31) returns
   * WILL_DISCONNECT, while 0x07 through 0x2F have no constant, so they hit a null slot and throw.
   */
  public static HubAction fromInteger(int v) {
    HubAction result = null;
    if (v >= 0 && v < 256) {
      result = valueMap[v];
    }

    if (result == null) {
      throw new IllegalArgumentException("Invalid HubAction value: " + v);
    }

    return result;
  }

  private static final HubAction[] valueMap;

  static {
    valueMap = new HubAction[256];

    // Each constant is stored at the index equal to its code, so the lookup is a direct array
    // read.
    for (HubAction x : HubAction.values()) {
      valueMap[ x.value ] = x;
    }
  }
}
